package com.dalrovia.commons.media.player.base;

/**
 * A player backed by an engine of type T.
 */
public interface Player<T> extends PlayerBase {

    T getInternalPlayer();
}

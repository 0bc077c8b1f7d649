/*
 * Interface that extends PlayerSessionCallback without adding any methods of its own.
 */
package com.valrenix.core.playing;

import com.valrenix.player.PlayerSessionCallback;

public interface PlaybackListener extends PlayerSessionCallback
{

}

/*
 * Receives ready, attached and detached notifications for a PlayerView, each passing the non-null
 * view it concerns.
 */
package com.valrenix.player.view;

import org.jetbrains.annotations.NotNull;

public interface PlayerViewListener {
    void onPlayerViewReady(@NotNull PlayerView view);
    void onPlayerViewAttached(@NotNull PlayerView view);
    void onPlayerViewDetached(@NotNull PlayerView view);
}

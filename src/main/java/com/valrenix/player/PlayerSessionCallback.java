/*
 * Callback contract for player session events: source and tag changes, play, seek, pause, stop,
 * ready, error and completion. Every event carries a UUID that may be null; seek also passes a
 * long timeMs, and error may pass no throwable.
 */
package com.valrenix.player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.UUID;

public interface PlayerSessionCallback {
    void onSourceChanged(@Nullable UUID id, @NotNull String oldSource);
    void onTagsChanged(@Nullable UUID id, @NotNull List<String> tags);
    void onPlay(@Nullable UUID id);
    void onSeek(@Nullable UUID id, long timeMs);
    void onPause(@Nullable UUID id);
    void onStop(@Nullable UUID id);
    void onReady(@Nullable UUID id);
    void onError(@Nullable UUID id, @Nullable Throwable throwable);
    void onComplete(@Nullable UUID id);
}

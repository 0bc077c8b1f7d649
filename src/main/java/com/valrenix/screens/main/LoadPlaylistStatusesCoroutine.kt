/*
 * Starts an async fetch of all playlist statuses. The callback stores the list in the ref and
 * counts down the latch, so a caller can wait on the latch and then read the ref.
 */
package com.valrenix.screens.main

import app.playlist.PlaylistStatus

import com.valrenix.api.managers.content.ContentManager

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

internal fun loadPlaylistStatusesCoroutine(
    result: Ref.ObjectRef<List<PlaylistStatus>?>,
    latch: CountDownLatch
) {

    ContentManager.obtain().getAllPlaylistsStatuses(PlaylistStatusesCallback(result, latch))
}

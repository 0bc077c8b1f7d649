/*
 * Fills a shared ref from an async playlist status fetch. It counts down the latch on both success
 * and error, so a waiting thread is released either way.
 */
package com.valrenix.screens.main

import app.playlist.PlaylistStatus
import app.async.ResultHandler

import com.dalrovia.commons.logging.Console

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

internal class PlaylistStatusesCallback(
    private val result: Ref.ObjectRef<List<PlaylistStatus>?>,
    private val latch: CountDownLatch
) : ResultHandler<List<PlaylistStatus>> {

    override fun onSuccess(value: List<PlaylistStatus>?) {
        onPlaylistStatusesLoaded(value)
    }

    internal fun onPlaylistStatusesLoaded(statuses: List<PlaylistStatus>?) {
        // The ref is set before countDown, so a thread released by the latch sees this value. On
        // error, the ref keeps whatever it held before.
        result.element = statuses
        latch.countDown()
    }

    override fun onError(error: Throwable) {
        Console.error("Failed to get playlist statuses", error)
        latch.countDown()
    }
}

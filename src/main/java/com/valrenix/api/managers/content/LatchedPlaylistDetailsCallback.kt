/*
 * Logs the story count under the tag, puts the fetched details into the shared reference and
 * counts down the latch for the waiting thread; errors are logged with the tag and still release
 * the latch.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.PlaylistDetails
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class LatchedPlaylistDetailsCallback(
    private val tag: String,
    private val result: Ref.ObjectRef<PlaylistDetails?>,
    private val latch: CountDownLatch
) : ResultHandler<PlaylistDetails> {

    override fun onSuccess(result: PlaylistDetails?) {

        Console.log("$tag Got data from API :: Stories count: ${result?.stories?.size}")

        this.result.element = result

        latch.countDown()
    }

    override fun onError(error: Throwable) {

        Console.error(tag, error)

        latch.countDown()
    }
}

/*
 * Lets a thread wait on a current-playlist fetch: success stores the data in the shared ref,
 * errors are only logged, and both count the latch down to release the waiter.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.CurrentPlaylist
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class ContentLatchCallback(
    private val result: Ref.ObjectRef<CurrentPlaylist?>,
    private val latch: CountDownLatch
) : ResultHandler<CurrentPlaylist> {
    override fun onError(error: Throwable) {
        Console.error(error)
        latch.countDown()
    }

    override fun onSuccess(data: CurrentPlaylist?) {
        result.element = data
        latch.countDown()
    }
}

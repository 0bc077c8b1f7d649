/*
 * Tells a thread blocked on the latch whether a CurrentPlaylist came back. The flag is set true
 * only for a non-null success, stays unchanged on error, and the latch is counted down either way.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.CurrentPlaylist
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class QuizExistenceCallback(

    private val flag: AtomicBoolean,
    private val latch: CountDownLatch

) : ResultHandler<CurrentPlaylist?> {

    override fun onError(error: Throwable) {

        Console.error(error)

        latch.countDown()
    }

    override fun onSuccess(result: CurrentPlaylist?) {

        flag.set(result != null)

        latch.countDown()
    }
}

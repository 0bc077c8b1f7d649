/*
 * Puts the fetched quiz, possibly null, into the shared reference and counts down the latch so the
 * awaiting thread can read it; errors are logged and leave the reference untouched.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.Quiz
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class LatchedPlaylistCallback(
    private val result: Ref.ObjectRef<Quiz?>,
    private val latch: CountDownLatch
) : ResultHandler<Quiz> {

    override fun onSuccess(result: Quiz?) {

        this.result.element = result

        latch.countDown()
    }

    override fun onError(error: Throwable) {

        Console.error(error)

        latch.countDown()
    }
}

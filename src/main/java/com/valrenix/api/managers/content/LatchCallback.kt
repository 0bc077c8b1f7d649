/*
 * Lets a caller block until an async quiz load finishes, reading the outcome from the shared
 * reference after the latch opens.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.Quiz
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class LatchCallback(

    private val result: Ref.ObjectRef<Quiz?>,

    private val latch: CountDownLatch

) : ResultHandler<Quiz> {

    override fun onError(error: Throwable) {

        Console.error(error)

        // Errors leave the reference untouched, so the waiter sees its earlier value.
        latch.countDown()
    }

    override fun onSuccess(data: Quiz?) {

        result.element = data
        latch.countDown()
    }
}

package com.dalrovia.commons.extensions

import app.async.ResultHandler
import java.util.concurrent.CountDownLatch

/**
 * A ResultHandler a thread can wait on: the first answer, success or error, releases await().
 */
class BlockingResultHandler<T> : ResultHandler<T> {

    private val latch = CountDownLatch(1)

    @Volatile
    private var result: T? = null

    @Volatile
    var error: Throwable? = null
        private set

    override fun onSuccess(result: T) {

        this.result = result

        latch.countDown()
    }

    override fun onError(error: Throwable) {

        this.error = error

        latch.countDown()
    }

    fun onFailure(error: Throwable) = onError(error)

    /**
     * The result, or null after an error.
     */
    fun await(): T? {

        latch.await()

        return result
    }
}

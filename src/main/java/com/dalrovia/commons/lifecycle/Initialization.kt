package com.dalrovia.commons.lifecycle

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import com.dalrovia.commons.logging.Console

/**
 * A component initialized asynchronously. initialize() completes the listener when the run ends;
 * initializationCompleted() is the last step of every run, with the error when it failed.
 */
interface Initialization<T> {

    fun canInitialize(): Boolean

    fun isInitializing(): Boolean

    fun initialize(callback: LifecycleListener<T>)

    fun onInitializationSuccess()

    fun onInitializationFailed(e: Exception)

    fun initializationCompleted(e: Exception? = null)

    companion object {

        /**
         * Runs the target's initialization and blocks the caller until it completes or
         * timeoutSeconds pass. Returns true only for a successful run.
         */
        @JvmStatic
        fun awaitInitialization(target: Initialization<*>, timeoutSeconds: Long, label: String): Boolean {

            val ok = AtomicBoolean()
            val latch = CountDownLatch(1)

            @Suppress("UNCHECKED_CAST")
            (target as Initialization<Any?>).initialize(object : LifecycleListener<Any?> {

                override fun complete(success: Boolean) {

                    ok.set(success)
                    latch.countDown()
                }
            })

            if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {

                Console.warning("$label :: not completed in $timeoutSeconds s")
            }

            return ok.get()
        }
    }
}

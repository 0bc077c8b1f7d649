package com.dalrovia.commons.execution

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The two places work runs: MAIN is the shared background pool, UI is the main looper.
 *
 * A Runnable handed over returns whether it was accepted; a Callable returns its Future, or null
 * when the work was refused, so callers can treat a null task as "not run".
 */
enum class TaskExecutor : Executor<Runnable> {

    MAIN {

        override fun execute(what: Runnable): Boolean {

            pool.execute(what)

            return true
        }

        override fun <V> execute(callable: Callable<V>): Future<V>? {

            return try {

                pool.submit(callable)

            } catch (e: RejectedExecutionException) {

                null
            }
        }
    },

    UI {

        /**
         * Always queued on the main looper, also from the main thread, so the work runs after
         * what the caller is doing.
         */
        override fun execute(what: Runnable): Boolean = mainHandler.post(what)

        override fun <V> execute(callable: Callable<V>): Future<V>? {

            val task = FutureTask(callable)

            return if (execute(task as Runnable)) task else null
        }
    };

    /**
     * On MAIN a refused task throws RejectedExecutionException here, in the caller's thread.
     */
    abstract override fun execute(what: Runnable): Boolean

    abstract fun <V> execute(callable: Callable<V>): Future<V>?

    fun execute(block: () -> Unit): Boolean = execute(Runnable(block))

    companion object {

        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        /**
         * Background work often blocks while waiting on other background work, so the pool grows
         * on demand instead of queueing behind a few busy threads.
         */
        internal val pool: ThreadPoolExecutor by lazy { newPool("main") }

        private val poolCount = AtomicInteger()

        /**
         * A pool of daemon threads named "<name>-<pool>-<thread>"; idle threads end after a
         * minute. More than 128 tasks at once are refused.
         */
        @JvmStatic
        fun newPool(name: String): ThreadPoolExecutor {

            val poolId = poolCount.incrementAndGet()
            val threadCount = AtomicInteger()

            val factory = ThreadFactory { r ->

                Thread(r, "$name-$poolId-${threadCount.incrementAndGet()}").apply { isDaemon = true }
            }

            return ThreadPoolExecutor(0, 128, 60L, TimeUnit.SECONDS, SynchronousQueue(), factory)
        }
    }
}

typealias UiExecutor = TaskExecutor

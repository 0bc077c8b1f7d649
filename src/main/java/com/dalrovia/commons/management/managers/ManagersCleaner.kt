/*
 * Resets managers in parallel on AsyncExecutor and reports one overall result through a
 * CleanupCallback. Each cleaning method hands the work to a coordinating task. That task starts
 * one task per manager, shares an AtomicBoolean success flag with those tasks, and waits on a
 * CountDownLatch sized to the list before it calls the callback. cleanAllBlocking wraps cleanAll
 * with a one-count latch, so the caller's thread waits for that result.
 */
package com.dalrovia.commons.management.managers

import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManager
import com.dalrovia.commons.management.Manager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class ManagersCleaner {

    /**
     * In this file, the overall onCleanup gets a non-null error only when the executor rejects the
     * coordinating task.
     */
    interface CleanupCallback {

        fun onCleanup(manager: Manager, success: Boolean, error: Throwable? = null)

        fun onCleanup(success: Boolean, error: Throwable? = null)
    }

    /**
     * Hands the callback result to a waiting thread: the overall result is stored in ab, and each
     * call of either method counts the shared latch down once.
     */
    private class CleanupCallbackImpl(

        private val ab: AtomicBoolean,
        private val latch: CountDownLatch

    ) : CleanupCallback {

        override fun onCleanup(manager: Manager, success: Boolean, error: Throwable?) {

            error?.also {

                Console.error(error)
            }

            this.latch.countDown()
        }

        override fun onCleanup(success: Boolean, error: Throwable?) {

            ab.set(success)

            error?.also {

                Console.error(error)
            }

            this.latch.countDown()
        }
    }

    /**
     * Resets every given data manager without locking it, and the result is true only if each
     * reset returns true. With an empty list the latch starts at zero, so await returns at once
     * and the callback gets true.
     */
    fun cleanDataManagers(managers: List<DataManager<*>>, callback: CleanupCallback) {

        val tag = "Managers :: Cleanup ::"

        try {

            Console.log("$tag START")

            AsyncExecutor.execute {

                // Starts true and is lowered by any task whose reset fails. The tasks run
                // concurrently, which is why the flag is atomic.
                val ab = AtomicBoolean(true)
                // One count per manager, so await below returns only after every reset task has
                // counted down; for example, three managers give a count of three.
                val latch = CountDownLatch(managers.size)

                managers.forEach { m ->

                    Console.log("$tag Manager :: ${m.getIdentifier()}")

                    AsyncExecutor.execute {

                        if (m.reset()) {

                            Console.log("$tag Manager :: ${m.getIdentifier()} :: Cleaned")

                        } else {

                            Console.warning("$tag Manager :: ${m.getIdentifier()} :: Not cleaned")

                            ab.set(false)
                        }

                        latch.countDown()
                    }
                }

                // Blocks the coordinating task, not the caller, until every per-manager task has
                // counted down.
                latch.await()

                callback.onCleanup(ab.get())
            }

        } catch (e: RejectedExecutionException) {

            // Reached when the executor refuses the coordinating task, in which case no manager is
            // touched.
            callback.onCleanup(false, e)
        }
    }

    /**
     * Like cleanDataManagers, but accepts any managers. Data managers are locked, reset and
     * unlocked; other managers are skipped with a warning and do not lower the result.
     */
    fun cleanAll(managers: List<Manager>, callback: CleanupCallback) {

        val tag = "Managers :: Cleanup ::"

        try {

            // Builds a comma-separated id list for the log with no separator after the last id;
            // for example, ids a, b and c give "a, b, c".
            var ids = ""
            managers.forEachIndexed { i, s ->

                ids += s.getIdentifier()

                if (i < managers.size - 1) {

                    ids += ", "
                }
            }

            Console.log("$tag START: $ids$")

            AsyncExecutor.execute {

                val ab = AtomicBoolean(true)
                val latch = CountDownLatch(managers.size)

                managers.forEach { m ->

                    try {

                        AsyncExecutor.execute {

                            Console.log("$tag Manager :: ${m.getIdentifier()}")

                            when (m) {

                                is DataManager<*> -> {

                                    m.lock()

                                    Console.log("$tag Manager :: ${m.getIdentifier()} :: LOCKED")

                                    if (m.reset()) {

                                        Console.log("$tag Manager :: ${m.getIdentifier()} :: Cleaned")

                                    } else {

                                        Console.warning("$tag Manager :: ${m.getIdentifier()} :: Not cleaned, not data manager")

                                        ab.set(false)
                                    }

                                    m.unlock()

                                    Console.log("$tag Manager :: ${m.getIdentifier()} :: UNLOCKED")
                                }

                                else -> {

                                    Console.warning("$tag Manager :: ${m.getIdentifier()} :: SKIPPED: Not data manager")
                                }
                            }

                            latch.countDown()
                        }

                    } catch (e: RejectedExecutionException) {

                        // A rejected per-manager task counts as a failure but still counts down,
                        // so the await below is not left waiting on a task that never runs.
                        ab.set(false)

                        latch.countDown()
                    }
                }

                latch.await()

                callback.onCleanup(ab.get())
            }

        } catch (e: RejectedExecutionException) {

            callback.onCleanup(false, e)
        }
    }

    /**
     * Calls cleanAll and blocks the calling thread until the overall result arrives, then returns
     * it. The starting value of ab is replaced by that result.
     */
    fun cleanAllBlocking(managers: List<Manager>): Boolean {

        val latch = CountDownLatch(1)
        val ab = AtomicBoolean(true)

        cleanAll(managers, CleanupCallbackImpl(ab, latch))

        latch.await()

        return ab.get()
    }
}

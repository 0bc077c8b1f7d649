/*
 * Prepares managers in parallel on AsyncExecutor. Data managers get the application as their
 * context, default settings from a resource id and, if lazily managed, registration with the
 * application lifecycle. A coordinating task starts one task per manager, shares a flag with those
 * tasks, and waits on a latch sized to the list before reporting the overall result through an
 * InitializationCallback. initializeManagersBlocking wraps the same call with a one-count latch,
 * so the caller waits and gets a Boolean.
 */
package com.dalrovia.commons.management.managers

import defaults.DefaultsConfigurable
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManager
import com.dalrovia.commons.management.LazyDataManagement
import com.dalrovia.commons.management.Manager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class ManagersInitializer {

    interface InitializationCallback {

        fun onInitialization(manager: Manager, success: Boolean, error: Throwable? = null)

        fun onInitialization(success: Boolean, error: Throwable? = null)
    }

    /**
     * Turns the overall callback into a Boolean for a waiting thread: a failed result lowers ab,
     * and only the overall call counts the latch down. Per-manager calls only log their error.
     */
    private class InitializationCallbackImpl(

        private val ab: AtomicBoolean,
        private val latch: CountDownLatch

    ) : InitializationCallback {

        override fun onInitialization(manager: Manager, success: Boolean, error: Throwable?) {

            error?.also {

                Console.error(error)
            }
        }

        override fun onInitialization(success: Boolean, error: Throwable?) {

            if (!success) {

                ab.set(false)
            }

            this.latch.countDown()
        }
    }

    /**
     * When application or defaultResourceIDs is null, context injection, defaults and lifecycle
     * registration are skipped for that input. With an empty list the latch starts at zero and the
     * callback gets true at once.
     */
    fun initializeManagers(

        managers: List<Manager>,
        callback: InitializationCallback,
        application: BaseApplication? = null,
        defaultResourceIDs: Map<Class<*>, Int>? = null

    ) {

        val tag = "Initialize managers ::"

        try {

            AsyncExecutor.execute {

                Console.log("$tag START")

                // Starts false and marks failure. While it is set, tasks that have not yet started
                // skip their manager, and the callback receives its negation.
                val ab = AtomicBoolean()
                val done = CountDownLatch(managers.size)
                managers.forEach { m ->

                    val mLogTag = "$tag ${m.getIdentifier()} :: ${m.hashCode()} ::"

                    AsyncExecutor.execute {

                        // The finally block counts down even on the early return or an exception,
                        // so await below is not left waiting on a task that ended without
                        // counting.
                        try {

                            if (ab.get()) {

                                Console.error("$mLogTag initialization skipped")

                                return@execute
                            }

                            when (m) {

                                is DataManager<*> -> {

                                    // The context is set only when it differs from the
                                    // application, so a manager that already holds it is left as
                                    // is.
                                    application?.also { a ->

                                        if (m.getContext() != a) {

                                            Console.log("$mLogTag Injecting context: '$a'")

                                            m.setContext(a)
                                        }
                                    }

                                    if (m is DefaultsConfigurable) {

                                        // The lookup uses the runtime class, so an entry keyed by
                                        // a superclass yields no id for a subclass instance, and
                                        // setDefaults is then not called.
                                        val id = defaultResourceIDs?.get(m.javaClass)

                                        id?.also { i ->

                                            Console.log("$mLogTag Setting defaults from the resource: $id")

                                            m.setDefaults(i)
                                        }
                                    }

                                    if (m is LazyDataManagement && application != null) {

                                        // An already registered manager is left alone, so
                                        // registration is not repeated for the same application.
                                        val registered = m.isRegistered(application)

                                        if (!registered) {

                                            val suffix = "Registering to app lifecycle events ::"

                                            Console.log("$mLogTag $suffix START")

                                            Console.log("$mLogTag $suffix REGISTERING")
                                            m.register(application)
                                            Console.log("$mLogTag $suffix REGISTERED: ${m.isRegistered(application)}")
                                        }
                                    }

                                } else -> {

                                    // A manager that is not a data manager is logged and counted
                                    // down without affecting the result.
                                    Console.warning("$mLogTag Not supported")
                                }
                            }
                        } finally {

                            done.countDown()
                        }
                    }
                }

                done.await()

                callback.onInitialization(!ab.get())
            }

        } catch (e: RejectedExecutionException) {

            // Reached when the executor rejects the coordinating task, in which case no manager is
            // touched.
            callback.onInitialization(false, e)
        }
    }

    /**
     * Blocks the calling thread until initializeManagers reports. ab starts true and is lowered
     * only by a failed overall result.
     */
    fun initializeManagersBlocking(

        managers: List<Manager>,
        application: BaseApplication? = null,
        defaultResourceIDs: Map<Class<*>, Int>? = null

    ): Boolean {

        val latch = CountDownLatch(1)
        val ab = AtomicBoolean(true)

        initializeManagers(
            managers = managers,
            application = application,
            callback = InitializationCallbackImpl(ab, latch),
            defaultResourceIDs = defaultResourceIDs
        )

        latch.await()

        return ab.get()
    }
}

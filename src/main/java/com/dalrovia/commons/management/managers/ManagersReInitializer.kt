/*
 * Resets and re-prepares managers, blocking the caller until the work reports a Boolean. Each
 * public entry point creates a flag and a one-count latch and passes a ResultHandler wrapping them
 * to a private starter. The starter runs the work on AsyncExecutor, and the entry point then waits
 * on the latch and returns the flag. The initialize path cleans data managers through
 * ManagersCleaner, then injects context and defaults one manager after another. The reinitialize
 * path resets ResettableInstance objects in parallel, then supplies each one and prepares the data
 * managers among them in parallel.
 */
package com.dalrovia.commons.management.managers

import android.content.Context
import defaults.DefaultsConfigurable
import app.async.ResultHandler
import app.factories.ResettableInstance
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManager
import com.dalrovia.commons.management.Manager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class ManagersReInitializer {

    /**
     * Returns true at once for an empty list. Otherwise the managers are cleaned with
     * cleanAllBlocking and are initialized only if that succeeds. On this path initializeEach
     * cleans them again through cleanManagers, so each data manager is reset twice.
     */
    fun initializeManagers(

        application: BaseApplication? = null,
        managers: List<DataManager<*>>,
        defaultResourceIDs: Map<Class<*>, Int>? = null

    ): Boolean {

        if (managers.isEmpty()) {

            return true
        }

        return if (ManagersCleaner().cleanAllBlocking(managers)) {

            // Starts false, so the result counts as success only once the callback stores true.
            val ab = AtomicBoolean(false)
            val latch = CountDownLatch(1)

            startInitialization(application, InitializeResultCallback(ab, latch), managers, defaultResourceIDs)

            latch.await()
            ab.get()

        } else {

            false
        }
    }

    /**
     * Takes any list of managers; only the data managers in it are cleaned and set up again.
     */
    fun startInitialization(

        application: BaseApplication?,
        managers: List<Any?>,
        defaultResourceIDs: Map<Class<*>, Int>? = null

    ): Boolean = initializeManagers(application, managers.filterIsInstance<DataManager<*>>(), defaultResourceIDs)

    /**
     * Resets the instances and prepares the data managers they supply. Returns false if any reset
     * fails or if the work cannot be scheduled.
     */
    fun reinitializeManagers(

        application: BaseApplication? = null,
        managers: List<ResettableInstance<*>>,
        listSettingsWithConfigurations: Map<Class<*>, Int>? = null

    ): Boolean {

        val ab = AtomicBoolean(false)
        val latch = CountDownLatch(1)

        startReinitialization(application, ReinitializeResultCallback(ab, latch), managers, listSettingsWithConfigurations)

        latch.await()

        return ab.get()
    }

    /**
     * Takes a context and any list: only the resettable instances in it are re-initialized, with
     * the application behind the context.
     */
    fun reinitializeManagers(

        context: Context?,
        managers: List<Any>,
        defaultResourceIDs: Map<Class<*>, Int>? = null

    ): Boolean = reinitializeManagers(
        context?.applicationContext as? BaseApplication,
        managers.filterIsInstance<ResettableInstance<*>>(),
        defaultResourceIDs
    )

    private fun startInitialization(

        application: BaseApplication?,
        callback: ResultHandler<Boolean>,
        managers: List<DataManager<*>>,
        defaultResourceIDs: Map<Class<*>, Int>?

    ) {

        try {

            AsyncExecutor.execute {

                initializeEach(managers, callback, application, defaultResourceIDs)
            }

        } catch (e: RejectedExecutionException) {

            // An executor rejection reaches the waiting caller as onError, which both result
            // callbacks turn into false.
            callback.onError(e)
        }
    }

    private fun startReinitialization(

        application: BaseApplication?,
        callback: ResultHandler<Boolean>,
        managers: List<ResettableInstance<*>>,
        defaultResourceIDs: Map<Class<*>, Int>?

    ) {

        val tag = "Reinitialize managers ::"

        Console.log("$tag START")

        try {

            AsyncExecutor.execute {

                reinitializeEach(tag, managers, callback, application, defaultResourceIDs)
            }

        } catch (e: RejectedExecutionException) {

            callback.onError(e)
        }
    }

    /**
     * Runs on an executor thread: it first resets every instance, then supplies each one in
     * parallel and gives the data managers context and defaults.
     */
    private fun reinitializeEach(

        tag: String,
        managers: List<ResettableInstance<*>>,
        callback: ResultHandler<Boolean>,
        application: BaseApplication?,
        defaultResourceIDs: Map<Class<*>, Int>?

    ) {

        Console.log("$tag We are going to reset managers")

        // A failed reset ends the run as an ordinary false result through onSuccess rather than
        // onError, and nothing is supplied.
        if (!resetAll(managers)) {

            Console.error("$tag Managers failed to reset with success")

            callback.onSuccess(false)

            return
        }

        Console.log("$tag Managers have been reset with success")

        val ab = AtomicBoolean(false)
        // Sized to the instance list, so await returns once each supply task has counted down in
        // its finally block, including tasks that throw.
        val latch = CountDownLatch(managers.size)
        managers.forEach { sm ->

            AsyncExecutor.execute {

                try {

                    // The supplied value decides the branch: only a DataManager gets a context and
                    // defaults.
                    val m = sm.supply()

                    if (m is DataManager<*>) {

                        val mLogTag = "$tag ${m.getIdentifier()} :: ${m.hashCode()}"

                        Console.log("$mLogTag START")

                        application?.also { a ->

                            Console.log(
                                "Manager: " +
                                        "${m.getIdentifier()} injecting " +
                                        "context: $application"
                            )

                            // Unlike ManagersInitializer, this sets the context every time, even
                            // when the manager already holds the application.
                            m.setContext(a)
                        }

                        if (m is DefaultsConfigurable) {

                            // Keyed by the exact runtime class, so an entry for a superclass does
                            // not apply to a subclass instance.
                            val id = defaultResourceIDs?.get(m.javaClass)

                            id?.also { i ->

                                Console.log(
                                    "Manager: " +
                                            "${m.getIdentifier()} setting defaults " +
                                            "from resource: $id"
                                )

                                m.setDefaults(i)
                            }
                        }

                        Console.log("$mLogTag Ready to initialize")

                    } else {

                        // An instance that is not a data manager (ProgressRefreshManager) holds no
                        // context or defaults: its reset is all it needs.
                        Console.log("$tag ${sm.getIdentifier()} :: Reset only")
                    }

                } finally {

                    latch.countDown()
                }
            }
        }

        latch.await()

        // Reports the negation of ab, which starts false.
        callback.onSuccess(!ab.get())
    }

    /**
     * Cleans the data managers, then sets context and defaults on each one in list order on this
     * thread; no lifecycle registration happens here. A failed cleanup returns false before any
     * manager receives a context or defaults.
     */
    private fun initializeEach(

        managers: List<DataManager<*>>,
        callback: ResultHandler<Boolean>,
        application: BaseApplication?,
        defaultResourceIDs: Map<Class<*>, Int>?

    ) {

        if (!cleanManagers(managers)) {

            callback.onSuccess(false)

            return
        }

        val ab = AtomicBoolean(false)
        managers.forEach { m ->

            application?.also { a ->

                Console.log(
                    "Manager: " +
                            "${m.getIdentifier()} injecting " +
                            "context: $application"
                )

                m.setContext(a)
            }

            if (m is DefaultsConfigurable) {

                val id = defaultResourceIDs?.get(m.javaClass)

                id?.also { i ->

                    Console.log(
                        "Manager: " +
                                "${m.getIdentifier()} setting defaults " +
                                "from resource: $id"
                    )

                    m.setDefaults(i)
                }
            }
        }

        // Reports the negation of ab, which starts false.
        callback.onSuccess(!ab.get())
    }

    /**
     * Runs ManagersCleaner.cleanAll on this list and blocks until its overall result arrives, then
     * returns it. Each data manager is locked during its reset.
     */
    private fun cleanManagers(managers: List<DataManager<*>>): Boolean {

        val ab = AtomicBoolean(false)
        val cleaner = ManagersCleaner()
        val latch = CountDownLatch(1)
        val callback = CleanupStatusCallback(ab, latch)

        cleaner.cleanAll(managers, callback)

        latch.await()

        return ab.get()
    }

    private fun resetAll(managers: List<ResettableInstance<*>>): Boolean {

        // Starts true, and any failed reset lowers it. An empty list gives a zero latch and a
        // result of true.
        val ab = AtomicBoolean(true)
        // One count per instance; resetManager counts the latch down after each reset.
        val latch = CountDownLatch(managers.size)

        managers.forEach { m ->

            AsyncExecutor.execute {

                resetManager(m, ab, latch)
            }
        }

        latch.await()

        return ab.get()
    }

    /**
     * Runs on an executor thread. It lowers the shared flag when the reset fails, then counts the
     * shared latch down.
     */
    private fun resetManager(
        manager: ResettableInstance<*>,
        ab: AtomicBoolean,
        latch: CountDownLatch
    ) {

        if (!manager.reset()) {

            ab.set(false)
        }

        latch.countDown()
    }

    /**
     * Stores the initialization result for the waiting thread, and an error is logged and counted
     * as false. Either method counts the latch down once.
     */
    class InitializeResultCallback(

        private val ab: AtomicBoolean,
        private val latch: CountDownLatch

    ) : ResultHandler<Boolean> {

        override fun onError(error: Throwable) {

            Console.error(error)

            ab.set(false)

            latch.countDown()
        }

        override fun onSuccess(result: Boolean) {

            ab.set(result)

            latch.countDown()
        }
    }

    /**
     * Behaves exactly like InitializeResultCallback, for the reinitialize path.
     */
    class ReinitializeResultCallback(

        private val ab: AtomicBoolean,
        private val latch: CountDownLatch

    ) : ResultHandler<Boolean> {

        override fun onError(error: Throwable) {

            Console.error(error)

            ab.set(false)

            latch.countDown()
        }

        override fun onSuccess(result: Boolean) {

            ab.set(result)

            latch.countDown()
        }
    }

    /**
     * Only the overall onCleanup counts the latch down, so a one-count latch waits for the final
     * result. Per-manager calls only log their error.
     */
    class CleanupStatusCallback(

        private val ab: AtomicBoolean,
        private val latch: CountDownLatch

    ) : ManagersCleaner.CleanupCallback {

        override fun onCleanup(success: Boolean, error: Throwable?) {

            ab.set(success)

            latch.countDown()
        }

        override fun onCleanup(manager: Manager, success: Boolean, error: Throwable?) {

            error?.also {

                Console.error(error)
            }
        }
    }
}

/*
 * Keeps the user's achievements state as a resettable singleton: its badges, daily missions and
 * monthly missions. UserBase gets the storage name, cacheable flag and persistent flag from this
 * class. The companion's private fetchers create an AchievementsService client and wrap the
 * caller's ResultHandler. On success they write each non-null result into the state, sync it, then
 * forward the result. The instance fetch methods reach those fetchers through exec. The
 * getBadges2, getDailyMissions2 and getMonthlyMissions2 getters block on a latch to make them
 * synchronous. load runs all three getters in order on Executor.MAIN and sets the loaded flag that
 * isReady, isLoaded and reset share.
 */
package com.valrenix.api.managers.achievements

import android.annotation.SuppressLint
import app.async.ResultHandler
import app.factories.Loadable
import app.factories.ResettableInstance
import app.loading.Lifecycle
import app.missions.AchievementsState
import app.missions.Badge
import app.missions.Missions
import app.missions.MonthlyMissions
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.randomInteger
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.loading.LoadingFailureException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.user.UserBase
import com.valrenix.api.services.achievements.AchievementsService
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("StaticFieldLeak")
class AchievementsManager private constructor() :
    UserBase<AchievementsState>(),
    Lifecycle,
    Loadable,
    AchievementsService.MissionsCallback {

    companion object : ResettableInstance<AchievementsManager>() {

        /**
         * Ignores every vararg value and returns a new manager whose loaded flag starts false.
         */
        override fun create(vararg params: Any): AchievementsManager {

            return AchievementsManager()
        }

        private fun fetchBadges(
            manager: AchievementsManager,
            callback: ResultHandler<List<Badge>>
        ) {

            // The state is updated before the caller's onSuccess runs, so a getter waiting on a
            // latch sees the synced badges once it wakes.
            val result = object : ResultHandler<List<Badge>> {

                override fun onError(error: Throwable) {

                    callback.onError(error)
                }

                override fun onSuccess(result: List<Badge>?) {

                    // A null result skips the state update but is still forwarded as null to the
                    // callback below.
                    result?.let {

                        try {

                            // Replaces the stored badge list in place, and nothing changes if the
                            // state or its badges list is null. An IllegalStateException from
                            // getState or sync is only logged, so the caller still gets onSuccess.
                            manager.getState()?.let { state ->

                                state.badges?.clear()
                                state.badges?.addAll(it)

                                manager.sync(state)
                            }

                        } catch (e: IllegalStateException) {

                            Console.error(e)
                        }
                    }

                    callback.onSuccess(result)
                }
            }

            // A new client is built on every call from the manager's application. The cast throws
            // ClassCastException if that client does not implement MissionsCallback.
            val service =
                AchievementsService.createClient(ctx = manager.getApplication())

            (service as AchievementsService.MissionsCallback).fetchBadges(result)
        }

        private fun fetchDailyMissions(
            manager: AchievementsManager,
            callback: ResultHandler<Missions>
        ) {

            // Same wrapping as for badges, but the Missions object is assigned to the state's
            // field rather than copied into a list.
            val result = object : ResultHandler<Missions> {

                override fun onError(error: Throwable) {
                    callback.onError(error)
                }

                override fun onSuccess(result: Missions?) {

                    result?.let {

                        try {

                            manager.getState()?.let { state ->

                                state.dailyMissions = it
                                manager.sync(state)
                            }

                        } catch (e: IllegalStateException) {

                            Console.error(e)
                        }
                    }

                    callback.onSuccess(result)
                }
            }

            val service =
                AchievementsService.createClient(ctx = manager.getApplication())

            (service as AchievementsService.MissionsCallback).fetchDailyMissions(result)
        }

        private fun fetchMonthlyMissions(
            manager: AchievementsManager,
            callback: ResultHandler<MonthlyMissions>
        ) {

            // Mirrors the daily wrapper: a non-null MonthlyMissions is stored in monthlyMissions
            // and synced before forwarding.
            val result = object : ResultHandler<MonthlyMissions> {

                override fun onError(error: Throwable) {
                    callback.onError(error)
                }

                override fun onSuccess(result: MonthlyMissions?) {

                    result?.let {

                        try {

                            manager.getState()?.let { state ->

                                state.monthlyMissions = it
                                manager.sync(state)
                            }

                        } catch (e: IllegalStateException) {

                            Console.error(e)
                        }
                    }

                    callback.onSuccess(result)
                }
            }

            val service =
                AchievementsService.createClient(ctx = manager.getApplication())

            (service as AchievementsService.MissionsCallback).fetchMonthlyMissions(result)
        }
    }

    /**
     * Written only by load and reset. It is the value isReady and isLoaded report.
     */
    private val loaded = AtomicBoolean()
    /**
     * Handed to UserBase through getStorageName.
     */
    private val storageName = "achievements2"
    private val cacheable = true
    private val persistent = true

    override fun getState(): AchievementsState? {

        // If the stored state cannot be cast to AchievementsState, an empty default is stored and
        // returned, so callers get a usable state instead of the exception.
        return try {

            super.getState()

        } catch (e: ClassCastException) {

            recordException(e)

            val defaultState = AchievementsState()

            try {

                // A failure to store the default is only recorded, and the default is still
                // returned.
                this.pushData(defaultState)

            } catch (e: Exception) {

                recordException(e)
            }

            defaultState
        }
    }

    override fun isCacheable(): Boolean {

        return cacheable
    }

    override fun fetchDailyMissions(callback: ResultHandler<Missions>) {

        // Goes through exec to the companion's two-argument fetcher, which syncs the state before
        // calling back.
        exec {

            fetchDailyMissions(this, callback)
        }
    }

    override fun getLogPrefix(): String {

        return "AchievementsManager :: ${hashCode()} ::"
    }

    override fun fetchMonthlyMissions(callback: ResultHandler<MonthlyMissions>) {

        exec {

            fetchMonthlyMissions(this, callback)
        }
    }

    override fun getStorageName(): String {

        return storageName
    }

    override fun isLoaded(): Boolean {

        return isReady()
    }

    /**
     * Blocks the calling thread for up to 60 seconds while the three getters fetch fresh data. It
     * throws LoadingFailureException if the flag ends up false.
     */
    override fun load() {

        // A random tag lets log lines from repeated or overlapping loads be told apart.
        val executorTag = randomInteger()

        val loadQuery = Callable {

            var tag = "${getLogPrefix()} Callable :: Load :: ${executorTag} ::"

            Console.log("$tag START")

            Console.log("$tag MANAGER READY")

            // A worker that is already interrupted skips all fetches and reports false.
            if (Thread.currentThread().isInterrupted) {

                Console.warning("$tag MANAGER INTERRUPTED")

                false

            } else {

                try {

                    Console.log("$tag Get badges: START")
                    // cached = false forces a fetch even if the state holds data. Each getter
                    // waits on its own latch, so the three fetches run one after another. A fetch
                    // error is only logged inside the getter, so it does not make this Callable
                    // return false.
                    getBadges2(cached = false, fetch = true)
                    Console.log("$tag Get badges: END")

                    Console.log("$tag Get daily missions: START")
                    getDailyMissions2(cached = false, fetch = true)
                    Console.log("$tag Get daily missions: END")

                    Console.log("$tag Get monthly missions: START")
                    getMonthlyMissions2(cached = false, fetch = true)
                    Console.log("$tag Get monthly missions: END")

                    true

                } catch (e: IllegalStateException) {

                    Console.error(e)

                    false

                } catch (e: InterruptedException) {

                    Console.error(e)

                    false
                }
            }
        }

        val loadTask = Executor.MAIN.execute(loadQuery)

        try {

            // A null task or a false result stores false. A caught exception skips this set and
            // leaves the flag as it was.
            loaded.set(loadTask?.get(60, TimeUnit.SECONDS) == true)

        } catch (e: RejectedExecutionException) {

            Console.error(e)

        } catch (e: InterruptedException) {

            Console.error(e)

        } catch (e: ExecutionException) {

            Console.error(e)

        } catch (e: TimeoutException) {

            // Cancels with interruption, so a worker still blocked in a getter's latch.await gets
            // an InterruptedException instead of waiting on.
            loadTask?.cancel(true)
        }

        // Reached on every path above, including a timeout, so a load that leaves the flag false
        // always ends in LoadingFailureException.
        if (!loaded.get()) {

            loaded.set(false)

            throw LoadingFailureException()
        }
    }

    override fun fetchBadges(callback: ResultHandler<List<Badge>>) {

        exec {

            fetchBadges(this, callback)
        }
    }

    override fun isPersistent(): Boolean {

        return persistent
    }

    override fun isReady(): Boolean {

        return loaded.get()
    }

    override fun reset(): Boolean {

        // Cleared before the base reset so isReady reports false from then on.
        loaded.set(false)

        return super.reset()
    }

    override fun createState(): AchievementsState {

        return AchievementsState()
    }

    // 1. Function to synchronously fetch badges
    fun getBadges2(cached: Boolean = true, fetch: Boolean = false): List<Badge> {

        // If caching is enabled and cached badges exist, return them
        if (cached) {

            // A non-null list is returned even when empty. With cached = true an empty cache
            // therefore never reaches the fetch branch. For example, getBadges2() with defaults
            // and no badges list returns emptyList without any fetch.
            val cachedBadges = getState()?.badges

            cachedBadges?.let {

                return it
            }
        }

        // If fetching is enabled, perform an asynchronous fetch and wait for the result
        if (fetch) {

            val latch = CountDownLatch(1) // Synchronize with the callback
            // Written on the callback's thread and read here after await. The countdown orders
            // those writes before the read.
            val fetchedBadges = mutableListOf<Badge>()

            fetchBadges(object : ResultHandler<List<Badge>> {

                override fun onSuccess(result: List<Badge>?) {

                    result?.let {

                        fetchedBadges.clear()
                        fetchedBadges.addAll(it)
                    }

                    latch.countDown() // Signal the latch when fetching is done
                }

                override fun onError(error: Throwable) {

                    Console.error(error)

                    latch.countDown() // Signal even on error
                }
            })

            // Wait for the fetchBadges to complete
            latch.await()

            // Empty both when the fetch failed and when it returned null or no badges, so the
            // caller sees the same result in each case.
            return fetchedBadges
        }

        // Return an empty list if neither cached nor fetch options are met
        return emptyList()
    }

    // 2. Function to synchronously fetch daily missions
    fun getDailyMissions2(cached: Boolean = true, fetch: Boolean = false): Missions? {

        // If caching is enabled and cached missions exist, return them
        if (cached) {

            // Only a non-null cached value is returned. With cached = true and fetch = false a
            // missing value gives null.
            val cachedMissions = getState()?.dailyMissions

            cachedMissions?.let {

                return it
            }
        }

        // If fetching is enabled, perform an asynchronous fetch and wait for the result
        if (fetch) {

            // await has no timeout, so this call blocks until the handler runs. Only load bounds
            // it, through its 60-second wait.
            val latch = CountDownLatch(1) // Synchronize with the callback
            var fetchedMissions: Missions? = null

            fetchDailyMissions(object : ResultHandler<Missions> {

                override fun onSuccess(result: Missions?) {

                    result?.let {

                        fetchedMissions = it
                    }

                    latch.countDown() // Signal the latch when fetching is done
                }

                override fun onError(error: Throwable) {

                    Console.error(error)

                    latch.countDown() // Signal even on error
                }
            })

            // Wait for the fetchDailyMissions to complete
            latch.await()

            // Null on error or on a null result. The state itself was already updated by the
            // companion wrapper, not here.
            return fetchedMissions
        }

        // Return null if neither cached nor fetch options are met
        return null
    }

    // 3. Function to synchronously fetch monthly missions
    fun getMonthlyMissions2(cached: Boolean = true, fetch: Boolean = false): MonthlyMissions? {

        // If caching is enabled and cached monthly missions exist, return them
        if (cached) {

            // Same cache rule as the daily getter: only a non-null monthlyMissions short-circuits
            // the fetch.
            val cachedMissions = getState()?.monthlyMissions

            cachedMissions?.let {

                return it
            }
        }

        // If fetching is enabled, perform an asynchronous fetch and wait for the result
        if (fetch) {

            // Blocks without a timeout, like the other getters, until onSuccess or onError counts
            // down.
            val latch = CountDownLatch(1) // Synchronize with the callback
            var fetchedMissions: MonthlyMissions? = null

            fetchMonthlyMissions(object : ResultHandler<MonthlyMissions> {

                override fun onSuccess(result: MonthlyMissions?) {

                    result?.let {

                        fetchedMissions = it
                    }

                    latch.countDown() // Signal the latch when fetching is done
                }

                override fun onError(error: Throwable) {

                    Console.error(error)

                    latch.countDown() // Signal even on error
                }
            })

            // Wait for the fetchMonthlyMissions to complete
            latch.await()

            // Null when the fetch failed or returned nothing. Otherwise it is the same object the
            // wrapper stored in monthlyMissions.
            return fetchedMissions
        }

        // Return null if neither cached nor fetch options are met
        return null
    }
}

/*
 * Fetches the current league and the league list from LeaderboardsService on background tasks,
 * stores them in the LeaderboardsData held by UserBase, and returns them either from that cache or
 * from a blocking fresh fetch. Every fetch goes through a companion helper that wraps the caller's
 * callback in CurrentLeagueCallback or LeaguesCallback, and these write non-null results into
 * getData() before passing them on. load chains the two fetches, current league first, and the
 * shared failed flag is set when the chain ends; isReady reports that flag.
 */
package com.valrenix.api.managers.leaderboards

import android.annotation.SuppressLint
import app.async.Callback
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.user.UserBase
import com.valrenix.api.models.content.LeaderboardsData
import com.valrenix.api.services.leaderboards.LeaderboardsService
import app.factories.Loadable
import app.factories.ResettableInstance
import app.league.CurrentLeague
import app.league.League
import app.loading.Lifecycle
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

@SuppressLint("StaticFieldLeak")
class LeaderboardsManager private constructor(): UserBase<LeaderboardsData>(), Loadable, LeaderboardsService.Actions, Lifecycle {

    private val leaderboardsName = "leaderboards2"
    private val cacheable = true
    /**
     * Becomes true when the load chain ends, whether it succeeded or not, and is cleared by reset.
     */
    private val failed = AtomicBoolean()

    override fun isReady(): Boolean {

        return isLoadedState()
    }

    override fun load() {

        val logTag = "LeaderboardsManager :: Load ::"
        // The leagues callback is built first because the current-league callback holds it as its
        // next step.
        val onLoadLeaguesCallback = LoadLeaguesCallback(logTag, this)
        val onLoadCurrentLeagueCallback = LoadCurrentLeagueCallback(logTag, this, onLoadLeaguesCallback)

        Console.log("$logTag STARTED")

        fetchCurrentLeague(onLoadCurrentLeagueCallback)
    }

    @Throws(InterruptedException::class)
    fun getLeagues2(useCache: Boolean = true): List<League> {

        // A null data object or null leagues falls through to a fetch; an IllegalStateException
        // from getData is recorded and also falls through.
        if (useCache) {

            try {

                val leagues = getData()?.leagues
                leagues?.let { return it }

            } catch (e: IllegalStateException) {

                recordException(e)
            }
        }

        // LeaguesLatchCallback fills result before counting down, so the list is filled in when
        // await returns; after an error it is empty.
        val latch = CountDownLatch(1)
        val result = mutableListOf<League>()
        val latchCallback = LeaguesLatchCallback(latch, result)
        fetchLeagues(latchCallback)
        latch.await()

        return result
    }

    @Throws(InterruptedException::class)
    fun getCurrentLeague2(useCache: Boolean = true): CurrentLeague? {

        // Same cache rule as getLeagues2: only a non-null cached currentLeague returns early.
        if (useCache) {

            try {

                val currentLeague = getData()?.currentLeague
                currentLeague?.let {

                    Console.log("${getLogTag()} Returning cached current league: ${it.name}")
                    return it
                }

            } catch (e: IllegalStateException) {

                recordException(e)
                Console.log("${getLogTag()} No cached data available")
            }
        }

        val latch = CountDownLatch(1)
        val result: Ref.ObjectRef<CurrentLeague?> = Ref.ObjectRef()
        val freshCallback = FreshLeagueCallback(result, this, latch)
        // The helper wraps freshCallback in CurrentLeagueCallback, so a fresh league is also
        // cached. A null league reaches freshCallback as an error and leaves result null.
        fetchCurrentLeague(freshCallback)
        latch.await()

        return result.element
    }

    override fun isCacheEnabled(): Boolean {

        return cacheable
    }

    override fun fetchLeagues(callback: Callback<List<League>>) {

        // Inside the lambda, this is the manager, so the wrapper can write into its data.
        AsyncExecutor.execute { fetchLeagues(callback, this) }
    }

    override fun getLogTag(): String {

        return "LeaderboardsManager :: ${hashCode()} ::"
    }

    override fun fetchCurrentLeague(callback: Callback<CurrentLeague>) {

        AsyncExecutor.execute { fetchCurrentLeague(callback, this) }
    }

    override fun getCacheName(): String {

        return leaderboardsName
    }

    override fun createData(): LeaderboardsData {

        return LeaderboardsData()
    }

    override fun isLoadedState(): Boolean {

        // True once load has finished, in either outcome.
        return failed.get()
    }

    override fun reset(): Boolean {

        // Cleared before the base reset, so isReady stays false until load finishes again.
        failed.set(false)
        return super.reset()
    }

    /**
     * A null success adds nothing and an error is only logged; either way the list stays empty and
     * the latch counts down once.
     */
    class LeaguesLatchCallback(

        private val latch: CountDownLatch,
        private val leagues: MutableList<League>

    ) : Callback<List<League>> {

        override fun onSuccess(result: List<League>?) {

            result?.let { leagues.addAll(it) }
            latch.countDown()
        }

        override fun onError(error: Throwable) {

            Console.error(error)
            latch.countDown()
        }
    }

    class FreshLeagueCallback(

        private val result: Ref.ObjectRef<CurrentLeague?>,
        private val manager: LeaderboardsManager,
        private val latch: CountDownLatch

    ) : Callback<CurrentLeague> {

        override fun onSuccess(result: CurrentLeague?) {

            // The parameter shadows the field, hence this.result.
            this.result.element = result

            Console.log("${manager.getLogTag()} Fetched fresh current league: ${result?.name}")
            latch.countDown()
        }

        override fun onError(error: Throwable) {

            Console.error(error)
            latch.countDown()
        }
    }

    /**
     * A non-null league is cached before it is forwarded. If getData throws IllegalStateException,
     * the error is only logged and the caller still gets onSuccess. A null league is never cached
     * and reaches the caller as an IllegalStateException.
     */
    class CurrentLeagueCallback(

        private val callback: Callback<CurrentLeague>,
        private val manager: LeaderboardsManager

    ) : Callback<CurrentLeague> {

        override fun onSuccess(result: CurrentLeague?) {

            result?.let {

                try {

                    manager.getData()?.let { data ->

                        data.currentLeague = it
                    }

                } catch (e: IllegalStateException) {

                    Console.error(e)
                }

                callback.onSuccess(result)
            }

            if (result == null) {

                val error = IllegalStateException("Current league data is null")
                callback.onError(error)
            }
        }

        override fun onError(error: Throwable) {

            callback.onError(error)
        }
    }

    class LeaguesCallback(

        private val callback: Callback<List<League>>,
        private val manager: LeaderboardsManager

    ) : Callback<List<League>> {

        override fun onSuccess(result: List<League>?) {

            result?.let {

                try {

                    // The cache holds its own CopyOnWriteArrayList copy, while the caller receives
                    // the service's list as given.
                    manager.getData()?.let { data ->

                        val copyOnList = CopyOnWriteArrayList<League>()
                        copyOnList.addAll(it)
                        data.leagues = copyOnList
                    }

                } catch (e: IllegalStateException) {

                    Console.error(e)
                }

                callback.onSuccess(result)
            }

            if (result == null) {

                val error = IllegalStateException("Leagues data is null")
                callback.onError(error)
            }
        }

        override fun onError(error: Throwable) {

            callback.onError(error)
        }
    }

    /**
     * This is the last step of load. Both outcomes set the flag to true, so isReady becomes true
     * even when the leagues fetch fails.
     */
    class LoadLeaguesCallback(

        private val logTag: String,
        private val manager: LeaderboardsManager

    ) : Callback<List<League>> {

        override fun onSuccess(result: List<League>?) {

            Console.log("$logTag Leagues loaded")
            Console.log("$logTag COMPLETED")

            manager.failed.set(true)
        }

        override fun onError(error: Throwable) {

            Console.error(error)

            manager.failed.set(true)
        }
    }

    /**
     * This is the first step of load. On success it starts the leagues fetch with next; on error
     * it sets the flag itself, and leagues are never fetched.
     */
    class LoadCurrentLeagueCallback(

        private val logTag: String,
        private val manager: LeaderboardsManager,
        private val next: LoadLeaguesCallback

    ) : Callback<CurrentLeague> {

        override fun onSuccess(result: CurrentLeague?) {

            Console.log("$logTag Current league loaded")

            manager.fetchLeagues(next)
        }

        override fun onError(error: Throwable) {

            Console.error(error)

            manager.failed.set(true)
        }
    }

    companion object : ResettableInstance<LeaderboardsManager>() {

        override fun create(vararg params: Any): LeaderboardsManager {

            return LeaderboardsManager()
        }

        /**
         * Each call builds a new service from the application that ContentManager holds.
         */
        private fun fetchLeagues(callback: Callback<List<League>>, manager: LeaderboardsManager) {

            val callbackWrapped = LeaguesCallback(callback, manager)
            val application = ContentManager.obtain().getApplication()
            val service = LeaderboardsService.create(application) as LeaderboardsService.Actions
            service.fetchLeagues(callbackWrapped)
        }

        private fun fetchCurrentLeague(callback: Callback<CurrentLeague>, manager: LeaderboardsManager) {

            val callbackWrapped = CurrentLeagueCallback(callback, manager)
            val application = ContentManager.obtain().getApplication()
            val service = LeaderboardsService.create(application) as LeaderboardsService.Actions
            service.fetchCurrentLeague(callbackWrapped)
        }
    }
}

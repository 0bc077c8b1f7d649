/*
 * Loads the signed-in user's daily missions, monthly missions and badges, and reports each result
 * or failure to a ResultHandler. Each public fetch passes four lambdas to runWithCallbacks(). The
 * success lambda calls a companion request function, which checks connectivity and then submits a
 * load function to AsyncExecutor. The load function runs the Retrofit call synchronously and hands
 * the Response to ResponseHandler. The companion functions hold no state and read context,
 * apiService and connectivity through the fetcher they are given. The three flows differ only in
 * endpoint and result type.
 */
package com.valrenix.api.services.achievements

import android.content.Context
import android.text.TextUtils
import app.async.ResultHandler
import app.missions.Badge
import app.missions.MonthlyMissions
import app.missions.Missions
import app.models.auth.AccessToken
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.authentification.exception.CredentialsUnavailableException
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.net.api.ResponseHandler
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.valrenix.api.dependency.UserAwareAction
import com.valrenix.api.managers.accessToken.AccessTokenEmptyException
import com.valrenix.api.managers.locale.LocaleManager
import java.io.IOException
import java.util.concurrent.RejectedExecutionException

/**
 * Every fetch follows the same path. runWithCallbacks() from UserAwareAction supplies a token, the network is
 * checked, and the blocking call is scheduled on AsyncExecutor. Every outcome, including failures,
 * ends in a callback.
 */
class AchievementsFetcher(

    private val context: Context,
    private val apiService: AchievementsService,
    private val connectivity: ConnectivityChecker

) : UserAwareAction(), AchievementsService.MissionsCallback {

    /**
     * The functions live in the companion, so they reach the instance's private fields only
     * through the fetcher argument that each public fetch passes as this.
     */
    companion object {

        /**
         * Runs on the thread that runWithCallbacks() uses to supply the token. Only the network
         * call itself is moved onto AsyncExecutor.
         */
        private fun requestDailyMissions(
            fetcher: AchievementsFetcher, callback: ResultHandler<Missions>,
            token: AccessToken
        ) {

            // Connectivity is checked before anything is scheduled, so an offline device gets
            // OfflineException at once and no background task is queued.
            if (fetcher.connectivity.isNetworkAvailable(fetcher.context)) {

                // This catch only covers a rejected submission. Exceptions thrown inside the task
                // are caught by loadDailyMissions on the executor thread.
                try {

                    AsyncExecutor.exec {

                        // The lambda captures the token and callback, which are used later on the
                        // worker thread.
                        loadDailyMissions(token, callback, fetcher)
                    }

                } catch (e: RejectedExecutionException) {

                    callback.onError(e)
                }

            } else {

                callback.onError(OfflineException())
            }
        }

        private fun loadDailyMissions(

            token: AccessToken, callback: ResultHandler<Missions>,
            fetcher: AchievementsFetcher

        ) {
            // Exceptions from the call or from response handling reach onError here. IOException
            // and any other Exception end the same way.
            try {

                with(token) {

                    when {

                        // TextUtils.isEmpty is true for both null and "", so a missing token is
                        // rejected before any request. return@with leaves only the with block, but
                        // nothing follows it in the try, so no request is sent and onError runs
                        // once.
                        TextUtils.isEmpty(accessToken) -> {

                            callback.onError(AccessTokenEmptyException())

                            return@with
                        }
                    }

                    // execute() blocks, which is why this runs only inside the AsyncExecutor task.
                    // The header becomes "Bearer " plus the token. The language tag is read again
                    // on every request, so a locale change affects the next fetch. Request ID, OS
                    // and version come from the interface defaults.
                    val resp = fetcher.apiService.getDailyMissions(

                        "Bearer ${accessToken}",
                        languageTag = LocaleManager.FACTORY.obtain().getLanguageTag()

                    ).execute()

                    // ResponseHandler receives the raw Response and the callback. 404 is the only
                    // code passed in suppressedCodes, and the monthly and badge loads pass the
                    // same list.
                    ResponseHandler<Missions>().handleResponse(

                        resp, callback,
                        suppressedCodes = listOf(404)
                    )
                }

            } catch (e: IOException) {

                callback.onError(e)

            } catch (e: Exception) {

                callback.onError(e)
            }
        }

        /**
         * These adapters turn the failure lambdas of runWithCallbacks() into callback errors. Every failure
         * kind is forwarded unchanged.
         */
        private fun onDailyMissionsError(callback: ResultHandler<Missions>, it: Exception) {

            callback.onError(it)
        }

        private fun onDailyCredentialsInvalid(
            callback: ResultHandler<Missions>, it: CredentialsInvalidException
        ) {

            callback.onError(it)
        }

        private fun onDailyCredentialsUnavailable(
            callback: ResultHandler<Missions>, it: CredentialsUnavailableException
        ) {

            callback.onError(it)
        }

        /**
         * Same guard sequence as the daily request: offline gives OfflineException, and a rejected
         * submission is reported through the callback.
         */
        private fun requestMonthlyMissions(
            fetcher: AchievementsFetcher, callback: ResultHandler<MonthlyMissions>,
            token: AccessToken
        ) {

            if (fetcher.connectivity.isNetworkAvailable(fetcher.context)) {

                try {

                    AsyncExecutor.exec {

                        loadMonthlyMissions(token, callback, fetcher)
                    }

                } catch (e: RejectedExecutionException) {

                    callback.onError(e)
                }

            } else {

                callback.onError(OfflineException())
            }
        }

        /**
         * Same token check and request shape as the daily load, but typed for MonthlyMissions.
         */
        private fun loadMonthlyMissions(

            token: AccessToken, callback: ResultHandler<MonthlyMissions>,
            fetcher: AchievementsFetcher

        ) {

            try {

                with(token) {

                    when {

                        TextUtils.isEmpty(accessToken) -> {

                            callback.onError(AccessTokenEmptyException())

                            return@with
                        }
                    }

                    // This inner catch takes every exception from the call and from
                    // ResponseHandler, IOException included. Those errors therefore reach onError
                    // here rather than through the outer catches.
                    try {

                        val resp = fetcher.apiService.getMonthlyMissions(

                            "Bearer ${accessToken}",
                            languageTag = LocaleManager.FACTORY.obtain().getLanguageTag()

                        ).execute()

                        ResponseHandler<MonthlyMissions>().handleResponse(

                            resp, callback,
                            suppressedCodes = listOf(404)
                        )

                    } catch (e: Exception) {

                        callback.onError(e)
                    }
                }

            } catch (e: IOException) {

                callback.onError(e)

            } catch (e: Exception) {

                callback.onError(e)
            }
        }

        private fun onMonthlyMissionsError(callback: ResultHandler<MonthlyMissions>, it: Exception) {

            callback.onError(it)
        }

        private fun onMonthlyCredentialsInvalid(
            callback: ResultHandler<MonthlyMissions>, it: CredentialsInvalidException
        ) {

            callback.onError(it)
        }

        private fun onMonthlyCredentialsUnavailable(
            callback: ResultHandler<MonthlyMissions>, it: CredentialsUnavailableException
        ) {

            callback.onError(it)
        }

        /**
         * The badge flow ends in a List<Badge>, matching the Call type that getBadges declares.
         */
        private fun requestBadges(
            fetcher: AchievementsFetcher, callback: ResultHandler<List<Badge>>, token: AccessToken
        ) {

            if (fetcher.connectivity.isNetworkAvailable(fetcher.context)) {

                try {

                    AsyncExecutor.exec {

                        loadBadges(token, callback, fetcher)
                    }

                } catch (e: RejectedExecutionException) {

                    callback.onError(e)
                }

            } else {

                callback.onError(OfflineException())
            }
        }

        /**
         * Same empty-token guard, blocking call and 404 suppression list as the mission loads.
         */
        private fun loadBadges(

            token: AccessToken, callback: ResultHandler<List<Badge>>,
            fetcher: AchievementsFetcher

        ) {

            try {

                with(token) {

                    when {

                        TextUtils.isEmpty(accessToken) -> {

                            callback.onError(AccessTokenEmptyException())

                            return@with
                        }
                    }

                    val resp = fetcher.apiService.getBadges(

                        "Bearer ${accessToken}",
                        languageTag = LocaleManager.FACTORY.obtain().getLanguageTag()

                    ).execute()

                    ResponseHandler<List<Badge>>().handleResponse(

                        resp, callback,
                        suppressedCodes = listOf(404)
                    )
                }

            } catch (e: IOException) {

                callback.onError(e)

            } catch (e: Exception) {

                callback.onError(e)
            }
        }

        private fun onBadgesError(callback: ResultHandler<List<Badge>>, it: Exception) {

            callback.onError(it)
        }

        private fun onBadgesCredentialsInvalid(
            callback: ResultHandler<List<Badge>>, it: CredentialsInvalidException
        ) {

            callback.onError(it)
        }

        private fun onBadgesCredentialsUnavailable(
            callback: ResultHandler<List<Badge>>, it: CredentialsUnavailableException
        ) {

            callback.onError(it)
        }
    }

    /**
     * The token given to doWhat comes from runWithCallbacks(). If the request or a token step fails, the
     * matching lambda reports the error to the same callback.
     */
    override fun fetchDailyMissions(callback: ResultHandler<Missions>) {

        // The success lambda passes this, so the companion request can read this fetcher's
        // context, connectivity and apiService.
        runWithCallbacks(

            doWhat = { token -> requestDailyMissions(this, callback, token) },
            onFail = { onDailyMissionsError(callback, it) },
            onCredentialsInvalid = { onDailyCredentialsInvalid(callback, it) },
            onCredentialsUnavailable = { onDailyCredentialsUnavailable(callback, it) }
        )
    }

    /**
     * Each of the four lambdas is bound to the one callback, so the caller sees success and every
     * failure kind on the same handler.
     */
    override fun fetchMonthlyMissions(callback: ResultHandler<MonthlyMissions>) {

        runWithCallbacks(

            doWhat = { token -> requestMonthlyMissions(this, callback, token) },
            onFail = { onMonthlyMissionsError(callback, it) },
            onCredentialsInvalid = { onMonthlyCredentialsInvalid(callback, it) },
            onCredentialsUnavailable = { onMonthlyCredentialsUnavailable(callback, it) }
        )
    }

    /**
     * Same wiring as the mission fetches, with badge-specific adapters.
     */
    override fun fetchBadges(callback: ResultHandler<List<Badge>>) {

        runWithCallbacks(

            doWhat = { token -> requestBadges(this, callback, token) },
            onFail = { onBadgesError(callback, it) },
            onCredentialsInvalid = { onBadgesCredentialsInvalid(callback, it) },
            onCredentialsUnavailable = { onBadgesCredentialsUnavailable(callback, it) }
        )
    }

}

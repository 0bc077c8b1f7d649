/*
 * Runs the two league requests for a signed-in user and reports every outcome through a Callback.
 * Each public fetch hands runWithCallbacks four lambdas in a fixed order: one that receives the
 * AccessToken, then three that forward general, invalid-credential and unavailable-credential
 * failures. With a token, the run step checks connectivity and hands the load step to execute. The
 * load step makes the blocking Retrofit call and passes the response to ResponseHandler.dispatch.
 * At each stage, errors go to callback.onError instead of being thrown.
 */
package com.valrenix.api.services.leaderboards

import android.content.Context
import android.text.TextUtils
import app.async.Callback
import app.league.CurrentLeague
import app.league.League
import app.models.auth.AccessToken
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.authentification.exception.CredentialsUnavailableException
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.execute
import com.dalrovia.commons.net.api.ResponseHandler
import com.dalrovia.commons.net.api.dispatch
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.valrenix.api.dependency.UserAwareAction
import com.valrenix.api.managers.accessToken.AccessTokenEmptyException
import com.valrenix.api.managers.locale.LocaleManager
import java.io.IOException
import java.util.concurrent.RejectedExecutionException

class LeaderboardsServiceHandler(

    private val context: Context,
    private val service: LeaderboardsService,
    private val connectivity: ConnectivityChecker

) : UserAwareAction(), LeaderboardsService.Actions {

    override fun fetchLeagues(callback: Callback<List<League>>) {

        // Lambda order matters: the token path comes first, then the generic, invalid-credential
        // and unavailable-credential handlers, matching the parameter types of runWithCallbacks.
        super.runWithCallbacks(

            { token -> runLeagues(callback, token) },
            { failLeagues(callback, it) },
            { failLeaguesInvalid(callback, it) },
            { failLeaguesUnavailable(callback, it) }
        )
    }

    override fun fetchCurrentLeague(callback: Callback<CurrentLeague>) {

        super.runWithCallbacks(

            { token -> runCurrentLeague(callback, token) },
            { failCurrentLeague(callback, it) },
            { failCurrentLeagueInvalid(callback, it) },
            { failCurrentLeagueUnavailable(callback, it) }
        )
    }

    private fun runCurrentLeague(

        callback: Callback<CurrentLeague>, token: AccessToken

    ) {

        // When offline, the callback fails at once with OfflineException and no task is handed to
        // execute.
        if (connectivity.isOnline(context)) {

            try {

                execute { loadCurrentLeague(token, callback) }

            } catch (e: RejectedExecutionException) {

                // If execute refuses the task, the rejection is reported to the callback rather
                // than thrown to the caller of fetchCurrentLeague.
                callback.onError(e)
            }

        } else callback.onError(OfflineException())
    }

    private fun loadCurrentLeague(

        token: AccessToken, callback: Callback<CurrentLeague>

    ) {

        try {

            // TextUtils.isEmpty is true for both null and empty text, so a missing token fails
            // with AccessTokenEmptyException and no request is sent.
            if (TextUtils.isEmpty(token.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // Retrofit's execute() blocks until the response arrives. A token "abc" yields the
                // header "Bearer abc", and the language tag is read from the current locale
                // source.
                val response = service.getCurrentLeague(

                    "Bearer ${token.accessToken}",
                    contentLanguage = LocaleManager.FACTORY.localeSource.languageTag

                ).execute()

                ResponseHandler<CurrentLeague>().dispatch(response, callback)
            }

        } catch (e: IOException) {

            // I/O failures from the blocking call and any other Exception, including one thrown
            // while dispatching, all end in onError, so no Exception escapes the task.
            callback.onError(e)

        } catch (e: Exception) {

            callback.onError(e)
        }
    }

    /**
     * Each fail helper forwards its exception unchanged; the separate helpers keep the three
     * failure kinds from runWithCallbacks typed.
     */
    private fun failCurrentLeague(

        callback: Callback<CurrentLeague>, it: Exception

    ) {

        callback.onError(it)
    }

    private fun failCurrentLeagueInvalid(

        callback: Callback<CurrentLeague>, it: CredentialsInvalidException

    ) {

        callback.onError(it)
    }

    private fun failCurrentLeagueUnavailable(

        callback: Callback<CurrentLeague>, it: CredentialsUnavailableException

    ) {

        callback.onError(it)
    }

    private fun runLeagues(

        callback: Callback<List<League>>, token: AccessToken

    ) {

        if (connectivity.isOnline(context)) {

            try {

                execute { loadLeagues(token, callback) }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else callback.onError(OfflineException())
    }

    /**
     * Mirrors loadCurrentLeague against the league list endpoint; an empty token still stops
     * before any request is made.
     */
    private fun loadLeagues(value: AccessToken, callback: Callback<List<League>>) {

        try {

            if (TextUtils.isEmpty(value.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                val response = service.getLeagues(

                    "Bearer ${value.accessToken}",
                    contentLanguage = LocaleManager.FACTORY.localeSource.languageTag

                ).execute()

                ResponseHandler<List<League>>().dispatch(response, callback)
            }

        } catch (e: IOException) {

            callback.onError(e)

        } catch (e: Exception) {

            callback.onError(e)
        }
    }

    private fun failLeagues(

        callback: Callback<List<League>>, it: Exception

    ) {

        callback.onError(it)
    }

    private fun failLeaguesInvalid(

        callback: Callback<List<League>>, it: CredentialsInvalidException

    ) {

        callback.onError(it)
    }

    private fun failLeaguesUnavailable(

        callback: Callback<List<League>>, it: CredentialsUnavailableException

    ) {

        callback.onError(it)
    }
}

/*
 * Performs the onboarding and event requests behind AnalyticsActions on a background executor.
 * Each public action logs, then hands runWithCallbacks from UserAwareAction a lambda that receives
 * the current AccessToken, plus handlers for invalid credentials, failure and unavailable
 * credentials. The token path and the token-less path both check connectivity, queue a blocking
 * Retrofit execute() on AsyncExecutor, and pass the response through ResponseDispatcher to the
 * callback. Onboarding reports invalid credentials and failures as errors but still sends without
 * a token when credentials are unavailable. fireEvent instead falls back to the token-less send in
 * all three non-token cases. Being offline, a refused task and any exception thrown by the request
 * all end in callback.onError.
 */
package com.valrenix.api.services.analytics

import android.content.Context
import app.async.ResultHandler
import app.models.auth.AccessToken
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.authentification.exception.CredentialsUnavailableException
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.net.api.ResponseDispatcher
import com.dalrovia.commons.net.api.ResponseHandler
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.valrenix.api.dependency.UserAwareAction
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.services.analytics.AnalyticsService.AnalyticsActions
import java.io.IOException
import java.util.concurrent.RejectedExecutionException

internal class AnalyticsServiceClient(

    private val context: Context,

    private val apiService: AnalyticsService,

    private val connectivity: ConnectivityChecker

) : UserAwareAction(), AnalyticsActions {

    /**
     * Marker placed in each action's log line.
     */
    private val execTag = "EXEC"

    private val logPrefix = "Analytics :: Service actions ::"

    override fun onboarding(data: Pair<String, String>, callback: ResultHandler<Unit>) {

        // Logs the runtime class and value of both pair entries before any credential check.
        Console.log("$logPrefix onboarding :: $execTag " +
                ":: Pair data types :: First = ${data.first::class.simpleName} (${data.first})" +
                ", Second = ${data.second::class.simpleName} (${data.second})")

        // A token goes to the authorized send; invalid credentials and other failures are reported
        // to the caller without sending anything.
        runWithCallbacks(

            doWhat = {

                authorizedOnboardingPair(callback, data, it)
            },

            onCredentialsInvalid = {

                callback.onError(it)
            },

            onFail = {

                callback.onError(it)
            },

            onCredentialsUnavailable = {

                if (connectivity.isNetworkAvailable(context)) {

                    // exec can throw RejectedExecutionException when the task is refused; catching
                    // it here reports it to the callback instead of letting the exception leave
                    // this lambda.
                    try {

                        // Credentials are unavailable, so the onboarding answer is sent without an
                        // Authorization header.
                        AsyncExecutor.exec { executeOnboardingPair(data, callback) }

                    } catch (e: RejectedExecutionException) {

                        callback.onError(e)
                    }

                } else {

                    // With no network, this fails at once instead of queueing a request that
                    // cannot reach the server.
                    callback.onError(OfflineException())
                }
            }
        )
    }

    override fun fireEvent(type: String, value: String, callback: ResultHandler<Unit>) {

        Console.log("$logPrefix default :: $execTag")

        // Receives the current token and sends the event with it.
        val onInvalidAccessToken = { currentToken: AccessToken ->

            authorizedDefaultEvent(callback, type, value, currentToken)
        }

        // Invalid credentials do not drop the event; it is sent without a token instead.
        val onCredentialsInvalid = { _: CredentialsInvalidException ->

            unauthorizedDefaultEvent(type, value, callback)
        }

        // A failure also falls back to the token-less send, so the caller never sees the exception
        // passed here, only network and request errors.
        val onError = { _: Exception ->

            unauthorizedDefaultEvent(type, value, callback)
        }

        val onCredentialsUnavailable = { _: CredentialsUnavailableException ->

            unauthorizedDefaultEvent(type, value, callback)
        }

        runWithCallbacks(
            doWhat = onInvalidAccessToken,
            onCredentialsInvalid = onCredentialsInvalid,
            onFail = onError,
            onCredentialsUnavailable = onCredentialsUnavailable
        )
    }

    override fun onboardingMultiple(data: Pair<String, List<String>>, callback: ResultHandler<Unit>) {

        Console.log("$logPrefix onboarding multiple :: $execTag " +
                ":: Pair data types :: First = ${data.first::class.simpleName} (${data.first})" +
                ", Second = ${data.second::class.simpleName} (${data.second})")

        // Uses the same credential handling as onboarding, but with list-valued answers.
        runWithCallbacks(

            doWhat = {

                authorizedOnboardingMultiple(callback, data, it)
            },

            onCredentialsInvalid = {

                callback.onError(it)
            },

            onFail = {

                callback.onError(it)
            },

            onCredentialsUnavailable = {

                if (connectivity.isNetworkAvailable(context)) {

                    try {

                        // Without credentials, the list answers are sent unauthenticated.
                        AsyncExecutor.exec { executeOnboardingMultiple(data, callback) }

                    } catch (e: RejectedExecutionException) {

                        callback.onError(e)
                    }

                } else {

                    callback.onError(OfflineException())
                }
            }
        )
    }

    // Sends the event without an authorization header, used whenever no valid token is at hand
    private fun unauthorizedDefaultEvent(
        type: String, value: String, callback: ResultHandler<Unit>
    ) {

        // Checked on the calling thread, so an offline device gets OfflineException directly and
        // nothing is queued.
        if (connectivity.isNetworkAvailable(context)) {

            try {

                AsyncExecutor.exec {

                    try {

                        // The language tag is read on the worker thread at send time, so
                        // Content-Language follows the locale current when the request runs.
                        val l = LocaleManager.FACTORY.obtain().getLanguageTag()

                        // No token argument is passed, so the null default applies and no
                        // Authorization header is sent; platform falls back to "android".
                        val response = apiService
                            .default(

                                contentLanguage = l,
                                body = AnalyticsRequest(type, value),
                            )
                            .execute()

                        // Hands the Retrofit response, a new ResponseHandler and the callback to
                        // ResponseDispatcher for reporting.
                        ResponseDispatcher.dispatch(
                            ResponseHandler(),
                            response,
                            callback
                        )

                    } catch (e: IOException) {

                        // IOException covers network failures during execute(); it and any other
                        // exception end in the same onError call.
                        callback.onError(e)

                    } catch (e: Exception) {

                        callback.onError(e)
                    }
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Token path for fireEvent: checks the network, then queues the authorized send.
     */
    private fun authorizedDefaultEvent(
        callback: ResultHandler<Unit>, type: String, value: String, currentToken: AccessToken
    ) {

        if (connectivity.isNetworkAvailable(context)) {

            try {

                AsyncExecutor.exec {

                    executeDefaultEventAuthorized(currentToken, type, value, callback)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Runs on the executor thread; execute() blocks it until the server answers or the call fails.
     */
    private fun executeDefaultEventAuthorized(
        currentToken: AccessToken,
        type: String,
        value: String,
        callback: ResultHandler<Unit>
    ) {

        try {

            val l = LocaleManager.FACTORY.obtain().getLanguageTag()

            // The token is sent as "Bearer <accessToken>".
            val response = apiService
                .default(

                    token = "Bearer ${currentToken.accessToken}",
                    contentLanguage = l,
                    body = AnalyticsRequest(type, value),
                )
                .execute()

            ResponseDispatcher.dispatch(
                ResponseHandler(),
                response,
                callback
            )

        } catch (e: IOException) {

            callback.onError(e)

        } catch (e: Exception) {

            callback.onError(e)
        }
    }

    /**
     * Token path for onboardingMultiple, with the same network check and queueing as
     * authorizedDefaultEvent.
     */
    private fun authorizedOnboardingMultiple(
        callback: ResultHandler<Unit>,
        data: Pair<String, List<String>>,
        currentToken: AccessToken
    ) {

        if (connectivity.isNetworkAvailable(context)) {

            try {

                AsyncExecutor.exec {

                    executeOnboardingMultipleAuthorized(currentToken, data, callback)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    private fun executeOnboardingMultipleAuthorized(
        currentToken: AccessToken,
        data: Pair<String, List<String>>,
        callback: ResultHandler<Unit>
    ) {

        try {

            val l = LocaleManager.FACTORY
                .obtain().getLanguageTag()

            // Wraps the pair as one map entry, so ("sports", ["run", "swim"]) becomes
            // {"sports":["run","swim"]}.
            val response = apiService
                .onboardingMultiple(

                    token = "Bearer ${currentToken.accessToken}",
                    contentLanguage = l,
                    body = mapOf(data.first to data.second)
                )
                .execute()

            ResponseDispatcher.dispatch(
                ResponseHandler(), response,
                callback
            )

        } catch (e: IOException) {

            callback.onError(e)

        } catch (e: Exception) {

            callback.onError(e)
        }
    }

    /**
     * Token-less counterpart of executeOnboardingMultipleAuthorized, used when credentials are
     * unavailable.
     */
    private fun executeOnboardingMultiple(
        data: Pair<String, List<String>>, callback: ResultHandler<Unit>
    ) {

        try {

            val l = LocaleManager.FACTORY
                .obtain().getLanguageTag()

            val response = apiService
                .onboardingMultiple(

                    contentLanguage = l,
                    body = mapOf(data.first to data.second)
                )
                .execute()

            ResponseDispatcher.dispatch(
                ResponseHandler(),
                response,
                callback
            )

        } catch (e: IOException) {

            callback.onError(e)

        } catch (e: Exception) {

            callback.onError(e)
        }
    }

    /**
     * Token-less send of a single answer; runs on the executor.
     */
    private fun executeOnboardingPair(
        data: Pair<String, String>, callback: ResultHandler<Unit>
    ) {

        try {

            val l = LocaleManager.FACTORY
                .obtain().getLanguageTag()

            val response = apiService
                .onboarding(

                    contentLanguage = l,
                    body = mapOf(data.first to data.second),
                )
                .execute()

            ResponseDispatcher.dispatch(
                ResponseHandler(),
                response,
                callback
            )

        } catch (e: IOException) {

            callback.onError(e)

        } catch (e: Exception) {

            callback.onError(e)
        }
    }

    /**
     * Token path for onboarding; an offline device or a refused task reports straight to the
     * callback.
     */
    private fun authorizedOnboardingPair(
        callback: ResultHandler<Unit>,
        data: Pair<String, String>,
        currentToken: AccessToken
    ) {

        if (connectivity.isNetworkAvailable(context)) {

            try {

                AsyncExecutor.exec {

                    executeOnboardingPairAuthorized(currentToken, data, callback)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Sends one answer with the bearer token; mapOf with a single pair always yields exactly one
     * body entry.
     */
    private fun executeOnboardingPairAuthorized(
        currentToken: AccessToken,
        data: Pair<String, String>,
        callback: ResultHandler<Unit>
    ) {

        try {

            val l = LocaleManager.FACTORY.obtain().getLanguageTag()

            val response = apiService
                .onboarding(

                    token = "Bearer ${currentToken.accessToken}",
                    contentLanguage = l,
                    body = mapOf(data.first to data.second),
                )
                .execute()

            ResponseDispatcher.dispatch(
                ResponseHandler(),
                response,
                callback
            )

        } catch (e: IOException) {

            callback.onError(e)

        } catch (e: Exception) {

            callback.onError(e)
        }
    }
}

/*
 * Sends subscription verification and free refill requests to the remote API on behalf of the
 * signed-in user. Each public action hands four lambdas to the inherited runWithCallbacks. One
 * lambda takes an AccessToken and starts the request. The other three pass a general Exception,
 * CredentialsInvalidException or CredentialsUnavailableException straight to the caller's
 * ResultHandler. The token path checks connectivity, moves the blocking Retrofit call into
 * runAsync, rejects an empty token, and lets ResponseHandler turn the response into a callback
 * result.
 */
package com.valrenix.api.services.subscriptions

import android.content.Context
import android.text.TextUtils
import app.async.ResultHandler
import app.models.auth.AccessToken
import billing.Subscription
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.authentification.exception.CredentialsUnavailableException
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.runAsync
import com.dalrovia.commons.net.api.ResponseHandler
import com.dalrovia.commons.net.api.process
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.valrenix.api.dependency.UserAwareAction
import com.valrenix.api.managers.accessToken.AccessTokenEmptyException
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.services.subscriptions.SubscriptionsService.Actions
import java.io.IOException
import java.util.concurrent.RejectedExecutionException

/**
 * Holds only read-only references, and the context is used only for connectivity checks, so one
 * instance can serve repeated calls.
 */
class SubscriptionsRemoteDataSource(

    private val ctx: Context,

    private val apiService: SubscriptionsService,

    private val connectivity: ConnectivityChecker

) : UserAwareAction(), Actions {

    override fun verify(subscription: Subscription, callback: ResultHandler<Unit>) {

        // Only the first lambda receives a token. The other three differ only in the exception
        // type they accept, and each forwards it unchanged to callback.
        runWithCallbacks(
            { verifyIfOnline(callback, subscription, it) },
            { failVerify(callback, it) },
            { failVerifyInvalid(callback, it) },
            { failVerifyUnavailable(callback, it) })
    }

    override fun refill(callback: ResultHandler<Unit>) {

        // Same layout as verify, except that the token lambda starts refillIfOnline and no
        // subscription body is involved.
        runWithCallbacks(
            { refillIfOnline(callback, it) },
            { failRefill(callback, it) },
            { failRefillInvalid(callback, it) },
            { failRefillUnavailable(callback, it) })
    }

    private fun failRefill(callback: ResultHandler<Unit>, e: Exception) {

        callback.onError(e)
    }

    private fun failRefillInvalid(callback: ResultHandler<Unit>, e: CredentialsInvalidException) {

        callback.onError(e)
    }

    private fun failVerify(callback: ResultHandler<Unit>, e: Exception) {

        callback.onError(e)
    }

    private fun failRefillUnavailable(

        callback: ResultHandler<Unit>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    private fun failVerifyInvalid(callback: ResultHandler<Unit>, e: CredentialsInvalidException) {

        callback.onError(e)
    }

    private fun failVerifyUnavailable(

        callback: ResultHandler<Unit>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    private fun verifyIfOnline(

        callback: ResultHandler<Unit>,
        subscription: Subscription,
        token: AccessToken

    ) {

        // Checked on the calling thread before any work is queued. An offline device gets
        // OfflineException at once, and no request is built.
        if (connectivity.isNetworkAvailable(ctx)) {

            try {

                // The network call in doVerify blocks, so it runs inside runAsync, and callback is
                // then invoked from within that task.
                runAsync {

                    doVerify(token, callback, subscription)
                }

            } catch (e: RejectedExecutionException) {

                // Reached when the executor refuses the task, in which case the error is reported
                // on the calling thread instead.
                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    private fun doVerify(

        token: AccessToken,
        callback: ResultHandler<Unit>,
        subscription: Subscription

    ) {

        try {

            // An empty token would send the header "Bearer " with nothing after it, so the request
            // is skipped and AccessTokenEmptyException is reported. TextUtils.isEmpty also treats
            // null as empty.
            if (TextUtils.isEmpty(token.accessToken)) {

                callback.onError(AccessTokenEmptyException())

                return
            }

            // execute() runs synchronously. For the token "abc", the Authorization header becomes
            // "Bearer abc". The request ID, OS and version headers come from the interface
            // defaults.
            val response = apiService.verifySubscription(

                authorization = "Bearer ${token.accessToken}",
                contentLanguage = LocaleManager.FACTORY.obtain().languageTag,
                subscription = subscription

            ).execute()

            // ResponseHandler decides from the response whether callback gets a success or an
            // error.
            ResponseHandler<Unit>().process(response, callback)

        } catch (e: IOException) {

            // An IOException thrown by execute(), such as a dropped connection or a socket
            // timeout, lands here.
            callback.onError(e)

        } catch (e: Exception) {

            // Any other exception, including one thrown by LocaleManager or ResponseHandler, is
            // also forwarded, so the caller still gets an outcome.
            callback.onError(e)
        }
    }

    private fun refillIfOnline(callback: ResultHandler<Unit>, token: AccessToken) {

        // Mirrors verifyIfOnline: when offline, it reports OfflineException without queuing any
        // work.
        if (connectivity.isNetworkAvailable(ctx)) {

            try {

                runAsync {

                    doRefill(token, callback)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    private fun doRefill(token: AccessToken, callback: ResultHandler<Unit>) {

        try {

            // Same empty-token guard as doVerify.
            if (TextUtils.isEmpty(token.accessToken)) {

                callback.onError(AccessTokenEmptyException())

                return
            }

            // Refill sends no body, so only the headers identify the user, the language and the
            // client.
            val response = apiService.refillFree(

                authorization = "Bearer ${token.accessToken}",
                contentLanguage = LocaleManager.FACTORY.obtain().languageTag

            ).execute()

            ResponseHandler<Unit>().process(response, callback)

        } catch (e: IOException) {

            callback.onError(e)

        } catch (e: Exception) {

            callback.onError(e)
        }
    }
}

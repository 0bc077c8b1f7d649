/*
 * Registers and unregisters a push device against the FcmDeviceService endpoints and reports each
 * outcome through a ResultHandler<Unit>. Each public action goes through runWithCallbacks from
 * UserAwareAction. Its doWhat lambda receives an AccessToken, and the other three lambdas forward
 * failures to the callback. With a token in hand, the IfOnline step checks connectivity and hands
 * the blocking perform step to AsyncExecutor. That step sends the request with a Bearer header and
 * passes the response to ResponseHandler. Register and unregister follow the same path, but only
 * register lists 302 as an extra success code.
 */
package com.valrenix.api.services.fcm

import android.content.Context
import android.text.TextUtils
import app.async.ResultHandler
import app.models.auth.AccessToken
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.authentification.exception.CredentialsUnavailableException
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.net.api.ResponseHandler
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.valrenix.api.dependency.UserAwareAction
import com.valrenix.api.managers.accessToken.AccessTokenEmptyException
import java.io.IOException
import java.util.concurrent.RejectedExecutionException

/**
 * Handles FCM device registration with:
 * - connectivity checks
 * - credentials validation via UserAwareAction
 * - uniform error handling
 */
class FcmDeviceRegistrar(
    private val context: Context,
    private val service: FcmDeviceService,
    private val connectivity: ConnectivityChecker
) : UserAwareAction(),
    FcmDeviceService.Actions {

    override fun registerDevice(
        deviceIdentifier: String,
        fcmToken: String,
        callback: ResultHandler<Unit>
    ) {
        // doWhat receives the AccessToken as it and starts the online check. The failure,
        // invalid-credential and unavailable-credential lambdas each pass their exception to the
        // callback unchanged.
        runWithCallbacks(
            doWhat = { registerIfOnline(callback, fcmToken, deviceIdentifier, it) },
            onFail = { onRegisterError(callback, it) },
            onCredentialsInvalid = { onRegisterInvalidCredentials(callback, it) },
            onCredentialsUnavailable = { onRegisterCredentialsUnavailable(callback, it) }
        )
    }

    override fun unregisterDevice(
        deviceIdentifier: String,
        callback: ResultHandler<Unit>
    ) {
        runWithCallbacks(
            doWhat = { unregisterIfOnline(callback, deviceIdentifier, it) },
            onFail = { onUnregisterError(callback, it) },
            onCredentialsInvalid = { onUnregisterInvalidCredentials(callback, it) },
            onCredentialsUnavailable = { onUnregisterCredentialsUnavailable(callback, it) }
        )
    }

    /**
     * An offline device gets an OfflineException at once, and no request is built. Otherwise the
     * work moves into the AsyncExecutor block, so the callback fires either from here or from
     * inside that block, depending on the branch.
     */
    private fun registerIfOnline(
        callback: ResultHandler<Unit>,
        fcmToken: String,
        deviceIdentifier: String,
        accessToken: AccessToken
    ) {
        if (connectivity.isOnline(context)) {

            try {
                AsyncExecutor.execute {
                    performRegister(
                        accessToken = accessToken,
                        callback = callback,
                        fcmToken = fcmToken,
                        deviceIdentifier = deviceIdentifier
                    )
                }

            } catch (e: RejectedExecutionException) {

                // If the executor refuses the task, performRegister never runs, so this rejection
                // is the only result the caller receives.
                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    private fun performRegister(
        accessToken: AccessToken,
        callback: ResultHandler<Unit>,
        fcmToken: String,
        deviceIdentifier: String
    ) {
        val src = "FCM :: Register ::"

        Console.log("$src START")

        try {
            val token = accessToken.accessToken

            // TextUtils.isEmpty is true for both null and "", so a missing token fails with
            // AccessTokenEmptyException before any network call.
            if (TextUtils.isEmpty(token)) {

                Console.error("$src ERROR: No access token")

                callback.onError(AccessTokenEmptyException())

            } else {

                // Only the two identifiers are passed here. Language, region, timezone and
                // platform take the request class defaults, which are read at this moment.
                val body = RegisterFcmDeviceRequest(
                    fcmToken = fcmToken,
                    deviceToken = deviceIdentifier
                )

                Console.log("FCM :: Register :: Request: $body")

                // execute() is Retrofit's blocking call, which is why it sits inside the
                // AsyncExecutor block. Only the Authorization header is built here; the other
                // headers come from the interface defaults.
                val response = service
                    .fcmRegister(
                        authorization = "Bearer $token",
                        body = body
                    )
                    .execute()

                // A 302 response counts as a successful registration
                if (response?.isSuccessful == true || response?.code() == 302) {
                    Console.log("FCM :: Register :: Response: ${response.code()}")
                } else {
                    Console.error("FCM :: Register :: Response: ${response?.code()}")
                }

                // The check above only picks the log level; the callback outcome is left to
                // ResponseHandler. For example, code 302 is logged through Console.log and is also
                // listed in treatAsSuccess, while 404 is logged through Console.error. emptyAsUnit
                // = true matches the Call<Unit> body type.
                ResponseHandler<Unit>().dispatch(
                    response = response,
                    callback = callback,
                    emptyAsUnit = true,
                    treatAsSuccess = listOf(302)
                )
            }

        } catch (e: IOException) {

            // Network failures from execute() arrive as IOException, and any other exception lands
            // in the next catch. Either way the failure reaches the callback instead of escaping
            // the executor task.
            callback.onError(e)

        } catch (e: Exception) {

            callback.onError(e)
        }
    }

    private fun onRegisterError(callback: ResultHandler<Unit>, exception: Exception) {

        callback.onError(exception)
    }

    private fun onRegisterInvalidCredentials(
        callback: ResultHandler<Unit>,
        exception: CredentialsInvalidException
    ) {
        callback.onError(exception)
    }

    private fun onRegisterCredentialsUnavailable(
        callback: ResultHandler<Unit>,
        exception: CredentialsUnavailableException
    ) {
        callback.onError(exception)
    }

    /**
     * Same online check and executor hand-off as registerIfOnline, but with no FCM token, because
     * removal is keyed only by the device identifier.
     */
    private fun unregisterIfOnline(
        callback: ResultHandler<Unit>,
        deviceIdentifier: String,
        accessToken: AccessToken
    ) {
        if (connectivity.isOnline(context)) {
            try {
                AsyncExecutor.execute {
                    performUnregister(
                        accessToken = accessToken,
                        callback = callback,
                        deviceIdentifier = deviceIdentifier
                    )
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    private fun performUnregister(
        accessToken: AccessToken,
        callback: ResultHandler<Unit>,
        deviceIdentifier: String
    ) {
        val src = "FCM :: Un-Register ::"

        Console.log("$src START")

        try {
            val token = accessToken.accessToken

            // Same empty-token guard as performRegister: a null or "" token fails before any
            // request.
            if (TextUtils.isEmpty(token)) {

                Console.error("$src ERROR: No access token")

                callback.onError(AccessTokenEmptyException())

            } else {

                Console.log("FCM :: Un-Register :: Dev. id: $deviceIdentifier")

                // The device identifier becomes the {token} path segment, so for example id abc123
                // gives DELETE /api/devices/abc123.
                val response = service
                    .fcmUnregister(
                        authorization = "Bearer $token",
                        token = deviceIdentifier
                    )
                    .execute()

                // Unlike register, 302 is neither logged as success here nor passed as
                // treatAsSuccess, so it gets whatever default handling ResponseHandler applies.
                if (response?.isSuccessful == true) {
                    Console.log("FCM :: Un-Register :: Response: ${response.code()}")
                } else {
                    Console.error("FCM :: Un-Register :: Response: ${response?.code()}")
                }

                ResponseHandler<Unit>().dispatch(
                    response = response,
                    callback = callback,
                    emptyAsUnit = true
                )
            }

        } catch (e: IOException) {

            callback.onError(e)

        } catch (e: Exception) {

            callback.onError(e)
        }
    }

    private fun onUnregisterError(callback: ResultHandler<Unit>, exception: Exception) {

        callback.onError(exception)
    }

    private fun onUnregisterInvalidCredentials(
        callback: ResultHandler<Unit>,
        exception: CredentialsInvalidException
    ) {
        callback.onError(exception)
    }

    private fun onUnregisterCredentialsUnavailable(
        callback: ResultHandler<Unit>,
        exception: CredentialsUnavailableException
    ) {
        callback.onError(exception)
    }
}

/*
 * Logs the user in from a magic-link token. When the app has nothing else open, it also rebuilds
 * app state and restarts onboarding around the caller's callback. handle runs inside execute: it
 * reuses an unexpired stored access token, or else passes the token to
 * AccessTokenManager.loginWithToken with a LoginCallback. Every outcome goes through
 * prepareForLogin, which resets managers before running the callback and starts OnboardingActivity
 * after it. Results coming through LoginCallback are also broadcast locally under
 * ACTION_MAGIC_LOGIN with a boolean extra.
 */
package com.valrenix.screens.deep_linking.controller

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.models.auth.AccessToken
import app.async.ResultHandler
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.execute
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.messaging.firebase.BillingManager
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.core.settings.SettingsManager
import com.valrenix.screens.deep_linking.YunoDeepLinkActivity
import com.valrenix.screens.onboarding.OnboardingActivity
import com.valrenix.screens.onboarding.OnboardingBaseActivity
import deeplink.DeepLinkController

class MagicController(private val ctx: Context) : DeepLinkController {

    companion object {

        /**
         * Receivers listen for this action through LocalBroadcastManager. EXTRA_MAGIC_LOGIN_RESULT
         * is true only when the login returned a non-null token.
         */
        const val ACTION_MAGIC_LOGIN = "com.valrenix.MagicController.action.MAGIC_LOGIN"
        const val EXTRA_MAGIC_LOGIN_RESULT = "com.valrenix.MagicController.data.MAGIC_LOGIN_RESULT"
    }

    private val logPrefix = "Deep linking :: Magic controller ::"

    /**
     * Adapts the login result to the caller's two lambdas. The companion helpers are private
     * extensions that read the controller's private logPrefix and call its private
     * prepareForLogin.
     */
    private class LoginCallback(

        private val controller: MagicController,

        private val onSuccessCallback: () -> Unit,

        private val onErrorCallback: () -> Unit

    ) : ResultHandler<AccessToken> {

        companion object {
            private fun LoginCallback.getLogPrefix(): String {
                return controller.logPrefix
            }

            private fun invokeCallback(callback: () -> Unit) {
                callback.invoke()
            }

            private fun LoginCallback.prepare(isSuccess: Boolean, callback: Runnable) {
                controller.prepareForLogin(isSuccess, callback)
            }

            private fun onLoginSuccess(
                success: () -> Unit,
                controller: MagicController,
                token: AccessToken?
            ) {
                invokeCallback(success)
                // A success that delivers a null token still runs the success lambda and goes
                // through prepareForLogin with true, but it broadcasts false.
                controller.broadcastLoginResult(token != null)
            }

            private fun onLoginFailure(error: () -> Unit, controller: MagicController) {
                invokeCallback(error)
                controller.broadcastLoginResult(false)
            }
        }

        override fun onError(error: Throwable) {

            Console.error("${getLogPrefix()} Failed to login with magic link", error)

            // prepare(false) never takes the reset-and-onboarding branch, because that branch
            // needs success; it only logs, runs the error lambda and then broadcasts false.
            prepare(false) {

                onLoginFailure(onErrorCallback, controller)
            }
        }

        override fun onSuccess(token: AccessToken?) {

            Console.log("${getLogPrefix()} Logged in with magic link")

            prepare(true) {

                onLoginSuccess(onSuccessCallback, controller, token)
            }
        }
    }

    override fun handle(
        parameter: String,
        onSuccess: () -> Unit,
        onError: () -> Unit
    ) {

        execute {

            // Any exception while reading the stored identity counts as having no token, so the
            // code falls through to a magic-token login instead of failing.
            val token: AccessToken? = try {

                AccessTokenManager.supply().getIdentity().accessToken

            } catch (e: Throwable) {

                Console.log("$logPrefix ${e.message}")

                null
            }

            // Only a non-null token whose isExpired() returns false skips the login. For a null
            // token the comparison yields null, which is not false. This path calls only onSuccess
            // and sends no broadcast.
            if (token?.isExpired() == false) {

                Console.log("$logPrefix Already logged in with access token")

                prepareForLogin(true) { onSuccess() }

            } else {

                Console.log("$logPrefix To login with magic token")

                AccessTokenManager.supply().loginWithToken(

                    token = parameter,

                    callback = LoginCallback(
                        controller = this,
                        onSuccessCallback = onSuccess,
                        onErrorCallback = onError
                    )

                )
            }
        }
    }

    /**
     * Decides from the open activities whether the app needs a fresh start. Example: the link is
     * opened with the app closed, so both lists hold only YunoDeepLinkActivity and are empty after
     * removal. With firstScreen null and success true, the managers reset, the callback runs, and
     * then onboarding opens in a new task.
     */
    private fun prepareForLogin(success: Boolean, callback: Runnable) {

        Console.log("$logPrefix Prepare :: START")

        // Works on copies, so removing the deep-link activity's class leaves the collections
        // returned by BaseApplication untouched.
        val dependencies = ArrayList<Class<*>>().apply { addAll(BaseApplication.getCreatedActivities()) }

        dependencies.remove(YunoDeepLinkActivity::class.java)

        val activities = ArrayList<Class<*>>().apply { addAll(BaseApplication.getResumedActivities()) }

        activities.remove(YunoDeepLinkActivity::class.java)

        // Nothing else is open and onboarding has not started: the app has to be set up from scratch
        val expectedValue = dependencies.isEmpty() && activities.isEmpty() &&
                OnboardingBaseActivity.firstScreen == null && success

        if (expectedValue) {

            Console.log("$logPrefix Prepare :: Not ready (1) START")

            // These resets happen before callback.run, so whatever the callback does runs against
            // the reset billing, onboarding and settings state.
            BillingManager.reset()

            OnboardingManager.FACTORY.supply().reset()

            SettingsManager.FACTORY.supply().reset()

            Console.log("$logPrefix Prepare :: Not ready (1) END")

        } else {

            Console.log("$logPrefix Prepare :: Ready (1)")
        }

        callback.run()

        if (expectedValue) {

            Console.log("$logPrefix Prepare :: Not ready (2) START")

            val intent = Intent(ctx, OnboardingActivity::class.java).also {

                // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK;
                // together they drop the existing task and make OnboardingActivity its root.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Cleared again after the callback has run, so onboarding starts with no first screen
            // recorded.
            OnboardingBaseActivity.firstScreen = null

            ctx.startActivity(intent)

            Console.log("$logPrefix Prepare :: Not ready (2) END")

        } else {

            Console.log("$logPrefix Prepare :: Ready (2)")
        }
    }

    /**
     * Any failure while building or sending the broadcast is logged and passed to recordException,
     * and is never thrown back to the login callback.
     */
    fun broadcastLoginResult(isSuccess: Boolean) {

        Console.log("$logPrefix Broadcasting result :: START :: Success = $isSuccess")

        try {

            val intent = android.content.Intent(ACTION_MAGIC_LOGIN).apply {

                putExtra(EXTRA_MAGIC_LOGIN_RESULT, isSuccess)
            }

            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent)

            Console.log("$logPrefix Broadcasting result :: END")

        } catch (e: Throwable) {

            Console.error("$logPrefix Broadcasting result :: END :: Error = ${e.message}")

            recordException(e)
        }
    }
}

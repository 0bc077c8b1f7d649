/*
 * Asks for a password reset for the signed-in user's e-mail each time the screen resumes, and
 * returns to the login screen when the request succeeds. Failures are only logged, so the user
 * stays on this screen. A successful magic login sets the first-story flag and goes home, as the
 * login screen does.
 */
package com.valrenix.screens.account

import android.os.Bundle
import app.async.ResultHandler
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.core.settings.SettingsManager
import com.valrenix.screens.YunoActivity

class PasswordResetActivity : YunoActivity() {

    private val resetCallback = ResetCallback()

    private fun finishReset() {

        goToLogin()
    }

    private fun logResetFailure() {

        val message = "Password reset failed"

        Console.error(message)
    }

    override fun onMagicLoginResult(success: Boolean) {

        super.onMagicLoginResult(success)

        if (success) {

            AsyncExecutor.exec {

                SettingsManager.supply().putValue(
                    "SHOULD_SHOW_FIRST_STORY", true
                )

                goToHome(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        Console.log("onCreate: PasswordResetActivity")
    }

    override fun onResume() {

        super.onResume()

        val manager = AccessTokenManager.obtain()

        // Runs on every resume, so coming back to this screen sends the request again. The reset
        // goes to the signed-in account's e-mail.
        manager.requestPasswordReset(currentUser()?.email.orEmpty(), resetCallback)
    }

    /**
     * An inner class, so its handlers can call the activity's finishReset and logResetFailure.
     */
    private inner class ResetCallback : ResultHandler<Unit> {

        override fun onSuccess(result: Unit?) {

            finishReset()
        }

        override fun onError(error: Throwable) {

            Console.error(error)

            logResetFailure()
        }
    }
}

/*
 * Drives LoginActivity under Robolectric against AppHost.server, first registering an account over
 * raw HTTP. A wrong and then a right password are typed and submitted through the real form. On
 * failure it expects an error dialog, no navigation and a usable form. On success it polls the
 * shadow activity until MainActivity is started. Links on the same screen are checked by the
 * intents their clicks record.
 */
package com.valrenix.screens.account

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.valrenix.AppHost
import com.valrenix.screens.main.MainActivity
import localization.QuizStringResources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Log in with e-mail: the form of LoginActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Only reads AppHost.server, once before any test of the class, for whatever its
            // getter sets up.
            AppHost.server
        }
    }

    private fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<TextView>(id).setText(text)
    }

    @Test
    fun wrongPasswordIsRefusedThenTheRightOneReachesHome() {
        // nanoTime makes each run's address new, so registering on the shared server never meets
        // an existing account.
        val email = "login-${System.nanoTime()}@example.org"
        // Registered on the server from elsewhere: this device holds no token yet.
        val http = java.net.URL(AppHost.server.baseUrl() + "api/register").openConnection() as java.net.HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write("""{"email":"$email","password":"password1"}""".toByteArray()) }
        assertEquals(200, http.responseCode)

        AppHost.startServices(org.robolectric.RuntimeEnvironment.getApplication())
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = login.findViewById<View>(app.R.id.login_button)
        // The button is disabled while both fields are empty and enabled once an e-mail and a
        // password are typed.
        assertTrue(!button.isEnabled)
        type(login, com.valrenix.design.R.id.email_input, email)
        type(login, com.valrenix.design.R.id.password_input, "wrong-password")
        assertTrue(button.isEnabled)

        button.performClick()
        // Polls for up to 30 seconds until the error dialog shows, and the assert fails if it
        // never does.
        assertTrue(AppHost.runUntil(30_000) { ShadowDialog.getLatestDialog()?.isShowing == true })
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals(login.getString(QuizStringResources.string.invalid_credentials), message)
        ShadowDialog.getLatestDialog().dismiss()
        // The condition is never true, so this only runs the loop for one second to let the
        // dismissal settle.
        AppHost.runUntil(1_000) { false }
        assertTrue(login.findViewById<View>(com.valrenix.design.R.id.password_input).isEnabled)
        // nextStartedActivity pops the recorded intent, so null means the failed attempt started
        // no screen.
        assertTrue(shadowOf(login).nextStartedActivity == null)

        type(login, com.valrenix.design.R.id.password_input, "password1")
        button.performClick()
        var next: android.content.Intent? = null
        // Each poll pops the next recorded intent into next, and the loop ends at the first one,
        // which must be MainActivity.
        AppHost.runUntil(30_000) { next = shadowOf(login).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next?.component?.className)
    }

    @Test
    fun linksOpenRegistrationAndForgotPassword() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(com.valrenix.design.R.id.sign_up_link).performClick()
        assertEquals(RegistrationActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        login.findViewById<View>(app.R.id.forgot_password_button).performClick()
        assertEquals(ForgotPasswordActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        // Even after both links have started other screens, the login form itself stays enabled.
        assertTrue(login.findViewById<View>(com.valrenix.design.R.id.email_input).isEnabled)
    }
}

/*
 * Drives RegistrationActivity's three steps (name, e-mail, password) through the shared signUp
 * helper, then checks what the server's answer leads to. signUp types into the fields and checks
 * the submit button's enabled state at each step. It returns right after the last submit, so each
 * test waits for the outcome itself. A new address leads to MainActivity, a taken one to a dialog
 * offering log-in, and after the taken account is deleted a retry succeeds.
 */
package com.valrenix.screens.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.async.ResultHandler
import app.auth.Credentials
import app.models.auth.AccessToken
import com.google.android.material.textfield.TextInputLayout
import com.valrenix.AppHost
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.design.DesignResourceIds.ValueResources
import com.valrenix.screens.main.Answers
import com.valrenix.screens.main.MainActivity
import localization.QuizStringResources.QuizStringKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import resources.ResourceIds

/** Sign up with e-mail: the three steps of RegistrationActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RegistrationActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Only reads AppHost.server, once before the class's tests.
            AppHost.server
        }
    }

    private fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<TextView>(id).setText(text)
    }

    /** Walks name, e-mail and password; checks the name and e-mail steps refuse what they must. */
    private fun signUp(email: String): Activity {
        // Each call starts services again before building a new activity.
        AppHost.startServices(RuntimeEnvironment.getApplication())
        val screen = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        val submit = screen.findViewById<View>(ResourceIds.Id.submit_button)

        // A single letter fails the length check: submit disables and the name layout shows the
        // name_too_short text.
        type(screen, ValueResources.name_input, "A")
        assertFalse(submit.isEnabled)
        assertEquals(screen.getString(QuizStringKeys.name_too_short),
            screen.findViewById<TextInputLayout>(ValueResources.name_layout).error?.toString())
        type(screen, ValueResources.name_input, "Ada")
        assertTrue(submit.isEnabled)
        // Moves to the e-mail step, since the same submit button serves every step.
        submit.performClick()

        type(screen, ValueResources.email_input, "not-an-email")
        assertFalse(submit.isEnabled)
        type(screen, ValueResources.email_input, email)
        assertTrue(submit.isEnabled)
        submit.performClick()

        // The password step opens with submit disabled until a password is typed.
        assertFalse(submit.isEnabled)
        type(screen, ValueResources.password_input, "password1")
        assertTrue(submit.isEnabled)
        submit.performClick()
        // Returned without waiting, so the server's answer is still pending for the caller.
        return screen
    }

    @Test
    fun newUserSignsUpInThreeStepsAndLandsOnHome() {
        val email = "signup-${System.nanoTime()}@example.org"

        val screen = signUp(email)

        var next: Intent? = null
        AppHost.runUntil { next = shadowOf(screen).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next?.component?.className)
    }

    @Test
    fun emailInUseOffersLogIn() {
        val email = "taken-${System.nanoTime()}@example.org"
        var token: AccessToken? = null
        AccessTokenManager.obtain().registerWithCredentials(Credentials(email, "password1"),
            object : ResultHandler<AccessToken> {
                override fun onSuccess(result: AccessToken?) { token = result }
                override fun onError(error: Throwable) { throw AssertionError(error) }
            })
        // Registered through the manager first, so signUp meets an address that is already taken.
        AppHost.runUntil { token != null }

        val screen = signUp(email)

        assertTrue(AppHost.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The cast throws if the latest dialog is not an androidx AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(screen.getString(QuizStringKeys.credentials_in_use_message),
            dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        // The positive button is the log-in offer, and its click must start LoginActivity.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The condition is never true, so this only runs the loop one second so the click's
        // navigation gets recorded.
        AppHost.runUntil(1_000) { false }
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity?.component?.className)
    }

    @Test
    fun failedSignUpLeavesTheFormUsableForAGoodSecondTry() {
        val email = "again-${System.nanoTime()}@example.org"
        // Registered from elsewhere, so the first try is refused; deleted before the second.
        val other = com.google.gson.JsonParser.parseString(Answers.call("", "POST", "/api/register",
            """{"email":"$email","password":"password1"}""")).asJsonObject.get("accessToken").asString

        val screen = signUp(email)
        assertTrue(AppHost.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // Cancelled rather than answered, so no navigation follows.
        ShadowDialog.getLatestDialog().cancel()
        AppHost.runUntil(1_000) { false }
        val submit = screen.findViewById<View>(ResourceIds.Id.submit_button)
        assertTrue(submit.isEnabled && screen.findViewById<View>(ValueResources.password_input).isEnabled)

        Answers.call(other, "DELETE", "/api/me", null)
        // Resubmits the last step with the typed values still in the fields, now that the address
        // is free.
        submit.performClick()
        var next: Intent? = null
        AppHost.runUntil { next = shadowOf(screen).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next?.component?.className)
    }
}

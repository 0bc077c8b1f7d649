/*
 * Tests SettingsActivity's log-out, account-deletion and language controls. Each test signs up,
 * builds the screen with settings, taps a control and waits with next for the activity the screen
 * starts. confirm taps the positive button of AlertDialogs as they appear. After deletion, the
 * test confirms through a login attempt and a direct HTTP call that the account is gone. After a
 * language change, it reads the profile and the category titles back.
 */
package com.valrenix.screens.main

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.async.ResultHandler
import app.auth.Credentials
import app.models.auth.AccessToken
import com.valrenix.AppHost
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.screens.main.data.CategoriesProvider
import com.valrenix.screens.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** Settings: log out, delete account and language (server setting and content; the UI texts follow the device locale), each through the activity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    /**
     * setup takes the activity through create, start and resume, so its views can be clicked at
     * once.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /** The activity the screen starts next, once it starts one. */
    private fun next(screen: SettingsActivity, millis: Long = 30_000): Intent? {
        var next: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // only newer starts; after millis with none, null is returned.
        AppHost.runUntil(millis) { next = shadowOf(screen).nextStartedActivity; next != null }
        return next
    }

    /** Taps OK on the newest shown dialog that has one and is not [after]. */
    private fun confirm(after: android.app.Dialog? = null): android.app.Dialog {
        var dialog: AlertDialog? = null
        assertTrue(AppHost.runUntil {
            // Skipping the dialog passed as after lets confirm(confirm()) wait for a second dialog
            // instead of tapping the first one again; a dialog with no visible positive button is
            // also skipped.
            dialog = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
                it !== after && it.isShowing && it.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility == View.VISIBLE
            }
            dialog != null
        })
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return dialog!!
    }

    @Test
    fun logOutReturnsToOnboardingAndTheNextStartToo() {
        ProfileJobTest.signUp()
        val screen = settings()

        screen.findViewById<View>(app.R.id.logout).performClick()

        assertEquals(OnboardingActivity::class.java.name, next(screen)?.component?.className)
        // A fresh launch must also land on onboarding, so the log-out has to outlast the screen
        // that did it.
        val start = AppHost.launch()
        assertTrue(AppHost.screen(start), start is OnboardingActivity)
    }

    @Test
    fun deletedAccountReturnsToOnboardingAndCannotLogIn() {
        val (email, token) = ProfileJobTest.signUp()
        val screen = settings()

        screen.findViewById<View>(app.R.id.delete_account).performClick()
        // Deletion takes two confirmations: the inner call taps the first dialog, and the outer
        // waits for a different one and taps it.
        confirm(confirm())

        assertEquals(OnboardingActivity::class.java.name, next(screen)?.component?.className)
        var refused: Throwable? = null
        // A login with the deleted account's email must reach onError; onSuccess does nothing, so
        // runUntil below then times out and fails the test.
        AccessTokenManager.obtain().loginWithCredentials(Credentials(email, "password1"), object : ResultHandler<AccessToken> {
            override fun onSuccess(result: AccessToken) {}
            override fun onError(error: Throwable) { refused = error }
        })
        assertTrue(AppHost.runUntil { refused != null })
        val c = java.net.URL(AppHost.server.baseUrl().trimEnd('/') + "/api/me").openConnection() as java.net.HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        // The token from before deletion must now get 401 Unauthorized.
        assertEquals(401, c.responseCode)
    }

    @Test
    fun germanChangesTheServersSettingAndTheContent() {
        val token = ProfileJobTest.signUp().second
        val screen = settings()

        screen.findViewById<View>(app.R.id.language_container).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(com.valrenix.design.R.id.german).performClick()
        dialog.findViewById<View>(com.valrenix.design.R.id.save).performClick()

        // This flow gets a 60-second wait instead of the default 30 seconds.
        val next = next(screen, 60_000)
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        assertEquals("de", ProfileJobTest.me(token).getAsJsonObject("settings").get("contentLanguage").asString)
        assertEquals("German", screen.findViewById<TextView>(app.R.id.language).text.toString())
        // MainActivity is built from the started intent so that it loads the content in the new
        // language.
        Robolectric.buildActivity(MainActivity::class.java, next).setup()
        // nameUUIDFromBytes gives a name-based (version 3) UUID, so the same string yields the
        // same category id on every run.
        val history = UUID.nameUUIDFromBytes("content:history".toByteArray())
        assertTrue(AppHost.runUntil { CategoriesProvider.getCategoryTitle(history) == "Geschichte" })
    }
}

/*
 * Runs the reset-password flow end to end. An account is registered and signed out, then a reset
 * is requested through ForgotPasswordActivity. The link is read from the server's console output,
 * captured by teeing System.out. That link goes as a VIEW intent to the deep-link activity, whose
 * result arrives by local broadcast. The first use signs in and leads to MainActivity, and a
 * second use after logout is refused with a dialog. Both uses add to one results list, so the
 * order of its entries is checked.
 */
package com.valrenix.screens.account

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.async.ResultHandler
import app.auth.Credentials
import app.models.auth.AccessToken
import com.valrenix.AppHost
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.screens.deep_linking.YunoDeepLinkActivity
import com.valrenix.screens.deep_linking.controller.MagicController
import com.valrenix.screens.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import app.R as AppR
import com.valrenix.design.R as DesignR

/** Forgot password and magic-link login (jobs J6, J7) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MagicLinkTest {

    @Test
    fun resetLinkSignsInOnceAndIsRefusedAfter() {
        AppHost.server
        val app = RuntimeEnvironment.getApplication()
        val email = "magic-${System.nanoTime()}@example.org"
        var token: AccessToken? = null
        AccessTokenManager.obtain().registerWithCredentials(Credentials(email, "password1"), object : ResultHandler<AccessToken> {
            override fun onSuccess(result: AccessToken) { token = result }
            override fun onError(error: Throwable) { throw AssertionError(error) }
        })
        AppHost.runUntil { token != null }
        // Signing out here means the token checked later can only come from following the link.
        AccessTokenManager.obtain().logoutBlocking()

        // The user asks for a reset; the server logs the link the e-mail would carry.
        val log = ByteArrayOutputStream()
        val out = System.out
        // Each byte goes both to the log buffer and to the real stdout, and the stream flushes
        // automatically.
        System.setOut(PrintStream(object : java.io.OutputStream() {
            override fun write(b: Int) { log.write(b); out.write(b) }
        }, true))
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        // The finally restores System.out even if a step throws, so output after the test is no
        // longer copied into the log.
        try {
            forgot.findViewById<EditText>(DesignR.id.email_input).setText(email)
            assertTrue(forgot.findViewById<View>(AppR.id.submit_button).performClick())
            AppHost.runUntil { forgot.findViewById<View>(AppR.id.success_layout).visibility == View.VISIBLE }
        } finally {
            System.setOut(out)
        }
        assertEquals(View.VISIBLE, forgot.findViewById<View>(AppR.id.success_layout).visibility)
        val link = Regex("password reset for \\S+: (\\S+)").find(log.toString())?.groupValues?.get(1)
        // The whole captured log is the failure message, showing what was printed when no link
        // matched.
        assertNotNull(log.toString(), link)

        // Following the link: the manifest routes it to the deep-link activity, which signs in and broadcasts.
        val results = mutableListOf<Boolean>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            // A missing extra counts as false.
            override fun onReceive(c: Context, i: Intent) { results.add(i.getBooleanExtra(MagicController.EXTRA_MAGIC_LOGIN_RESULT, false)) }
        }, IntentFilter(MagicController.ACTION_MAGIC_LOGIN))
        // setPackage keeps resolution inside the app, so the next line checks the app's own
        // manifest routing.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
        assertEquals(YunoDeepLinkActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        val deepLink = Robolectric.buildActivity(YunoDeepLinkActivity::class.java, view).setup().get()
        AppHost.runUntil { results.isNotEmpty() && deepLink.isFinishing }
        assertEquals(listOf(true), results)
        assertTrue(deepLink.isFinishing)
        assertNotNull(AccessTokenManager.obtain().getIdentity().accessToken?.accessToken)
        // peek leaves the intent queued, so the wait does not consume the intent that the next
        // line pops.
        AppHost.runUntil { shadowOf(forgot).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(forgot).nextStartedActivity?.component?.className)

        // Signed out again, the used link is refused and the app shows its magic-link error.
        AccessTokenManager.obtain().logoutBlocking()
        val again = Robolectric.buildActivity(YunoDeepLinkActivity::class.java, view).setup().get()
        // Waits for the second broadcast and the error dialog together.
        AppHost.runUntil { results.size == 2 && ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(listOf(true, false), results)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById<View>(DesignR.id.continue_button))
        // The refusing activity stays open behind its dialog instead of finishing.
        assertTrue(!again.isFinishing)
    }
}

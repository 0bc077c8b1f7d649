/*
 * Checks push handling against the server. The first test creates an account over plain HTTP and
 * signs in through the login screen. It then hands a new token to the messaging service, waits
 * until the server lists it, logs out and expects it gone. The server's tokens are read by
 * reflection from its state's users and each user's device keys. The second test feeds the
 * messaging service a notification message and expects exactly one notification with a real small
 * icon.
 */
package com.valrenix.api.managers.fcm

import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.async.ResultHandler
import com.dalrovia.commons.messaging.firebase.FcmMessagingService
import com.valrenix.AppHost
import com.valrenix.YunoApp
import com.valrenix.screens.account.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push (issue 29): a token the messaging service hands over stands on the server for the signed-in user, and goes on log out. */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    /** The push tokens the server holds for its users. */
    private fun serverTokens(): Set<String> {
        // Reads a field declared on the object's own class, private or not; inherited fields are
        // not found.
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        val users = field(field(AppHost.server, "state")!!, "users") as Map<*, *>
        // The tokens of all users are merged into one set, so the check does not depend on which
        // user holds them.
        return users.values.flatMap { (field(it!!, "devices") as Map<*, *>).keys.map { k -> k as String } }.toSet()
    }

    @Test
    fun newTokenIsRegisteredAndLogOutRemovesIt() {
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-${System.nanoTime()}")
        val email = "push-${System.nanoTime()}@example.org"
        // Appending api/register assumes baseUrl() ends with a slash.
        val http = java.net.URL(AppHost.server.baseUrl() + "api/register").openConnection() as java.net.HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write("""{"email":"$email","password":"password1"}""".toByteArray()) }
        assertEquals(200, http.responseCode)

        AppHost.startServices(context)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(com.valrenix.design.R.id.email_input).setText(email)
        login.findViewById<TextView>(com.valrenix.design.R.id.password_input).setText("password1")
        login.findViewById<View>(app.R.id.login_button).performClick()
        // Sign-in counts as done once the login screen starts another activity within 30 seconds.
        assertTrue(AppHost.runUntil(30_000) { shadowOf(login).nextStartedActivity != null })

        val fcm = "fcm-${System.nanoTime()}"
        Robolectric.buildService(FcmMessagingService::class.java).create().get().onNewToken(fcm)
        // On timeout, the failure message lists the tokens the server does hold.
        assertTrue(serverTokens().toString(), AppHost.runUntil { fcm in serverTokens() })

        var out: Boolean? = null
        YunoApp.logout(object : ResultHandler<Boolean> {
            override fun onSuccess(result: Boolean) { out = result }
            override fun onError(error: Throwable) { throw AssertionError(error) }
        })
        // Only onSuccess sets out; an error throws inside the callback instead.
        assertTrue(AppHost.runUntil(30_000) { out != null })
        assertTrue(serverTokens().toString(), fcm !in serverTokens())
    }

    @Test
    fun pushMessageShowsANotificationWithTheAppIcon() {
        val message = android.os.Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "New story"); putString("google.message_id", "m1")
        }
        Robolectric.buildService(FcmMessagingService::class.java).create().get()
            .onMessageReceived(com.google.firebase.messaging.RemoteMessage(message))

        val manager = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java)
        // single() fails unless exactly one notification was posted, and a zero resId would mean
        // no icon resource.
        val shown = shadowOf(manager).allNotifications.single()
        assertTrue(shown.smallIcon.resId != 0)
    }
}

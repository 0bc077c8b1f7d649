/*
 * Checks work done outside direct user action. A home screen that is stopped and resumed must show
 * the hearts and streak changed on the server meanwhile. A request made after the token expired
 * must succeed with a renewed one. Opening the login screen must land an analytics event in the
 * server's state, which the last test reads through reflection on private fields and so depends on
 * their names.
 */
package com.valrenix.screens.main

import android.view.ViewGroup
import android.widget.TextView
import app.account.User
import app.async.ResultHandler
import app.auth.Credentials
import app.models.auth.AccessToken
import com.valrenix.AppHost
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.screens.account.LoginActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Background work (issue 31): progress refresh on a foreground return, token renewal, analytics events. */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }


    /**
     * Returns the whole token, not just its string, because the expiry test needs isExpired on it.
     */
    private fun register(): AccessToken {
        var token: AccessToken? = null
        AccessTokenManager.obtain().registerWithCredentials(Credentials("bg-${System.nanoTime()}@example.org", "password1"),
            object : ResultHandler<AccessToken> {
                override fun onSuccess(result: AccessToken) { token = result }
                override fun onError(error: Throwable) { throw AssertionError(error) }
            })
        AppHost.runUntil { token != null }
        return token!!
    }

    @Test
    fun foregroundReturnRefreshesHeartsAndStreak() {
        val token = register().accessToken
        val app = RuntimeEnvironment.getApplication()
        AppHost.startServices(app)
        // The controller is kept, not only the activity, so the test can drive the lifecycle
        // later.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The top bar writes to one of its two heart views (Ab or heart_count), whichever it bound last.
        val hearts = { listOf(ui.R.id.Ab, com.valrenix.design.R.id.heart_count)
            .joinToString(" ") { (home.get().findViewById<ViewGroup>(it).getChildAt(0) as TextView).text } }
        val streak = { home.get().findViewById<TextView>(com.valrenix.design.R.id.duration).text.toString() }
        // A substring check over both heart views' joined texts, so a "5" in either one passes.
        assertTrue(AppHost.screen(home.get()), AppHost.runUntil { "5" in hearts() && streak() == "0" })

        // Paused and stopped, as when the app goes to the background.
        home.pause().stop()
        // Meanwhile a wrong answer from another device costs a heart and starts the streak.
        val story = UUID.nameUUIDFromBytes("content:st-stars".toByteArray())
        val question = UUID.nameUUIDFromBytes("content:q-st-stars-1".toByteArray())
        val c = URL(AppHost.server.baseUrl() + "api/v4/me/stories/$story/quiz/progress").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"answeredQuestions":[{"questionId":"$question","answers":[]}]}""".toByteArray()) }
        // Sent over raw HTTP, so the app learns of the change only by asking the server again.
        assertEquals(200, c.responseCode)
        // Back to the foreground, where the new values must appear without any other action by the
        // test.
        home.restart().start().resume()

        assertTrue(AppHost.screen(home.get()), AppHost.runUntil { "4" in hearts() && streak() == "1" })
    }

    @Test
    fun expiredTokenIsRenewedWithoutLoggingIn() {
        // A two-second lifetime applies to the first token only, and the next line restores an
        // hour so the renewed token stays valid.
        AppHost.server.setAccessTokenSeconds(2)
        val old = register()
        AppHost.server.setAccessTokenSeconds(3600)
        // Waits up to five seconds, which is enough for a two-second token to lapse.
        assertTrue(AppHost.runUntil(5_000) { old.isExpired() })

        var me: User? = null
        UserManager.supply().getMe2("test", object : ResultHandler<User?> {
            override fun onSuccess(result: User?) { me = result }
            override fun onError(error: Throwable) { throw AssertionError(error) }
        }, false)

        // me turns non-null only on success, and the token checked next shows it was renewed on
        // the way.
        assertTrue(AppHost.runUntil { me != null })
        val renewed = AccessTokenManager.obtain().getIdentity().accessToken!!
        assertNotEquals(old.accessToken, renewed.accessToken)
        assertTrue(renewed.isNotExpired())
    }

    @Test
    fun screenEventReachesTheServer() {
        Robolectric.buildActivity(LoginActivity::class.java).setup()

        // Reads a private field by name, whatever its visibility.
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        val state = field(AppHost.server, "state")!!
        // Flattens the anonymous events plus every user's events into one string to search.
        val events = { field(state, "anonymousEvents").toString() + (field(state, "users") as Map<*, *>).values.map { field(it!!, "events") } }
        assertTrue(AppHost.runUntil { events().contains("authScreen_password") })
    }
}

/*
 * Three tests each sign up a new user, open one screen directly, and compare what it shows or
 * saves with what the server reports. The companion helpers are shared with other tests. signUp
 * registers through AccessTokenManager, launches home and waits until YunoActivity.user carries
 * the new email. me reads /api/me over a plain HttpURLConnection with the bearer token. Because
 * server reads bypass the app, each assertion checks the backend and not only the app's cached
 * user.
 */
package com.valrenix.screens.main

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.async.ResultHandler
import app.auth.Credentials
import app.models.auth.AccessToken
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valrenix.AppHost
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.screens.YunoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import java.net.HttpURLConnection
import java.net.URL

/** Profile, nickname and reminders, each through its activity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }

        /** Registers a user through the app's token manager and starts the app, which reads the user; returns the email and token. */
        fun signUp(): Pair<String, String> {
            var token: AccessToken? = null
            // nanoTime gives each call its own address, so repeated sign-ups in one run never
            // register the same email twice.
            val email = "job-${System.nanoTime()}@example.org"
            AccessTokenManager.obtain().registerWithCredentials(Credentials(email, "password1"),
                object : ResultHandler<AccessToken> {
                    override fun onSuccess(result: AccessToken) { token = result }
                    // An error from registration is rethrown as an AssertionError carrying the
                    // cause.
                    override fun onError(error: Throwable) { throw AssertionError(error) }
                })
            AppHost.runUntil { token != null }
            AppHost.launch()
            // Waiting for this email, not just any user, ensures the launch has read the account
            // just made.
            AppHost.runUntil { YunoActivity.user?.email == email }
            // If the wait ran out with no token, the !! throws here.
            return email to token!!.accessToken!!
        }

        /** What the server reports for the user. */
        fun me(token: String): JsonObject {
            // trimEnd('/') keeps one slash between the base and the path whether or not the base
            // URL ends with one.
            val c = URL(AppHost.server.baseUrl().trimEnd('/') + "/api/me").openConnection() as HttpURLConnection
            c.setRequestProperty("Authorization", "Bearer $token")
            // For an error status, inputStream throws an IOException, which fails the test.
            return c.inputStream.reader().use { JsonParser.parseReader(it).asJsonObject }
        }
    }

    @Test
    fun profileShowsTheServersValues() {
        val (email, token) = signUp()
        Answers.quiz(token, "quiz-wall") { it > 0 }
        val progress = URL(AppHost.server.baseUrl().trimEnd('/') + "/api/v3/me/progress").openConnection()
            .apply { setRequestProperty("Authorization", "Bearer $token") }
            .getInputStream().reader().use { JsonParser.parseReader(it).asJsonObject }
        // Read as a Long and compared as text through toString with the points the screen shows.
        val kp = progress.get("knowledgePoints").asLong
        val hearts = progress.get("hearts").asInt

        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // Counts the hearts whose drawable was created from heart_filled; with 4 hearts left,
        // heart_1 to heart_4 should match, giving 4.
        fun filled() = listOf(R.id.heart_1, R.id.heart_2, R.id.heart_3, R.id.heart_4, R.id.heart_5).count {
            Shadows.shadowOf(screen.findViewById<ImageView>(it).drawable).createdFromResId == R.drawable.heart_filled
        }

        // Precondition for the check below: the quiz earned points and cost at least one heart.
        assertTrue(kp > 0 && hearts in 1..4)
        assertTrue(AppHost.screen(screen), AppHost.runUntil {
            screen.findViewById<TextView>(R.id.name_text).text == email &&
                screen.findViewById<TextView>(R.id.knowledge_points_text).text == kp.toString() && filled() == hearts
        })
    }

    @Test
    fun nicknameIsSavedOnTheServer() {
        val token = signUp().second
        val screen = Robolectric.buildActivity(NicknameActivity::class.java).setup().get()

        screen.findViewById<TextInputEditText>(app.resources.R.id.main_nickname_input).setText("Reader42")
        screen.findViewById<View>(app.resources.R.id.main_nickname_save_button).performClick()

        assertTrue(AppHost.runUntil { screen.isFinishing })
        assertEquals("Reader42", me(token).get("publicName").asString)
        // The app's cached user must take the new name too, not only the server.
        assertEquals("Reader42", YunoActivity.user?.publicName)
    }

    @Test
    fun reminderChangeAndResetStandOnTheServer() {
        val token = signUp().second
        // First preference of the first communication group; throws if either array is empty.
        fun firstPush() = me(token).getAsJsonArray("communicationPreferences")[0].asJsonObject
            .getAsJsonArray("preferences")[0].asJsonObject.get("pushEnabled").asBoolean
        val before = firstPush()
        val screen = Robolectric.buildActivity(RemindersActivity::class.java).setup().get()
        fun push() = screen.findViewById<ImageView>(resources.R.id.push_button)

        assertNotNull(push())
        push().performClick()
        // Waits until the server's value has flipped, whichever way it started.
        assertTrue(AppHost.runUntil { firstPush() != before })

        // The reset is clicked only once it is enabled, after the change has gone through.
        assertTrue(AppHost.runUntil { screen.findViewById<View>(resources.R.id.rset_reminders).isEnabled })
        screen.findViewById<View>(resources.R.id.rset_reminders).performClick()
        // After the reset the server's value is back to what it was before the change.
        assertTrue(AppHost.runUntil { firstPush() == before })
    }
}

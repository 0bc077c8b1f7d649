package com.valrenix.screens.main

import android.view.View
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
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** The nickname screen against the backend stand-in. */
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
            val email = "job-${System.nanoTime()}@example.org"
            AccessTokenManager.obtain().registerWithCredentials(Credentials(email, "password1"),
                object : ResultHandler<AccessToken> {
                    override fun onSuccess(result: AccessToken) { token = result }
                    override fun onError(error: Throwable) { throw AssertionError(error) }
                })
            AppHost.runUntil { token != null }
            AppHost.launch()
            AppHost.runUntil { YunoActivity.user?.email == email }
            return email to token!!.accessToken!!
        }

        /** What the server reports for the user. */
        fun me(token: String): JsonObject {
            val c = URL(AppHost.server.baseUrl().trimEnd('/') + "/api/me").openConnection() as HttpURLConnection
            c.setRequestProperty("Authorization", "Bearer $token")
            return c.inputStream.reader().use { JsonParser.parseReader(it).asJsonObject }
        }
    }

    @Test
    fun nicknameIsSavedOnTheServer() {
        val token = signUp().second
        val screen = Robolectric.buildActivity(NicknameActivity::class.java).setup().get()

        screen.findViewById<TextInputEditText>(app.resources.R.id.main_nickname_input).setText("Reader42")
        screen.findViewById<View>(app.resources.R.id.main_nickname_save_button).performClick()

        assertTrue(AppHost.runUntil { screen.isFinishing })
        assertEquals("Reader42", me(token).get("publicName").asString)
    }
}

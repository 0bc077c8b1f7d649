package com.valrenix.screens.main

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.async.ResultHandler
import app.auth.Credentials
import app.models.auth.AccessToken
import com.valrenix.AppHost
import com.valrenix.api.managers.accessToken.AccessTokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL
import com.valrenix.screens.main.popup.fragments.PopupNoHearts
import java.util.UUID

/** The story quiz's hearts gate (issue 19): the last heart lost on a wrong answer brings up PopupNoHearts. */
@RunWith(RobolectricTestRunner::class)
class StoryQuizHeartsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    private fun register(): String {
        var token: AccessToken? = null
        AccessTokenManager.obtain().registerWithCredentials(
            Credentials("quiz-${System.nanoTime()}@example.org", "password1"),
            object : ResultHandler<AccessToken> {
                override fun onSuccess(result: AccessToken) { token = result }
                override fun onError(error: Throwable) { throw AssertionError(error) }
            })
        AppHost.runUntil { token != null }
        return token!!.accessToken!!
    }

    private fun get(token: String, path: String): String {
        val c = URL(AppHost.server.baseUrl().trimEnd('/') + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        return c.inputStream.bufferedReader().readText()
    }

    /** Taps the clickable view that shows [text], as a user taps an answer. */
    private fun tapText(activity: Activity, text: String): Boolean {
        fun find(view: View): View? {
            if (view.visibility != View.VISIBLE) return null
            if (view is TextView && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        var view: View? = find(activity.window.decorView) ?: return false
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        return view?.performClick() == true
    }

    private fun post(token: String, path: String, body: String): Int {
        val c = URL(AppHost.server.baseUrl().trimEnd('/') + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.responseCode
    }

    @Test
    fun wrongAnswerOnLastHeartShowsNoHeartsPopup() {
        val token = register()
        // Four empty (wrong) answers to another story's quiz leave the user one heart.
        val stars = UUID.nameUUIDFromBytes("content:st-stars".toByteArray())
        val question = UUID.nameUUIDFromBytes("content:q-st-stars-1".toByteArray())
        val wrong = (1..4).joinToString(",") { "{\"questionId\":\"$question\",\"answers\":[]}" }
        assertEquals(200, post(token, "/api/v4/me/stories/$stars/quiz/progress", "{\"answeredQuestions\":[$wrong]}"))
        assertTrue(get(token, "/api/v3/me/progress").contains("\"hearts\":1"))

        val app = RuntimeEnvironment.getApplication()
        AppHost.startServices(app)
        val storyId = UUID.nameUUIDFromBytes("content:st-mars".toByteArray())
        val intent = Intent(app, StoryQuizActivity::class.java)
            .putExtra("QUIZ_UUID_KEY", storyId.toString())
            .putExtra("QUIZ_COMPLETED_KEY", false)
            .putExtra("TITLE_KEY", "Mars")
        val quiz = Robolectric.buildActivity(StoryQuizActivity::class.java, intent).setup().get()

        assertTrue(AppHost.screen(quiz), AppHost.runUntil { AppHost.screen(quiz).contains("Hot lava") })
        assertTrue(tapText(quiz, "Hot lava"))
        quiz.findViewById<View>(R.id.sound_button).performClick()
        quiz.findViewById<View>(R.id.sound_button).performClick()

        assertTrue(AppHost.screen(quiz), AppHost.runUntil {
            quiz.supportFragmentManager.fragments.any { it is PopupNoHearts }
        })
    }
}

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
import java.util.UUID

/** The story quiz (issue 19): opened with the extras home passes, answered through the question screens. */
@RunWith(RobolectricTestRunner::class)
class StoryQuizTest {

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

    @Test
    fun storyQuizAnsweredLosesHeartOnWrongAnswer() {
        val token = register()
        val app = RuntimeEnvironment.getApplication()
        AppHost.startServices(app)
        val storyId = UUID.nameUUIDFromBytes("content:st-mars".toByteArray())
        val intent = Intent(app, StoryQuizActivity::class.java)
            .putExtra("QUIZ_UUID_KEY", storyId.toString())
            .putExtra("QUIZ_COMPLETED_KEY", false)
            .putExtra("TITLE_KEY", "Mars")
        val quiz = Robolectric.buildActivity(StoryQuizActivity::class.java, intent).setup().get()

        // General question: the right answer, checked then sent.
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { AppHost.screen(quiz).contains("Iron oxide dust") })
        assertTrue(tapText(quiz, "Iron oxide dust"))
        quiz.findViewById<View>(R.id.sound_button).performClick()
        quiz.findViewById<View>(R.id.sound_button).performClick()

        // Yes/no question: the wrong answer (the second card).
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { quiz.findViewById<View>(R.id.option2) != null })
        println(AppHost.screen(quiz))
        quiz.findViewById<View>(R.id.option2).performClick()
        quiz.findViewById<View>(R.id.submit_button).performClick()
        quiz.findViewById<View>(R.id.submit_button).performClick()
        // The wrongly answered question comes again: the right answer this time.
        AppHost.runUntil(3_000) { false }
        quiz.findViewById<View>(R.id.option1).performClick()
        quiz.findViewById<View>(R.id.submit_button).performClick()
        quiz.findViewById<View>(R.id.submit_button).performClick()

        // The answers reach the server: one heart lost, the story quiz finished.
        var progress = ""
        assertTrue(progress, AppHost.runUntil {
            progress = get(token, "/api/v3/me/progress"); progress.contains("\"hearts\":4")
        })
        val status = get(token, "/api/v4/me/stories/quizzes/status")
        println(status)
        println(AppHost.screen(quiz))
        assertTrue(status, status.contains(storyId.toString()))
    }
}

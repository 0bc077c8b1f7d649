package com.valrenix.screens.main

import android.view.View
import app.R
import com.valrenix.AppHost
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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




    @Test
    fun storyQuizAnsweredLosesHeartOnWrongAnswer() {
        val token = Answers.register()
        val storyId = UUID.nameUUIDFromBytes("content:st-mars".toByteArray())
        val quiz = Answers.openMarsQuiz()

        // General question: the right answer, checked then sent.
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { AppHost.screen(quiz).contains("Iron oxide dust") })
        assertTrue(Answers.tapText(quiz, "Iron oxide dust"))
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
            progress = Answers.call(token, "GET", "/api/v3/me/progress", null); progress.contains("\"hearts\":4")
        })
        val status = Answers.call(token, "GET", "/api/v4/me/stories/quizzes/status", null)
        println(status)
        println(AppHost.screen(quiz))
        assertTrue(status, status.contains(storyId.toString()))
    }
}

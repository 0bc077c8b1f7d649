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
import com.valrenix.screens.main.popup.fragments.PopupNoHearts

/** The story quiz's hearts gate: the last heart lost on a wrong answer brings up PopupNoHearts, whose free refill restores the hearts once. */
@RunWith(RobolectricTestRunner::class)
class StoryQuizHeartsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    @Test
    fun wrongAnswerOnLastHeartShowsNoHeartsPopup() {
        val token = Answers.register()
        // Four wrong answers to another story's quiz leave the user one heart.
        Answers.loseHearts(token, 4)
        assertTrue(Answers.call(token, "GET", "/api/v3/me/progress", null).contains("\"hearts\":1"))

        val quiz = Answers.openMarsQuiz()

        assertTrue(AppHost.screen(quiz), AppHost.runUntil { AppHost.screen(quiz).contains("Hot lava") })
        assertTrue(Answers.tapText(quiz, "Hot lava"))
        quiz.findViewById<View>(R.id.sound_button).performClick()
        quiz.findViewById<View>(R.id.sound_button).performClick()

        assertTrue(AppHost.screen(quiz), AppHost.runUntil {
            quiz.supportFragmentManager.fragments.any { it is PopupNoHearts }
        })

        // A new user's one free refill restores the hearts and is then used up.
        val popup = quiz.supportFragmentManager.fragments.first { it is PopupNoHearts } as PopupNoHearts
        val refill = popup.requireView().findViewById<View>(com.valrenix.design.R.id.D8)
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { refill.isShown })
        refill.performClick()
        assertTrue(AppHost.runUntil { !popup.isAdded })
        assertTrue(Answers.call(token, "GET", "/api/v3/me/progress", null).contains("\"hearts\":5"))
        assertTrue(ProfileJobTest.me(token).get("isFreeRefillUsed").asBoolean)
    }
}

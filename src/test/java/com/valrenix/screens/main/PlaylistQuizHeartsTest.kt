package com.valrenix.screens.main

import android.content.Intent
import android.view.View
import app.R
import com.valrenix.AppHost
import com.valrenix.screens.main.PlaylistQuizTest.Companion.finishStories
import com.valrenix.screens.main.PlaylistQuizTest.Companion.id
import com.valrenix.screens.main.PlaylistQuizTest.Companion.tapQuizRow
import com.valrenix.screens.main.popup.fragments.PopupNoHearts
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The playlist quiz's hearts: with no hearts left the refill popup comes at its feed row instead of the quiz; a wrong pair costs one heart. */
@RunWith(RobolectricTestRunner::class)
class PlaylistQuizHeartsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    @Test
    fun withoutHeartsTheQuizRowOffersARefillInsteadOfTheQuiz() {
        val token = Answers.register()
        finishStories(token, "st-wall", "st-giza")
        Answers.loseHearts(token, 5)
        assertTrue(Answers.call(token, "GET", "/api/v3/me/progress", null).contains("\"hearts\":0"))

        val home = tapQuizRow(id("quiz-wall")) as MainActivity
        assertTrue(AppHost.screen(home), AppHost.runUntil { home.supportFragmentManager.fragments.any { it is PopupNoHearts } })
        val started = generateSequence { shadowOf(home).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(started.toString(), PlaylistQuizActivity::class.java.name in started)
    }

    @Test
    fun aWrongPairCostsOneHeartAndTheRightPairsNone() {
        val token = Answers.register()
        finishStories(token, "st-wall", "st-giza")
        val home = tapQuizRow(id("quiz-wall"))
        var opened: Intent? = null
        assertTrue(AppHost.screen(home), AppHost.runUntil { opened = shadowOf(home).nextStartedActivity; opened != null })
        val quiz = Robolectric.buildActivity(PlaylistQuizActivity::class.java, opened).setup().get()

        // A wrong pair is sent at once; each right pair is sent on its own once the user continues.
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { "Great Wall" in AppHost.screen(quiz) })
        assertTrue(Answers.tapText(quiz, "Great Wall") && Answers.tapText(quiz, "Egypt"))
        AppHost.runUntil(1_500) { false }
        for ((left, right) in listOf("Great Wall" to "China", "Pyramids of Giza" to "Egypt", "Colosseum" to "Italy")) {
            assertTrue(AppHost.screen(quiz), Answers.tapText(quiz, left) && Answers.tapText(quiz, right))
            AppHost.runUntil(300) { false }
        }
        quiz.findViewById<View>(R.id.D4).performClick()

        // Closed at the next question, the quiz sends its answers: the server has taken one heart.
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { "Put these in order" in AppHost.screen(quiz) })
        quiz.findViewById<View>(R.id.close_button).performClick()
        assertTrue(AppHost.runUntil { "\"hearts\":4" in Answers.call(token, "GET", "/api/v3/me/progress", null) })
    }
}

package com.valrenix.screens.main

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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The playlist quiz's hearts gate at its feed row: with no hearts left the refill popup comes instead of the quiz. */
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
}

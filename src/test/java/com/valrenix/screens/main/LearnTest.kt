/*
 * Answers the wall quiz through Answers.quiz with a predicate that is false only for 0, then
 * starts the app's services. It checks the learn screen's per-period counts and that its start
 * button opens LearnQuizActivity on the question that is due. The counts are read once the 7-day
 * count shows 3, and the test builds the quiz activity itself from the intent the learn screen
 * started.
 */
package com.valrenix.screens.main

import android.widget.TextView
import app.R
import com.valrenix.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The learn tab: answered questions come back for review, counted per period. */
@RunWith(RobolectricTestRunner::class)
class LearnTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    @Test
    fun answeredQuestionsShowPerPeriodAndTheReviewAsksThem() {
        // The pairs question answered wrongly is due now; the three right ones come back in 7 days.
        Answers.quiz(Answers.register(), "quiz-wall") { it > 0 }
        AppHost.startServices(RuntimeEnvironment.getApplication())

        val learn = Robolectric.buildActivity(LearnActivity::class.java).setup().get()
        val days7 = learn.findViewById<TextView>(R.id.period_7_count)
        // The wait's result is ignored; the asserts below report which count differs.
        AppHost.runUntil { days7.text == "3" }

        println(AppHost.screen(learn))
        assertEquals("3", days7.text)
        assertEquals("0", learn.findViewById<TextView>(R.id.period_14_count).text)
        // One question is due, the one answered wrongly; the three right ones fall in the 7-day
        // count instead.
        assertEquals("Questions to review: 1", learn.findViewById<TextView>(R.id.learn_count_text).text.toString())

        learn.findViewById<android.view.View>(R.id.learn_start_button).performClick()
        // Takes the started intent; if none was started, the component check below fails on null.
        val started = shadowOf(learn).nextStartedActivity
        assertEquals(LearnQuizActivity::class.java.name, started.component?.className)
        val quiz = Robolectric.buildActivity(LearnQuizActivity::class.java, started).setup().get()
        // "Match each wonder" is the wording of the pairs question, the one due now.
        AppHost.runUntil { AppHost.screen(quiz).contains("Match each wonder") }

        println(AppHost.screen(quiz))
        assertTrue(AppHost.screen(quiz), AppHost.screen(quiz).contains("Match each wonder"))
    }
}

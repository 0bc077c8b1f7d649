/*
 * Plays the daily challenge through the UI. The challenges tab loads today's and tomorrow's rows,
 * and a locked row opens nothing. Today's row opens the overlay, which starts
 * ChallengeQuizActivity, and the quiz is then built from the recorded intent and answered. Server
 * reads through get supply the titles, right answers and knowledge points the screens are compared
 * with. A second test drains all hearts first and expects the no-hearts popup, whose card opens
 * the subscription screen.
 */
package com.valrenix.screens.main

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.valrenix.AppHost
import com.valrenix.screens.main.popup.fragments.PopupChallengeQuizDone
import com.valrenix.screens.main.popup.fragments.PopupChallengeQuizOverlayDialog
import com.valrenix.screens.main.popup.fragments.PopupNoHearts
import com.valrenix.screens.main.subscription.SubscriptionActivityV1
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The daily challenge: the tab, its overlay, the quiz up to its done popup, and the hearts gate, whose popup leads to the paywall. */
@RunWith(RobolectricTestRunner::class)
class ChallengeJobTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    /**
     * Parses the body of a GET made with call, which throws on any status other than 200.
     */
    private fun get(token: String, path: String) = JsonParser.parseString(Answers.call(token, "GET", path, null))

    @Test
    fun todaysChallengeRunsToItsDonePopupAndTomorrowsStaysLocked() {
        // The second element of ProfileJobTest.signUp() is used as the bearer token.
        val token = ProfileJobTest.signUp().second
        // The second of today's challenges asks a general and a yes/no question.
        val challenge = get(token, "/api/v5/me/challenges/today").asJsonArray[1].asJsonObject
        val tab = Robolectric.buildActivity(ChallengesActivity::class.java).setup().get()
        val title = challenge.get("title").asString
        // Allows up to 30 seconds for the tab to load and show the title.
        assertTrue(AppHost.screen(tab), AppHost.runUntil(30_000) { title in AppHost.screen(tab) })

        // Tomorrow's last row (below the screen here): a tap opens nothing.
        val list = tab.findViewById<RecyclerView>(app.R.id.N3)
        val adapter = list.adapter!!
        // Six rows are expected, making index 5 the last.
        assertTrue(AppHost.runUntil { adapter.itemCount == 6 })
        // Loaded, the list shows without the progress indicator over it.
        assertTrue(AppHost.runUntil { tab.findViewById<View>(app.R.id.wm).visibility == View.GONE })
        // The row is created and bound by hand, so it exists without scrolling the list.
        val row = adapter.createViewHolder(list, adapter.getItemViewType(5)).also { adapter.bindViewHolder(it, 5) }
        // Row 5 must show the second of tomorrow's challenges.
        val tomorrow = get(token, "/api/v5/me/challenges/tomorrow").asJsonArray[1].asJsonObject.get("title").asString
        assertEquals(tomorrow, row.itemView.findViewById<TextView>(com.valrenix.design.R.id.challenge_title).text.toString())
        row.itemView.performClick()
        // Waits the full three seconds and expects no overlay to appear in that time.
        assertFalse(AppHost.runUntil(3_000) { tab.supportFragmentManager.fragments.any { it is PopupChallengeQuizOverlayDialog } })

        assertTrue(Answers.tapText(tab, title))
        assertTrue(AppHost.runUntil { tab.supportFragmentManager.fragments.any { it is PopupChallengeQuizOverlayDialog } })
        val overlay = tab.supportFragmentManager.fragments.first { it is PopupChallengeQuizOverlayDialog }
        overlay.requireView().findViewById<View>(com.valrenix.design.R.id.challengesLayout).performClick()
        var started: android.content.Intent? = null
        assertTrue(AppHost.runUntil { started = shadowOf(tab).nextStartedActivity; started != null })
        assertEquals(ChallengeQuizActivity::class.java.name, started!!.component!!.className)
        // Reads from the server on each call, so the two calls bracket the quiz.
        fun points() = get(token, "/api/v3/me/progress").asJsonObject.get("knowledgePoints").asLong
        val before = points()
        // Built from the recorded intent, so the quiz gets the extras the overlay put on it.
        val quiz = Robolectric.buildActivity(ChallengeQuizActivity::class.java, started).setup().get()

        // General question: the right answer, checked then sent.
        val first = get(token, "/api/v5/challenges/${challenge.get("id").asString}").asJsonObject.getAsJsonArray("questions")[0]
        // Text of the first answer flagged correct; first throws if no answer is.
        val right = first.asJsonObject.getAsJsonObject("payload").getAsJsonArray("answers").map { it.asJsonObject }
            .first { it.get("isCorrect").asBoolean }.get("text").asString
        assertTrue(AppHost.screen(quiz), AppHost.runUntil(30_000) { right in AppHost.screen(quiz) })
        // It has no image, so no image area is shown.
        assertEquals(View.GONE, quiz.findViewById<View>(app.R.id.image_container).visibility)
        assertTrue(Answers.tapText(quiz, right))
        quiz.findViewById<View>(app.R.id.sound_button).performClick()
        quiz.findViewById<View>(app.R.id.sound_button).performClick()
        // Yes/no question: "Yes", the first card, is right.
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { quiz.findViewById<View>(app.R.id.option1) != null })
        quiz.findViewById<View>(app.R.id.option1).performClick()
        quiz.findViewById<View>(app.R.id.submit_button).performClick()
        quiz.findViewById<View>(app.R.id.submit_button).performClick()

        assertTrue(AppHost.screen(quiz), AppHost.runUntil { quiz.supportFragmentManager.fragments.any { it is PopupChallengeQuizDone } })
        assertTrue(get(token, "/api/v5/me/challenges/today").asJsonArray[1].asJsonObject.get("finished").asBoolean)
        // The popup shows as earned the points the server credited for the challenge.
        val earned = quiz.supportFragmentManager.fragments.first { it is PopupChallengeQuizDone }.requireView()
            .findViewById<TextView>(com.valrenix.design.R.id.earned_points).text.toString()
        // The popup's number must equal the server's gain, so 120 points before and 150 after
        // means "30".
        assertEquals((points() - before).toString(), earned)
    }

    @Test
    fun userWithoutHeartsGetsTheNoHeartsPopup() {
        val token = Answers.register()
        // Five wrong answers, which must leave zero hearts as the next line checks.
        Answers.loseHearts(token, 5)
        // A plain text match, so it relies on the field being written without spaces.
        assertTrue(Answers.call(token, "GET", "/api/v3/me/progress", null).contains("\"hearts\":0"))

        // Taps the first of today's challenges, not the one played above.
        val tab = Answers.tapTodaysChallenge(token)
        assertTrue(AppHost.runUntil { tab.supportFragmentManager.fragments.any { it is PopupNoHearts } })
        // With no hearts, the popup appears in place of the overlay.
        assertFalse(tab.supportFragmentManager.fragments.any { it is PopupChallengeQuizOverlayDialog })

        // The popup's subscribe card opens the paywall.
        tab.supportFragmentManager.fragments.first { it is PopupNoHearts }.requireView().findViewById<View>(com.valrenix.design.R.id.nc).performClick()
        // The card's click must start SubscriptionActivityV1, read from the recorded intent.
        assertEquals(SubscriptionActivityV1::class.java.name, shadowOf(tab).nextStartedActivity?.component?.className)
    }
}

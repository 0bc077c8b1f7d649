/*
 * Drives ReferralCodeActivity with a referral code and checks the outcome the app and the server
 * report. Each test signs up users through ProfileJobTest first, enters a code with apply, then
 * polls with AppHost.runUntil, because the result arrives after the click returns. The owner of a
 * code signs up first, and the next signUp is the user who enters it. A known code shows the
 * EnjoyUnlimitedHearts fragment and makes the user premium, even with no hearts left, while an
 * unknown code finishes the screen.
 */
package com.valrenix.screens.main

import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.valrenix.AppHost
import com.valrenix.api.managers.user.UserManager
import com.valrenix.screens.main.popup.fragments.PopupChallengeQuizOverlayDialog
import com.valrenix.screens.main.popup.fragments.PopupNoHearts
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Referral code through its activity: another user's code succeeds, an unknown one is refused. */
@RunWith(RobolectricTestRunner::class)
class ReferralJobTest {

    companion object {
        /**
         * Reads AppHost.server once before the class's tests; the value is discarded, so only the
         * effect of evaluating the property matters.
         */
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    /**
     * Builds and resumes the screen, types the code and taps the main button, then returns at once
     * without waiting, so callers must poll for the result.
     */
    private fun apply(code: String): ReferralCodeActivity {
        val screen = Robolectric.buildActivity(ReferralCodeActivity::class.java).setup().get()
        screen.findViewById<TextInputEditText>(app.resources.R.id.ReferralCodeInputField).setText(code)
        screen.findViewById<View>(app.resources.R.id.ReferralCodeMainButton).performClick()
        return screen
    }

    @Test
    fun anotherUsersCodeShowsTheUnlimitedHeartsPopup() {
        // The code belongs to the first user; the signUp after it switches to a second user, so
        // the code entered is someone else's.
        val code = ProfileJobTest.me(ProfileJobTest.signUp().second).get("referralCode").asString
        ProfileJobTest.signUp()

        val screen = apply(code)

        // Waits for the fragment's view and not just the fragment, because requireView below would
        // throw if the view is not created yet.
        assertTrue(AppHost.runUntil { screen.supportFragmentManager.findFragmentByTag("EnjoyUnlimitedHearts")?.view != null })
        val texts = ArrayList<View>()
        screen.supportFragmentManager.findFragmentByTag("EnjoyUnlimitedHearts")!!.requireView()
            .findViewsWithText(texts, "unlimited hearts", View.FIND_VIEWS_WITH_TEXT)
        assertTrue(texts.isNotEmpty())
        // A known code leaves the screen open, unlike the unknown code in the last test.
        assertTrue(!screen.isFinishing)
        var premium = false
        // getUser runs off the main thread and sets a flag that runUntil polls, so the main looper
        // keeps running while the user is read.
        Thread { premium = UserManager.supply().getUser("test", false)?.isPremium() == true }.start()
        assertTrue(AppHost.runUntil { premium })
    }

    @Test
    fun aChallengeStartsWithoutHeartsAfterAFriendsCode() {
        val code = ProfileJobTest.me(ProfileJobTest.signUp().second).get("referralCode").asString
        val token = ProfileJobTest.signUp().second
        // All five hearts are lost before the code is redeemed, so the challenge below would
        // otherwise meet PopupNoHearts.
        Answers.loseHearts(token, 5)
        val screen = apply(code)
        assertTrue(AppHost.runUntil { screen.supportFragmentManager.findFragmentByTag("EnjoyUnlimitedHearts") != null })

        val tab = Answers.tapTodaysChallenge(token)

        assertTrue(AppHost.runUntil { tab.supportFragmentManager.fragments.any { it is PopupChallengeQuizOverlayDialog } })
        assertTrue(tab.supportFragmentManager.fragments.none { it is PopupNoHearts })
    }

    @Test
    fun unknownCodeClosesTheScreen() {
        ProfileJobTest.signUp()

        val screen = apply("NOSUCHCODE")

        // An unknown code is refused by finishing the activity; no popup is checked.
        assertTrue(AppHost.runUntil { screen.isFinishing })
    }
}

/*
 * Checks that the referral code the server reports at /api/me reaches the share text. The code is
 * read first through ProfileJobTest.me, and home is launched until YunoActivity.user is set. Then
 * settings, the invite screen and the chooser are each followed through the intent the previous
 * screen started.
 */
package com.valrenix.screens.main

import android.content.Intent
import android.view.View
import com.valrenix.AppHost
import com.valrenix.screens.YunoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Invite a friend: from settings, after home has read the user, the share button sends the user's own referral code through the chooser. */
@RunWith(RobolectricTestRunner::class)
class InviteJobTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Runs the AppHost.server getter once before the class's tests.
            AppHost.server
        }
    }

    @Test
    fun settingsInviteSharesTheUsersOwnCode() {
        val code = ProfileJobTest.me(Answers.register()).get("referralCode").asString
        val home = AppHost.launch()
        assertTrue(AppHost.screen(home), AppHost.runUntil { YunoActivity.user != null })
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        settings.findViewById<View>(app.R.id.invite_friend).performClick()
        val invite = Robolectric.buildActivity(InviteFriendActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        invite.findViewById<View>(app.resources.R.id.share_button).performClick()

        val chooser = shadowOf(invite).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the send intent in EXTRA_INTENT; the !! fails the test if it is
        // missing, as does a missing EXTRA_TEXT below.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
    }
}

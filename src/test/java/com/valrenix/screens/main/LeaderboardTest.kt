/*
 * Three tests cover the leaderboard screen's unlocked and locked states, and a fourth covers the
 * home popup for a finished week, each with a newly registered user. The first three clear
 * YunoActivity.user before launching, so their waits cannot pass on a user left by an earlier
 * test. They then build LeaderboardActivity directly and read the visibility of the list and the
 * locked notice. The fourth moves the server's league week back by reflection on its private
 * state, so a week has ended without any waiting.
 */
package com.valrenix.screens.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.resources8.ResourceIds
import com.valrenix.AppHost
import com.valrenix.api.managers.progress.ProgressRefreshManager
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.popup.fragments.PopupLeaderboardStay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.Server

/** The leaderboard tab: shown once the server unlocks it (50 knowledge points), with the players ranked; before that, the locked notice with the server's text; a finished week's result shows on home. */
@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    @Test
    fun anUnlockedUserSeesTheLeagueTable() {
        // 3 right answers and a right bonus answer: 50 knowledge points.
        Answers.quiz(Answers.register(), "quiz-wall") { true }
        // Cleared so that unlockedFeatures below can only come from the user this launch reads.
        YunoActivity.user = null
        AppHost.launch()
        AppHost.runUntil { YunoActivity.user?.unlockedFeatures?.isNotEmpty() == true }

        val tab = Robolectric.buildActivity(LeaderboardActivity::class.java).setup().get()
        val list = tab.findViewById<RecyclerView>(ResourceIds.Id.leaderboard_list)
        // The adapter may still be null at first, which counts as zero rows.
        AppHost.runUntil { (list.adapter?.itemCount ?: 0) > 0 && list.visibility == View.VISIBLE }

        assertEquals(View.GONE, tab.findViewById<View>(ResourceIds.Id.leaderboard_locked).visibility)
        // Matches "50" anywhere in the screen text, which is where the 50 points of the quiz above
        // appear.
        assertTrue(AppHost.screen(tab), AppHost.screen(tab).contains("50"))
    }

    @Test
    fun aUserPastTheUnlockPointsSeesTheTableAfterTheRefresh() {
        val token = Answers.register()
        YunoActivity.user = null
        AppHost.launch()
        // Waits on supportedFeatures, which this user already has while still locked, so launch is
        // known to have read the user before the quiz is answered.
        AppHost.runUntil { YunoActivity.user?.supportedFeatures?.isNotEmpty() == true }

        // The quiz is answered only after the user was read, so the unlock checked below can come
        // only from the refresh, not from launch.
        Answers.quiz(token, "quiz-wall") { true }
        // As the quiz screen does once its answers are sent.
        ProgressRefreshManager.supply().refreshProgress("quiz_submitted")

        // Reads through currentUser() rather than the field, so the check sees the user as the
        // refresh left it.
        assertTrue(AppHost.runUntil { YunoActivity.currentUser()?.unlockedFeatures?.isNotEmpty() == true })
        val tab = Robolectric.buildActivity(LeaderboardActivity::class.java).setup().get()
        AppHost.runUntil { tab.findViewById<RecyclerView>(ResourceIds.Id.leaderboard_list).visibility == View.VISIBLE }
        assertEquals(View.GONE, tab.findViewById<View>(ResourceIds.Id.leaderboard_locked).visibility)
    }

    @Test
    fun aLockedUserSeesWhyInsteadOfTheTable() {
        // Nothing is answered, so this user has no points and stays under the unlock.
        Answers.register()
        YunoActivity.user = null
        AppHost.launch()
        AppHost.runUntil { YunoActivity.user?.supportedFeatures?.isNotEmpty() == true }

        val tab = Robolectric.buildActivity(LeaderboardActivity::class.java).setup().get()
        AppHost.runUntil { AppHost.screen(tab).contains("Standings start again every Monday.") }

        assertEquals(View.VISIBLE, tab.findViewById<View>(ResourceIds.Id.leaderboard_locked).visibility)
        assertTrue(AppHost.screen(tab), AppHost.screen(tab).contains("Standings start again every Monday."))
    }

    @Test
    fun aFinishedWeekShowsItsResultOnHome() {
        Answers.register()
        // The stand-in's league week goes one back, as when a week has ended since the last read.
        val state = Server::class.java.getDeclaredField("state").apply { isAccessible = true }.get(AppHost.server)
        val week = state.javaClass.getDeclaredField("leagueWeek").apply { isAccessible = true }
        week.setLong(state, week.getLong(state) - 1)

        // The cast throws ClassCastException if launch ends on another screen.
        val home = AppHost.launch() as MainActivity

        assertTrue(AppHost.screen(home), AppHost.runUntil { home.supportFragmentManager.fragments.any { it is PopupLeaderboardStay } })
    }
}

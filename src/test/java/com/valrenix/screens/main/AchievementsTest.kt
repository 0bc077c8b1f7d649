package com.valrenix.screens.main

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.LinearProgressIndicator
import app.R
import app.missions.MonthlyMissions
import app.missions.adapter.DailyMissionsAdapter
import com.valrenix.AppHost
import com.valrenix.screens.main.popup.fragments.MissionReminderPopup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The achievements tab: the daily missions, the monthly mission and the badges the server reports; home reminds of the monthly mission. */
@RunWith(RobolectricTestRunner::class)
class AchievementsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    @Test
    fun theTabShowsTheMissionsAndBadgesOfTheServer() {
        // 8 right answers and 100 knowledge points: two daily missions done, none listened.
        val token = Answers.register()
        Answers.quiz(token, "quiz-wall") { true }
        Answers.quiz(token, "quiz-sky") { true }
        AppHost.startServices(RuntimeEnvironment.getApplication())

        val tab = Robolectric.buildActivity(AchievementsActivity::class.java).setup().get()
        AppHost.runUntil { AppHost.screen(tab).let { it.contains("Listen to 2 stories") && it.contains("8 answers") && it.contains("Story marathon") } }

        val screen = AppHost.screen(tab)
        assertTrue(screen, screen.contains("Story marathon | Listen to 20 stories this month | Goal: 20 | 0/20"))
        assertTrue(screen, screen.contains("Listen to 2 stories | 0/2"))
        assertTrue(screen, screen.contains("Quiz master | Correct answers | 8 answers"))
        val list = tab.findViewById<RecyclerView>(R.id.daily_missions_recycler)
        val daily = list.adapter as DailyMissionsAdapter
        assertEquals(listOf("0/2", "5/5", "50/50"), daily.items.map { "${it.completedItems}/${it.requiredItems}" })
        // Every mission row is laid out, not only the ones that fit the space left on screen.
        assertEquals(3, list.childCount)

        // A monthly goal above 100 fills the bar by its share.
        tab.showMission(MonthlyMissions(goal = 300, progress = 150, month = 1, year = 2027))
        AppHost.runUntil(300) { false }
        val bar = tab.findViewById<LinearProgressIndicator>(R.id.monthly_mission_progress)
        assertEquals(150 to 300, bar.progress to bar.max)
    }

    @Test
    fun homeRemindsOfTheMonthlyMissionInProgress() {
        Answers.register()

        val home = AppHost.launch() as MainActivity

        assertTrue(AppHost.screen(home), AppHost.runUntil { home.supportFragmentManager.fragments.any { it is MissionReminderPopup } })
        // The reminder names the mission's month, this month on the stand-in.
        val month = java.time.LocalDate.now().month.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH)
        val popup = home.supportFragmentManager.fragments.first { it is MissionReminderPopup }
        val message = popup.requireView().findViewById<TextView>(com.valrenix.design.ResourceIds.Id.title_text).text.toString()
        assertTrue(message, message.endsWith(" in $month."))
    }
}

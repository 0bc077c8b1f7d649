package com.valrenix.screens.onboarding

import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import app.R
import app.onboarding.OnboardingScreen
import com.google.gson.JsonParser
import com.valrenix.AppHost
import com.valrenix.screens.account.RegistrationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The onboarding questionnaire of a first run, through its activity, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OnboardingJobTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }

        /** The default order of the remote configuration (res/xml/remote_config_defaults.xml). */
        val order = listOf(
            OnboardingScreen.V2HowDidYouHearAboutYunoScreen, OnboardingScreen.V2RateGeneralKnowledgeScreen,
            OnboardingScreen.FavouriteCategory, OnboardingScreen.V2HowOldAreYouScreen,
            OnboardingScreen.V2ImproveGeneralKnowledgeGrouped, OnboardingScreen.V2TopicInterestedIn,
            OnboardingScreen.V2ReminderScreen, OnboardingScreen.NotificationScreenA, OnboardingScreen.V2OnboardingStory,
            OnboardingScreen.V2OnboardingQuiz, OnboardingScreen.V2AuthScreen, OnboardingScreen.V2SubscriptionScreens
        )

        /** The pages that ask a question with options. */
        val questions = listOf(order[0], order[1], order[3], order[4], order[5])
    }

    @Before
    fun firstRun() {
        OnboardingBaseActivity.currentScreen = null
        OnboardingBaseActivity.screens.clear()
    }

    /** Robolectric allows notifications by default; a first run on Android 13+ has not been granted them yet. */
    private fun allowNotifications(allowed: Boolean) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).setNotificationsEnabled(allowed)
    }

    private fun start(): OnboardingActivity {
        val screen = AppHost.launch() as OnboardingActivity
        assertTrue(AppHost.runUntil { OnboardingBaseActivity.currentScreen != null })
        return screen
    }

    private fun next(screen: OnboardingActivity) = screen.findViewById<View>(R.id.b5)

    private fun option(screen: OnboardingActivity) = screen.findViewById<ViewGroup>(R.id.options_container).getChildAt(0)

    /** Answers the page on show with its first choice, as a user would, and goes on; returns the page. */
    private fun answer(screen: OnboardingActivity): OnboardingScreen {
        val page = OnboardingBaseActivity.currentScreen!!
        AppHost.runUntil(1000) { false }
        when (page) {
            OnboardingScreen.FavouriteCategory -> {
                screen.findViewById<ViewGroup>(R.id.categories_list).getChildAt(0).performClick()
                screen.findViewById<View>(R.id.categories_next).performClick()
            }
            OnboardingScreen.V2ReminderScreen -> screen.findViewById<View>(R.id.btnDeny).performClick()
            else -> {
                if (page in questions) option(screen).performClick()
                next(screen).performClick()
            }
        }
        assertTrue("$page", AppHost.runUntil { OnboardingBaseActivity.currentScreen != page })
        return page
    }

    /** Answers every page up to the auth step; returns the pages answered. */
    private fun walkToAuth(screen: OnboardingActivity): List<OnboardingScreen> {
        val answered = mutableListOf<OnboardingScreen>()
        while (OnboardingBaseActivity.currentScreen != OnboardingScreen.V2AuthScreen && answered.size < order.size) {
            answered += answer(screen)
        }
        return answered
    }

    @Test
    fun firstRunAnswersEveryPageUpToTheAuthStep() {
        allowNotifications(false)
        val screen = start()
        val answered = walkToAuth(screen)
        shadowOf(screen).clearNextStartedActivities()
        next(screen).performClick()

        assertEquals(order.subList(0, order.indexOf(OnboardingScreen.V2AuthScreen)), answered)
        assertTrue(AppHost.runUntil { shadowOf(screen).nextStartedActivity?.component?.className == RegistrationActivity::class.java.name })
        fun sent() = JsonParser.parseString(AppHost.server.anonymousOnboarding()).asJsonObject
        assertTrue(sent().toString(), AppHost.runUntil { sent().size() == questions.size })
        val answers = sent()
        assertEquals(AcquisitionSource.values()[0].title, answers.get("refferalTypes").asString)
        assertEquals(OnboardingRating.values()[0].id, answers.get("knowledgeRate").asString)
        assertEquals(AgeRange.values()[0].id, answers.get("ageGroup").asString)
        assertEquals(OnboardingPurpose.values()[0].id, answers.get("knowledgeImproveReason").asString)
        assertEquals(OnboardingTopic.values()[0].id, answers.getAsJsonArray("favoriteCategoryIds")[0].asString)
    }

    @Test
    fun theNotificationPageDropsOutOnceNotificationsAreAllowed() {
        allowNotifications(true)
        val answered = walkToAuth(start())

        assertEquals(order.subList(0, order.indexOf(OnboardingScreen.V2AuthScreen)) - OnboardingScreen.NotificationScreenA, answered)
    }

    @Test
    fun aQuestionPageDoesNotGoOnWithoutAChoice() {
        val screen = start()
        AppHost.runUntil(1000) { false }

        assertFalse(next(screen).isEnabled)
        next(screen).performClick()
        option(screen).performClick()
        assertTrue(next(screen).isEnabled)
        option(screen).performClick()
        assertFalse(next(screen).isEnabled)
        next(screen).performClick()
        AppHost.runUntil(500) { false }
        assertEquals(order[0], OnboardingBaseActivity.currentScreen)

        option(screen).performClick()
        next(screen).performClick()
        assertTrue(AppHost.runUntil { OnboardingBaseActivity.currentScreen == order[1] })
        assertFalse(next(screen).isEnabled)
    }
}

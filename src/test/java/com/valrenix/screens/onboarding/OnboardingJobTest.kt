package com.valrenix.screens.onboarding

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import app.R
import app.onboarding.OnboardingScreen
import com.google.gson.JsonParser
import com.valrenix.AppHost
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.screens.account.RegistrationActivity
import com.valrenix.screens.main.Answers
import com.valrenix.screens.main.MainActivity
import com.valrenix.screens.main.subscription.SubscriptionActivityV1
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

        /** The pages that cannot go on without a choice. */
        val choices = questions + OnboardingScreen.FavouriteCategory + OnboardingScreen.NotificationScreenA

        /** A question page: its header, count of the six question pages, choices and continue. */
        private fun question(title: String, count: Int, options: Array<out OnboardingOption>) =
            "$title | $count / 6 | ${options.joinToString(" | ") { it.title!! }} | Continue"

        /** What each page up to the auth step shows as it opens: its own texts and a labelled continue, nothing else. */
        val pages by lazy {
            listOf(
                question("How did you hear about us?", 1, AcquisitionSource.values()),
                question("How good is your general knowledge?", 2, OnboardingRating.values()),
                "History | Science | Continue",
                question("How old are you?", 3, AgeRange.values()),
                question("Why do you want to learn?", 4, OnboardingPurpose.values()),
                question("Which topics interest you?", 5, OnboardingTopic.values()),
                "When should we remind you to learn? | 6 / 6 | Continue | Stay on track | Allow notifications so we can remind you of your daily story. | Allow | Not now",
                "Turn on notifications? | Yes, remind me | Not now | Continue",
                "The Great Wall | A wall across a continent | Listen to a story",
                "After each story a short quiz checks what you remember. | Let's go",
                "Continue"
            )
        }
    }

    /** The texts of the pages answered, as each opened. */
    private val shown = mutableListOf<String>()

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

    /** The page's continue; the category page has its own under its list. */
    private fun next(screen: OnboardingActivity) = screen.findViewById<View>(
        if (OnboardingBaseActivity.currentScreen == OnboardingScreen.FavouriteCategory) R.id.categories_next else R.id.b5)

    private fun option(screen: OnboardingActivity, i: Int = 0) = screen.findViewById<ViewGroup>(R.id.options_container).getChildAt(i)

    /** Answers the page on show as a user would (the first choice; three topics, then one taken off; the system's notification dialog) and goes on; returns the page. */
    private fun answer(screen: OnboardingActivity): OnboardingScreen {
        val page = OnboardingBaseActivity.currentScreen!!
        AppHost.runUntil(1000) { false }
        shown += AppHost.screen(screen).substringAfter(": ")
        assertEquals("$page", page !in choices || page == order[0], next(screen).isEnabled)
        when (page) {
            OnboardingScreen.FavouriteCategory -> screen.findViewById<ViewGroup>(R.id.categories_list).getChildAt(0).performClick()
            OnboardingScreen.NotificationScreenA -> {
                // The page asks the system as it opens; the user answers its dialog: Don't allow.
                val request = shadowOf(screen).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            OnboardingScreen.V2TopicInterestedIn -> listOf(0, 1, 2, 2).forEach { option(screen, it).performClick() }
            order[0] -> {} // its first choice is picked as it opens
            else -> if (page in questions) option(screen).performClick()
        }
        val go = when (page) {
            OnboardingScreen.V2ReminderScreen -> screen.findViewById<View>(R.id.btnDeny)
            OnboardingScreen.NotificationScreenA -> null
            else -> next(screen)
        }
        go?.let { assertTrue("$page", it.isEnabled); it.performClick() }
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
    fun firstRunAnswersEveryPageUpToTheAuthStepThenSignsUpAndSeesThePaywallBeforeHome() {
        allowNotifications(false)
        val screen = start()
        val answered = walkToAuth(screen)
        shown += AppHost.screen(screen).substringAfter(": ")
        shadowOf(screen).clearNextStartedActivities()
        next(screen).performClick()
        fun started() = AppHost.runUntil { shadowOf(screen).peekNextStartedActivity() != null }
            .let { shadowOf(screen).nextStartedActivity?.component?.className }

        assertEquals(order.subList(0, order.indexOf(OnboardingScreen.V2AuthScreen)), answered)
        assertEquals(pages, shown)
        assertEquals(RegistrationActivity::class.java.name, started())
        fun sent() = JsonParser.parseString(AppHost.server.anonymousOnboarding()).asJsonObject
        assertTrue(sent().toString(), AppHost.runUntil { sent().size() == questions.size })
        val answers = sent()
        assertEquals(AcquisitionSource.values()[0].title, answers.get("refferalTypes").asString)
        assertEquals(OnboardingRating.values()[0].id, answers.get("knowledgeRate").asString)
        assertEquals(AgeRange.values()[0].id, answers.get("ageGroup").asString)
        assertEquals(OnboardingPurpose.values()[0].id, answers.get("knowledgeImproveReason").asString)
        assertEquals(OnboardingTopic.values().take(2).map { it.id }, answers.getAsJsonArray("favoriteCategoryIds").map { it.asString })

        // Signed up, the user is back on the onboarding (its intent is single-top): the paywall intro opens; back from it, home.
        Answers.register()
        fun back() = OnboardingActivity::class.java.getDeclaredMethod("onPostResume").apply { isAccessible = true }.invoke(screen)
        back()
        assertEquals(SubscriptionActivityV1::class.java.name, started())
        back()
        assertEquals(MainActivity::class.java.name, started())
        AccessTokenManager.obtain().logoutBlocking()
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

        // The first page has its first choice picked as it opens; taken off, continue is off.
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

/*
 * Builds a bare subclass of OverviewActivity under Robolectric and checks its navigation helpers
 * by reading the intents that the shadow activity records. Each test creates a fresh activity and
 * calls one helper or the back dispatcher. It then inspects the next started intent and whether
 * the activity is finishing.
 */
package com.valrenix.screens

import android.app.Application
import com.valrenix.screens.account.LoginActivity
import com.valrenix.screens.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavigationTest {

    /**
     * Screen adds nothing, so each test exercises only what it inherits from OverviewActivity.
     */
    class Screen : OverviewActivity()

    @Test
    fun loginHelperStartsTheLoginScreen() {

        val screen = Robolectric.buildActivity(Screen::class.java).create().get()

        screen.goToLogin()

        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

    @Test
    fun homeHelperStartsHomeAsTheOnlyScreen() {

        val screen = Robolectric.buildActivity(Screen::class.java).create().get()

        screen.goToHome(true)

        val intent = shadowOf(screen).nextStartedActivity

        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // Infix and binds tighter than !=, so the flags are masked first and only then compared
        // with zero.
        assertTrue(intent.flags and android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backClosesTheScreen() {

        val screen = Robolectric.buildActivity(Screen::class.java).create().get()

        screen.onBackPressedDispatcher.onBackPressed()

        assertTrue(screen.isFinishing)
    }
}

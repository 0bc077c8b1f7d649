package com.valrenix.screens.story

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.R
import com.valrenix.AppHost
import com.valrenix.screens.debug.DeviceDebugActivity
import com.valrenix.screens.main.Answers
import com.valrenix.screens.main.ProfileJobTest
import com.valrenix.screens.main.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screens a quiz question opens (its image, its copyright notice), and the debug screen's flag in settings. */
@RunWith(RobolectricTestRunner::class)
class QuizScreensTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            AppHost.server
        }
    }

    /**
     * The tap must start an activity; if none starts, the null intent fails the test here.
     */
    private fun open(from: Activity, view: Int): Activity {
        from.findViewById<View>(view).performClick()
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()
    }

    @Test
    fun questionOpensItsImageAndCopyrightNotice() {
        ProfileJobTest.signUp()
        val quiz = Answers.openMarsQuiz()
        assertTrue(AppHost.screen(quiz), AppHost.runUntil { "What makes Mars look red?" in AppHost.screen(quiz) })

        val image = open(quiz, R.id.picture_view)
        // The image screen must stay open after setup, unlike the debug screen below.
        assertTrue(image is ImageActivity && !image.isFinishing)
        val notice = open(quiz, R.id.copyright_button)
        assertTrue(notice is CopyrightActivity)
        assertEquals(notice.getString(strings.R.string.copyright_notice), notice.findViewById<TextView>(R.id.copyright_message).text.toString())
    }

    @Test
    fun productionBuildHidesTheDebugScreen() {
        ProfileJobTest.signUp()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.debug_info).visibility)

        // Building the debug activity directly still ends with it finishing, so hiding the
        // settings entry is not the only barrier.
        assertTrue(Robolectric.buildActivity(DeviceDebugActivity::class.java).setup().get().isFinishing)
    }
}

/*
 * Builds a DailyStreak from a Gson LinkedTreeMap, the map type Gson produces for untyped JSON
 * objects, and expects it to equal one built from plain values. A flag stored as a string instead
 * of a Boolean must make construction throw ClassCastException.
 */
package com.valrenix.api.models.content

import android.app.Application
import com.google.gson.internal.LinkedTreeMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DailyStreakTest {

    @Test
    fun streakDayIsReadFromTheServersTreeMap() {
        val map = LinkedTreeMap<String, Any>().apply {
            put("date", "2026-12-16"); put("dayOfWeek", "WED"); put("hasStreak", true); put("jokerUsed", false)
        }
        val streak = DailyStreak(map)
        assertEquals(DailyStreak("2026-12-16", "WED", hasStreak = true, jokerUsed = false), streak)
    }

    @Test(expected = ClassCastException::class)
    fun nonBooleanFlagIsRefused() {
        DailyStreak(LinkedTreeMap<String, Any>().apply { put("date", "2026-12-16"); put("hasStreak", "yes") })
    }
}

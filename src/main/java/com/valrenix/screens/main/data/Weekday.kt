/*
 * Lists the seven weekdays, each paired with the localized string key under which its name is
 * found in QuizStringResources. parseDay turns a day name into its constant.
 */
package com.valrenix.screens.main.data

import resources.QuizStringResources
import java.util.Locale

enum class Weekday(private val resourceKey: Int) {

    MONDAY(QuizStringResources.QuizStringKeys.monday),
    TUESDAY(QuizStringResources.QuizStringKeys.tuesday),
    WEDNESDAY(QuizStringResources.QuizStringKeys.wednesday),
    THURSDAY(QuizStringResources.QuizStringKeys.thursday),
    FRIDAY(QuizStringResources.QuizStringKeys.friday),
    SATURDAY(QuizStringResources.QuizStringKeys.saturday),
    SUNDAY(QuizStringResources.QuizStringKeys.sunday);

    fun getResourceKey() = resourceKey

    companion object {

        /**
         * Locale.ROOT keeps matching independent of the device locale, so "Monday" and "MONDAY"
         * both match, while abbreviations or padded text throw.
         */
        fun parseDay(day: String) = when (day.lowercase(Locale.ROOT)) {
            "monday" -> MONDAY
            "tuesday" -> TUESDAY
            "wednesday" -> WEDNESDAY
            "thursday" -> THURSDAY
            "friday" -> FRIDAY
            "saturday" -> SATURDAY
            "sunday" -> SUNDAY
            else -> throw IllegalArgumentException("Invalid day of week")
        }
    }
}

/*
 * Maps calendar months, numbered 1 to 12, to their localized name string resources, with a lookup
 * by month number.
 */
package missions

import resources.QuizStringResources

enum class Month(val monthIndex: Int, val resourceString: Int) {
    JANUARY(1, QuizStringResources.string.january),
    FEBRUARY(2, QuizStringResources.string.february),
    MARCH(3, QuizStringResources.string.march),
    APRIL(4, QuizStringResources.string.april),
    MAY(5, QuizStringResources.string.may),
    JUNE(6, QuizStringResources.string.june),
    JULY(7, QuizStringResources.string.july),
    AUGUST(8, QuizStringResources.string.august),
    SEPTEMBER(9, QuizStringResources.string.september),
    OCTOBER(10, QuizStringResources.string.october),
    NOVEMBER(11, QuizStringResources.string.november),
    DECEMBER(12, QuizStringResources.string.december);

    companion object {
        /**
         * Returns null for any number outside 1 to 12: 3 gives the march string, while 0 or 13
         * gives null.
         */
        fun resourceForMonth(month: Int): Int? =
            values().find { it.monthIndex == month }?.resourceString
    }
}

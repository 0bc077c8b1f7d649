/*
 * Pairs each league tier with its lowercase name and a quiz string-resource key, and the companion
 * lookups scan the values in declaration order.
 */
package app.league2

import app.quiz.QuizStringResources.QuizStringKeys

enum class LeagueTier(val displayName: String, val resourceString: Int) {

    MERCURY("mercury", QuizStringKeys.league_mercury),
    MARS("mars", QuizStringKeys.league_mars),
    VENUS("venus", QuizStringKeys.league_venus),
    EARTH("earth", QuizStringKeys.league_earth),
    NEPTUNE("neptune", QuizStringKeys.league_neptune),
    URANUS("uranus", QuizStringKeys.league_uranus),
    SATURN("saturn", QuizStringKeys.league_saturn),
    JUPITER("jupiter", QuizStringKeys.league_jupiter),
    MILKYWAY("milkyway", QuizStringKeys.league_milkyway),
    /**
     * This tier uses the league_highest key rather than a key named after it.
     */
    YUNOVERSE("yunoverse", QuizStringKeys.league_highest);

    companion object {

        fun getDisplayNames(): List<String> = values().map { it.displayName }

        /**
         * Needs an exact match; "mars" gives the league_mars key, while "Mars" or any unknown name
         * gives null.
         */
        fun findResourceString(name: String): Int? {

            return values().firstOrNull { it.displayName == name }?.resourceString
        }
    }
}

/*
 * Copies resource ids from the generated R into constants under two groups: string and integer ids
 * for quiz texts and a timeout, and boolean ids for production flags.
 */
package app.quiz;

import app.R;

/** Resource ids the code reads through this class, taken from the generated R. */
public final class QuizStringResources {

    /**
     * No instances; only the constants are used.
     */
    private QuizStringResources() {
    }

    public static final class QuizStringKeys {

        private QuizStringKeys() {
        }

        public static final int league_mercury = R.string.league_mercury;
        public static final int league_mars = R.string.league_mars;
        public static final int league_venus = R.string.league_venus;
        public static final int league_earth = R.string.league_earth;
        public static final int league_neptune = R.string.league_neptune;
        public static final int league_uranus = R.string.league_uranus;
        public static final int league_saturn = R.string.league_saturn;
        public static final int league_jupiter = R.string.league_jupiter;
        public static final int league_milkyway = R.string.league_milkyway;
        public static final int league_highest = R.string.league_highest;
        /**
         * An R.integer id, not the timeout itself; Resources.getInteger gives the value.
         */
        public static final int connectionTimeout = R.integer.connectionTimeout;
        public static final int default_category_title = R.string.default_category_title;
    }

    public static final class Flags {

        private Flags() {
        }

        /**
         * Bool resource ids, not flag values: Resources.getBoolean reads them, so a flag's value
         * can depend on the resource configuration.
         */
        public static final int productionEnabled = R.bool.production_enabled;
        public static final int productionForced = R.bool.production_forced;
    }
}

/*
 * Groups resource ids from the generated R class into nested holder classes: string ids for
 * endpoints, labels, keys and day and month names, one integer id, and boolean ids for debug,
 * logging, analytics, screen size and two further flags. Each nested class only copies R fields
 * into public static final ints and has a private constructor, so none is instantiated. The
 * constants are ids, so a caller still passes one to the platform Resources to read the actual
 * value.
 */
package resources;

/** Resource ids the code reads through this class, taken from the generated R. */
public final class QuizStringResources {

    private QuizStringResources() {
    }

    public static final class QuizStringKeys {

        private QuizStringKeys() {
        }

        public static final int service_endpoint = R.string.service_endpoint;
        /**
         * This is an integer resource id, not a string id, although it sits among the string keys,
         * so it has to be read as an integer resource.
         */
        public static final int API_RETRY_COUNT = R.integer.API_RETRY_COUNT;
        public static final int DEFAULT_LABEL = R.string.DEFAULT_LABEL;
        public static final int apiEndpoint = R.string.apiEndpoint;
        public static final int DEFAULT_KEY = R.string.DEFAULT_KEY;
        public static final int monday = R.string.monday;
        public static final int tuesday = R.string.tuesday;
        public static final int wednesday = R.string.wednesday;
        public static final int thursday = R.string.thursday;
        public static final int friday = R.string.friday;
        public static final int saturday = R.string.saturday;
        public static final int sunday = R.string.sunday;
    }

    public static final class Booleans {

        private Booleans() {
        }

        public static final int api_debug = R.bool.api_debug;
        /**
         * The field name and resource name differ here: app_debug points at R.bool.debug, which is
         * the same id that BooleanFlags.DEBUG holds, so both constants read one value.
         */
        public static final int app_debug = R.bool.debug;
    }

    public static final class BoolResources {

        private BoolResources() {
        }

        public static final int IS_TABLET = R.bool.is_tablet;
        public static final int IS_LARGE = R.bool.is_large_tablet;
    }

    public static final class ApiResources {

        private ApiResources() {
        }

        public static final int CONTENT_ENDPOINT = R.string.CONTENT_ENDPOINT;
    }

    public static final class BooleanFlags {

        private BooleanFlags() {
        }

        /**
         * This holds the same id as QuizBooleanKeys.verbose, so the two constants always read the
         * same flag.
         */
        public static final int API_LOGGING = R.bool.api_logging_enabled;
        public static final int DEBUG = R.bool.debug;
    }

    public static final class BooleanIds {

        private BooleanIds() {
        }

        public static final int ANALYTICS_ENABLED = R.bool.analytics_enabled;
        public static final int ANALYTICS_OVERRIDE = R.bool.analytics_override;
    }

    public static final class QuizBooleanKeys {

        private QuizBooleanKeys() {
        }

        /**
         * This points at a different resource from verbose below. verbose instead shares its id
         * with BooleanFlags.API_LOGGING.
         */
        public static final int verboseApi = R.bool.api_verbose_logging_enabled;
        public static final int verbose = R.bool.api_logging_enabled;
    }

    public static final class Flags {

        private Flags() {
        }

        public static final int PRIMARY = R.bool.google_play_primary;
        public static final int SECONDARY = R.bool.google_play_secondary;
    }

    /**
     * The class name is lower-case, like the generated R nesting. It holds the twelve month-name
     * ids in calendar order.
     */
    public static final class string {

        private string() {
        }

        public static final int january = R.string.january;
        public static final int february = R.string.february;
        public static final int march = R.string.march;
        public static final int april = R.string.april;
        public static final int may = R.string.may;
        public static final int june = R.string.june;
        public static final int july = R.string.july;
        public static final int august = R.string.august;
        public static final int september = R.string.september;
        public static final int october = R.string.october;
        public static final int november = R.string.november;
        public static final int december = R.string.december;
    }
}

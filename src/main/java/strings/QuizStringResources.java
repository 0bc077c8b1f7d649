/*
 * Exposes string resource ids from the generated R class as constants in two nested holders.
 * string holds the four ids more_title, share, sleep_timer and sleep_in_minutes. QuizStringKeys
 * holds ids for invitation text, remaining time, story and quiz labels, period and status labels,
 * counts and quiz progress. The constructors are private, so both classes are namespaces only.
 */
package strings;

/** Resource ids the code reads through this class, taken from the generated R. */
public final class QuizStringResources {

    private QuizStringResources() {
    }

    /**
     * The class is named string and is lower-case like the generated R nesting, but it is separate
     * from R.string and carries only the four ids below.
     */
    public static final class string {

        private string() {
        }

        public static final int more_title = R.string.more_title;
        public static final int share = R.string.share;
        public static final int sleep_timer = R.string.sleep_timer;
        public static final int sleep_in_minutes = R.string.sleep_in_minutes;
    }

    public static final class QuizStringKeys {

        private QuizStringKeys() {
        }

        public static final int invite_friend_share_text = R.string.invite_friend_share_text;
        public static final int days_remaining = R.string.days_remaining;
        public static final int hours_remaining = R.string.hours_remaining;
        public static final int promotion_info = R.string.promotion_info;
        public static final int storyDurationAndQuestions = R.string.storyDurationAndQuestions;
        public static final int listenCachedLabel = R.string.listenCachedLabel;
        public static final int listenLabel = R.string.listenLabel;
        public static final int quizCachedLabel = R.string.quizCachedLabel;
        public static final int quizLabel = R.string.quizLabel;
        public static final int how_it_works_description = R.string.how_it_works_description;
        public static final int period_format = R.string.period_format;
        /**
         * status_label_zero and status_label_other are two plain string ids rather than a plural
         * resource, so choosing one by a count is left to the code that reads them.
         */
        public static final int status_label_zero = R.string.status_label_zero;
        public static final int status_label_other = R.string.status_label_other;
        public static final int count_label = R.string.count_label;
        public static final int hint_text = R.string.hint_text;
        public static final int missions_in_month = R.string.missions_in_month;
        public static final int questions_left = R.string.questions_left;
        public static final int quiz_result_questions = R.string.quiz_result_questions;
        public static final int answered_instruction = R.string.answered_instruction;
    }
}

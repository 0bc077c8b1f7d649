package localization;

/** Resource ids the code reads through this class, taken from the generated R. */
public final class QuizStringResources {

    private QuizStringResources() {
    }

    public static final class string {

        private string() {
        }

        public static final int invalid_email = R.string.invalid_email;
        public static final int invalid_password = R.string.invalid_password;
        public static final int login_error_title = R.string.login_error_title;
        public static final int invalid_credentials = R.string.invalid_credentials;
        public static final int ok = R.string.ok;
    }

    public static final class QuizStringKeys {

        private QuizStringKeys() {
        }

        public static final int questions_count_format = R.string.QUESTIONS_TEXT;
        public static final int duration_format = R.string.DURATION_TEXT;
        public static final int playlist_quiz_done_hint = R.string.playlist_quiz_done_hint;

        public static final int name_too_short = R.string.name_too_short;
        public static final int invalid_password = R.string.invalid_password;
        public static final int invalid_email = R.string.invalid_email;
        public static final int terms_prefix = R.string.terms_prefix;
        public static final int terms_of_use = R.string.terms_of_use;
        public static final int terms_and = R.string.terms_and;
        public static final int privacy_policy = R.string.privacy_policy;
        public static final int terms_of_use_url = R.string.terms_of_use_url;
        public static final int privacy_policy_url = R.string.privacy_policy_url;
        public static final int email_step_label = R.string.email_step_label;
        public static final int password_step_label = R.string.password_step_label;
        public static final int email_step_description = R.string.email_step_description;
        public static final int password_step_description = R.string.password_step_description;
        public static final int log_in = R.string.log_in;
        public static final int generic_error = R.string.generic_error;
        public static final int invalid_credentials = R.string.invalid_credentials;
        public static final int credentials_in_use_title = R.string.credentials_in_use_title;
        public static final int credentials_in_use_message = R.string.credentials_in_use_message;
        public static final int playlist_finished_points = R.string.playlist_finished_points;
        public static final int LEVEL_TEXT = R.string.LEVEL_TEXT;
        public static final int QUESTIONS_TEXT = R.string.QUESTIONS_TEXT;
        public static final int DURATION_TEXT = R.string.DURATION_TEXT;
    }
}

package app.resources6;

import app.R;

/** Resource ids the code reads through this class, taken from the generated R. */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class StringGroup {

        private StringGroup() {
        }

        public static final int quit_quiz_notice = R.string.quit_quiz_notice;
    }
}

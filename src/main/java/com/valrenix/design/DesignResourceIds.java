/*
 * Re-exposes view ids from the generated R as int constants grouped under ValueResources; both
 * classes have private constructors, so they are used only for these fields.
 */
package com.valrenix.design;

/** Resource ids the code reads through this class, taken from the generated R. */
public final class DesignResourceIds {

    private DesignResourceIds() {
    }

    public static final class ValueResources {

        private ValueResources() {
        }

        /**
         * Each constant holds the R.id value of the same name.
         */
        public static final int name_layout = R.id.name_layout;
        public static final int email_layout = R.id.email_layout;
        public static final int name_input = R.id.name_input;
        public static final int email_input = R.id.email_input;
        public static final int back_button = R.id.back_button;
        public static final int password_layout = R.id.password_layout;
        public static final int extra_layout = R.id.extra_layout;
        public static final int password_input = R.id.password_input;
        public static final int progress_bar = R.id.progress_bar;
        public static final int description_text = R.id.description_text;
        public static final int helper_text = R.id.helper_text;
    }
}

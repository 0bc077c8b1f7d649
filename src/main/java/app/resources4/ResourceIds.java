package app.resources4;

import app.R;

/** Resource ids the code reads through this class, taken from the generated R. */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Strings {

        private Strings() {
        }

        public static final int singular_api_key = R.string.singular_api_key;
        public static final int singular_secret = R.string.singular_secret;
        public static final int singular_config_option = R.string.singular_config_option;
    }
}

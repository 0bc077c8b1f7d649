/*
 * Non-instantiable holder whose nested Ids class exposes a static, non-final copy of an Android
 * resource id.
 */
package app.resources9;

public final class Resources2 {

    private Resources2() {
    }

    public static final class Ids {

        private Ids() {
        }

        /**
         * @noinspection SpellCheckingInspection
         */
        public static int resourceId = R.id.resources2Id;
    }
}

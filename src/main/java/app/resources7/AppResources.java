/*
 * Holds a small set of numeric resource identifiers as public, non-final static int fields in
 * nested holder classes, along with two attribute arrays and zero-based positions into them; the
 * private constructors stop any holder from being instantiated.
 */
package app.resources7;

public final class AppResources {

    private AppResources() {}

    public static final class Id {

        public static int id1 = 2131361954;
        public static int id2 = 2131362189;
        public static int id3 = 2131362426;
        public static int id4 = 2131362640;
        public static int id5 = 2131362799;
        public static int id6 = 2131362888;
        public static int id7 = 2131362997;

        private Id() {}
    }

    // Attribute arrays and the indices into them.
    public static final class Styleable {

        /**
         * styleable1 and 2 give 0 and 1, the two positions of styleableArray1; styleable3 to 9
         * give 0 to 6, the seven of styleableArray2.
         */
        public static int styleable1 = 0;
        public static int styleable2 = 1;
        public static int styleable3 = 0;
        public static int styleable4 = 1;
        public static int styleable5 = 2;
        public static int styleable6 = 3;
        public static int styleable7 = 4;
        public static int styleable8 = 5;
        public static int styleable9 = 6;

        public static int[] styleableArray1 = {
            2130969320, 2130969831
        };

        public static int[] styleableArray2 = {
            16842931,
            2130969333,
            2130969334,
            2130969335,
            2130969384,
            2130969394,
            2130969395
        };

        private Styleable() {}
    }

    /**
     * attr2 and attr9 equal styleableArray1's entries, attr3 to attr8 equal styleableArray2's
     * positions 1 to 6, and attr1 matches no array entry.
     */
    public static final class Attr {

        public static int attr1 = 2130968988;
        public static int attr2 = 2130969320;
        public static int attr3 = 2130969333;
        public static int attr4 = 2130969334;
        public static int attr5 = 2130969335;
        public static int attr6 = 2130969384;
        public static int attr7 = 2130969394;
        public static int attr8 = 2130969395;
        public static int attr9 = 2130969831;

        private Attr() {}
    }

    public static final class String {

        public static int string1 = 2132018442;

        private String() {}
    }
}

/*
 * Holds numeric resource identifiers as public, non-final static int fields in nested holder
 * classes, with int arrays of attribute values and zero-based positions into them; private
 * constructors stop any holder from being instantiated. Much of the content repeats
 * CompatResources under shifted field numbers, while a few values, such as color3 and color4,
 * appear only here. Being non-final, the fields are not compile-time constants and cannot serve as
 * switch case labels.
 */
package app.resources.legacy;

public final class LegacyResources {

    private LegacyResources() {}

    /**
     * Values rise strictly with the field number. Each also appears in CompatResources.Id, from
     * id1 = 2131361857 (id8 there) onward, but with gaps, so no fixed offset links the two
     * numberings.
     */
    public static final class Id {

        public static int id1 = 2131361857;
        public static int id2 = 2131361859;
        public static int id3 = 2131361860;
        public static int id4 = 2131361866;
        public static int id5 = 2131361867;
        public static int id6 = 2131361911;
        public static int id7 = 2131361952;
        public static int id8 = 2131362045;
        public static int id9 = 2131362283;
        public static int id10 = 2131362336;
        public static int id11 = 2131362342;
        public static int id12 = 2131362386;
        public static int id13 = 2131362396;
        public static int id14 = 2131362436;
        public static int id15 = 2131362437;
        public static int id16 = 2131362641;
        public static int id17 = 2131362645;
        public static int id18 = 2131362646;
        public static int id19 = 2131362647;
        public static int id20 = 2131362801;
        public static int id21 = 2131362802;
        public static int id22 = 2131362943;
        public static int id23 = 2131362944;
        public static int id24 = 2131362945;
        public static int id25 = 2131362948;
        public static int id26 = 2131362950;
        public static int id27 = 2131362983;
        public static int id28 = 2131362984;

        private Id() {}
    }

    /**
     * The six values equal CompatResources.Layout layout4 to layout9.
     */
    public static final class Layout {

        public static int layout1 = 2131558653;
        public static int layout2 = 2131558654;
        public static int layout3 = 2131558661;
        public static int layout4 = 2131558662;
        public static int layout5 = 2131558666;
        public static int layout6 = 2131558667;

        private Layout() {}
    }

    // Attribute arrays and the indices into them.
    public static final class Styleable {

        /**
         * styleable1 to styleable12 count 0 to 11, the twelve positions of styleableArray4, the
         * only array long enough for index 11.
         */
        public static int styleable1 = 0;
        public static int styleable2 = 1;
        public static int styleable3 = 2;
        public static int styleable4 = 3;
        public static int styleable5 = 4;
        public static int styleable6 = 5;
        public static int styleable7 = 6;
        public static int styleable8 = 7;
        public static int styleable9 = 8;
        public static int styleable10 = 9;
        public static int styleable11 = 10;
        public static int styleable12 = 11;
        /**
         * styleable13 and 14 give 0 and 1, and styleable15 to 19 give 0 to 4, as many positions as
         * styleableArray1 holds.
         */
        public static int styleable13 = 0;
        public static int styleable14 = 1;
        public static int styleable15 = 0;
        public static int styleable16 = 1;
        public static int styleable17 = 2;
        public static int styleable18 = 3;
        public static int styleable19 = 4;
        /**
         * styleable20 to 29 count 0 to 9, the ten positions of styleableArray3, and styleable30 to
         * 37 count 0 to 7, the eight of styleableArray2.
         */
        public static int styleable20 = 0;
        public static int styleable21 = 1;
        public static int styleable22 = 2;
        public static int styleable23 = 3;
        public static int styleable24 = 4;
        public static int styleable25 = 5;
        public static int styleable26 = 6;
        public static int styleable27 = 7;
        public static int styleable28 = 8;
        public static int styleable29 = 9;
        public static int styleable30 = 0;
        public static int styleable31 = 1;
        public static int styleable32 = 2;
        public static int styleable33 = 3;
        public static int styleable34 = 4;
        public static int styleable35 = 5;
        public static int styleable36 = 6;
        public static int styleable37 = 7;

        /**
         * Entries are ascending and the index fields rely on their positions, so an insertion
         * shifts later entries and every index that reaches them. The five arrays equal
         * CompatResources styleableArray2 to styleableArray6 in order.
         */
        public static int[] styleableArray1 = {
            16843173,
            16843551,
            16844359,
            2130968631,
            2130969321
        };

        /**
         * Holds 2130969195 and 2130969200, which no Attr field here carries; the other six equal
         * attr3 to attr8 in order.
         */
        public static int[] styleableArray2 = {
            2130969193,
            2130969194,
            2130969195,
            2130969196,
            2130969197,
            2130969198,
            2130969199,
            2130969200
        };

        /**
         * Positions 5 to 9 equal attr2, attr9, attr10, attr11 and attr12.
         */
        public static int[] styleableArray3 = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969191,
            2130969201,
            2130969202,
            2130969203,
            2130970042
        };

        public static int[] styleableArray4 = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
        };

        public static int[] styleableArray5 = {
            16843173,
            16844052
        };

        private Styleable() {}
    }

    /**
     * drawable1 to drawable8 equal CompatResources drawable7 to drawable14; one value is then
     * skipped, so drawable9 to drawable12 equal drawable16 to drawable19 there.
     */
    public static final class Drawable2 {

        public static int drawable1 = 2131231695;
        public static int drawable2 = 2131231696;
        public static int drawable3 = 2131231697;
        public static int drawable4 = 2131231698;
        public static int drawable5 = 2131231699;
        public static int drawable6 = 2131231700;
        public static int drawable7 = 2131231701;
        public static int drawable8 = 2131231702;
        public static int drawable9 = 2131231704;
        public static int drawable10 = 2131231705;
        public static int drawable11 = 2131231706;
        public static int drawable12 = 2131231707;

        private Drawable2() {}
    }

    /**
     * Same twenty-two values under the same field numbers as CompatResources.Dimen.
     */
    public static final class Dimen {

        public static int dimen1 = 2131165329;
        public static int dimen2 = 2131165330;
        public static int dimen3 = 2131165331;
        public static int dimen4 = 2131165332;
        public static int dimen5 = 2131165333;
        public static int dimen6 = 2131165334;
        public static int dimen7 = 2131165335;
        public static int dimen8 = 2131166079;
        public static int dimen9 = 2131166080;
        public static int dimen10 = 2131166081;
        public static int dimen11 = 2131166082;
        public static int dimen12 = 2131166083;
        public static int dimen13 = 2131166084;
        public static int dimen14 = 2131166085;
        public static int dimen15 = 2131166086;
        public static int dimen16 = 2131166087;
        public static int dimen17 = 2131166088;
        public static int dimen18 = 2131166089;
        public static int dimen19 = 2131166090;
        public static int dimen20 = 2131166091;
        public static int dimen21 = 2131166092;
        public static int dimen22 = 2131166093;

        private Dimen() {}
    }

    /**
     * color1 and color2 equal CompatResources color5 and color6; color3 and color4 appear only
     * here.
     */
    public static final class Color2 {

        public static int color1 = 2131100495;
        public static int color2 = 2131100496;
        public static int color3 = 2131100512;
        public static int color4 = 2131100515;

        private Color2() {}
    }

    /**
     * Inside LegacyResources this class hides java.lang.Integer, so the library type must be
     * written in full.
     */
    public static final class Integer {

        public static int integer1 = 2131427410;

        private Integer() {}
    }

    /**
     * Hides java.lang.String inside LegacyResources; string1 equals CompatResources string8.
     */
    public static final class String {

        public static int string1 = 2131952674;

        private String() {}
    }

    /**
     * Identical, field for field, to CompatResources.Style.
     */
    public static final class Style {

        public static int style1 = 2132017738;
        public static int style2 = 2132017739;
        public static int style3 = 2132017741;
        public static int style4 = 2132017744;
        public static int style5 = 2132017746;
        public static int style6 = 2132018137;
        public static int style7 = 2132018138;

        private Style() {}
    }

    /**
     * Values ascend. Six CompatResources.Attr values are absent here, so from attr5 onward the two
     * numberings no longer line up.
     */
    public static final class Attr {

        public static int attr1 = 2130968631;
        public static int attr2 = 2130969191;
        public static int attr3 = 2130969193;
        public static int attr4 = 2130969194;
        public static int attr5 = 2130969196;
        public static int attr6 = 2130969197;
        public static int attr7 = 2130969198;
        public static int attr8 = 2130969199;
        public static int attr9 = 2130969201;
        public static int attr10 = 2130969202;
        public static int attr11 = 2130969203;
        public static int attr12 = 2130970042;

        private Attr() {}
    }
}

/*
 * Holds numeric resource identifiers as public static int fields, grouped by kind into nested
 * holder classes, plus int arrays of attribute values and zero-based positions into those arrays.
 * Nothing is computed here: callers read the fields directly, and the private constructors stop
 * any holder from being instantiated. The fields are not final, so they are not compile-time
 * constants and cannot be switch case labels or annotation values, and assigning one changes what
 * every later reader sees. Several groups repeat values that LegacyResources holds under shifted
 * field numbers.
 */
package app.resources.compat;

public final class CompatResources {

    private CompatResources() {}

    /**
     * Field numbers do not follow value order: id1 to id7 run from 2131361838 to 2131361844, while
     * from id27 to id75 the odd fields climb from 2131361812 and the even ones from 2131362645,
     * and id76 (2131361837) closes the low run. Finding a value therefore means scanning every
     * field.
     */
    public static final class Id {

        public static int id1 = 2131361838;
        public static int id2 = 2131361839;
        public static int id3 = 2131361840;
        public static int id4 = 2131361841;
        public static int id5 = 2131361842;
        public static int id6 = 2131361843;
        public static int id7 = 2131361844;
        /**
         * id8 to id26 repeat values that LegacyResources.Id stores under other numbers; id8 here
         * and id1 there are both 2131361857, and editing one leaves the other unchanged.
         */
        public static int id8 = 2131361857;
        public static int id9 = 2131361859;
        public static int id10 = 2131361860;
        public static int id11 = 2131361866;
        public static int id12 = 2131361867;
        public static int id13 = 2131361911;
        public static int id14 = 2131361952;
        public static int id15 = 2131362045;
        public static int id16 = 2131362150;
        public static int id17 = 2131362179;
        public static int id18 = 2131362283;
        public static int id19 = 2131362326;
        public static int id20 = 2131362336;
        public static int id21 = 2131362342;
        public static int id22 = 2131362386;
        public static int id23 = 2131362396;
        public static int id24 = 2131362436;
        public static int id25 = 2131362437;
        public static int id26 = 2131362641;
        public static int id27 = 2131361812;
        public static int id28 = 2131362645;
        public static int id29 = 2131361813;
        public static int id30 = 2131362646;
        public static int id31 = 2131361814;
        public static int id32 = 2131362647;
        public static int id33 = 2131361815;
        public static int id34 = 2131362801;
        public static int id35 = 2131361816;
        public static int id36 = 2131362802;
        public static int id37 = 2131361817;
        public static int id38 = 2131362930;
        public static int id39 = 2131361818;
        public static int id40 = 2131362931;
        public static int id41 = 2131361819;
        public static int id42 = 2131362932;
        public static int id43 = 2131361820;
        public static int id44 = 2131362933;
        public static int id45 = 2131361821;
        public static int id46 = 2131362934;
        public static int id47 = 2131361822;
        public static int id48 = 2131362937;
        public static int id49 = 2131361823;
        public static int id50 = 2131362938;
        public static int id51 = 2131361824;
        public static int id52 = 2131362939;
        public static int id53 = 2131361825;
        public static int id54 = 2131362940;
        public static int id55 = 2131361826;
        public static int id56 = 2131362941;
        public static int id57 = 2131361827;
        public static int id58 = 2131362942;
        public static int id59 = 2131361828;
        public static int id60 = 2131362943;
        public static int id61 = 2131361829;
        public static int id62 = 2131362944;
        public static int id63 = 2131361830;
        public static int id64 = 2131362945;
        public static int id65 = 2131361831;
        public static int id66 = 2131362946;
        public static int id67 = 2131361832;
        public static int id68 = 2131362948;
        public static int id69 = 2131361833;
        public static int id70 = 2131362950;
        public static int id71 = 2131361834;
        public static int id72 = 2131362983;
        public static int id73 = 2131361835;
        public static int id74 = 2131362984;
        public static int id75 = 2131361836;
        public static int id76 = 2131361837;

        private Id() {}
    }

    /**
     * layout4 to layout9 hold the same six values as LegacyResources.Layout layout1 to layout6.
     */
    public static final class Layout {

        public static int layout1 = 2131558477;
        public static int layout2 = 2131558516;
        public static int layout3 = 2131558517;
        public static int layout4 = 2131558653;
        public static int layout5 = 2131558654;
        public static int layout6 = 2131558661;
        public static int layout7 = 2131558662;
        public static int layout8 = 2131558666;
        public static int layout9 = 2131558667;

        private Layout() {}
    }

    // Attribute arrays and the indices into them.
    public static final class Styleable {

        /**
         * Each value is a zero-based position into one of the arrays below. The opening run 7, 8,
         * 9 needs an array of at least ten entries, which only styleableArray4 and styleableArray5
         * provide; used with a shorter array it throws ArrayIndexOutOfBoundsException.
         */
        public static int styleable1 = 7;
        public static int styleable2 = 8;
        public static int styleable3 = 9;
        /**
         * styleable4 to styleable15 count 0 to 11, twelve positions, exactly the length of
         * styleableArray5, the only array where index 11 is valid.
         */
        public static int styleable4 = 0;
        public static int styleable5 = 1;
        public static int styleable6 = 2;
        public static int styleable7 = 3;
        public static int styleable8 = 4;
        public static int styleable9 = 5;
        public static int styleable10 = 6;
        public static int styleable11 = 7;
        public static int styleable12 = 8;
        public static int styleable13 = 9;
        public static int styleable14 = 10;
        public static int styleable15 = 11;
        /**
         * From here the runs restart at zero: styleable16 and 17 give 0 and 1, styleable18 and 19
         * again 0 and 1, and styleable20 to 23 give 1 to 4, which needs at least five entries.
         */
        public static int styleable16 = 0;
        public static int styleable17 = 1;
        public static int styleable18 = 0;
        public static int styleable19 = 1;
        public static int styleable20 = 1;
        public static int styleable21 = 2;
        public static int styleable22 = 3;
        public static int styleable23 = 4;
        public static int styleable24 = 0;
        /**
         * styleable25 to styleable32 count 0 to 7, matching the eight entries of styleableArray3;
         * styleable33 to 39 then give 0 to 6.
         */
        public static int styleable25 = 0;
        public static int styleable26 = 1;
        public static int styleable27 = 2;
        public static int styleable28 = 3;
        public static int styleable29 = 4;
        public static int styleable30 = 5;
        public static int styleable31 = 6;
        public static int styleable32 = 7;
        public static int styleable33 = 0;
        public static int styleable34 = 1;
        public static int styleable35 = 2;
        public static int styleable36 = 3;
        public static int styleable37 = 4;
        public static int styleable38 = 5;
        public static int styleable39 = 6;

        /**
         * Every array is in ascending order, and the index fields depend on positions, so
         * inserting a value shifts each later entry and any index reaching past it must rise by
         * one. This array's two entries equal attr16 and attr17.
         */
        public static int[] styleableArray1 = {
            2130969689,
            2130969755
        };

        /**
         * styleableArray2 to styleableArray6 match LegacyResources styleableArray1 to
         * styleableArray5 entry for entry. Here the fourth entry equals attr1 and the fifth equals
         * attr14.
         */
        public static int[] styleableArray2 = {
            16843173,
            16843551,
            16844359,
            2130968631,
            2130969321
        };

        /**
         * The eight entries equal attr3 through attr10 in order.
         */
        public static int[] styleableArray3 = {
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
         * Positions 5 to 9 equal attr2, attr11, attr12, attr13 and attr18.
         */
        public static int[] styleableArray4 = {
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

        public static int[] styleableArray5 = {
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

        public static int[] styleableArray6 = {
            16843173,
            16844052
        };

        private Styleable() {}
    }

    /**
     * drawable1 to drawable6 form one consecutive run and drawable7 to drawable19 another.
     * LegacyResources.Drawable2 copies the second run but skips drawable15's value, so its numbers
     * trail these by six up to drawable14 and by seven after, e.g. drawable16 here equals
     * drawable9 there.
     */
    public static final class Drawable2 {

        public static int drawable1 = 2131231133;
        public static int drawable2 = 2131231134;
        public static int drawable3 = 2131231135;
        public static int drawable4 = 2131231136;
        public static int drawable5 = 2131231137;
        public static int drawable6 = 2131231138;
        public static int drawable7 = 2131231695;
        public static int drawable8 = 2131231696;
        public static int drawable9 = 2131231697;
        public static int drawable10 = 2131231698;
        public static int drawable11 = 2131231699;
        public static int drawable12 = 2131231700;
        public static int drawable13 = 2131231701;
        public static int drawable14 = 2131231702;
        public static int drawable15 = 2131231703;
        public static int drawable16 = 2131231704;
        public static int drawable17 = 2131231705;
        public static int drawable18 = 2131231706;
        public static int drawable19 = 2131231707;

        private Drawable2() {}
    }

    /**
     * Two consecutive runs, dimen1 to dimen7 and dimen8 to dimen22; LegacyResources.Dimen repeats
     * all twenty-two under the same field numbers.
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
     * color5 and color6 equal LegacyResources.Color2 color1 and color2; color1 to color4 have no
     * counterpart there.
     */
    public static final class Color2 {

        public static int color1 = 2131099675;
        public static int color2 = 2131099676;
        public static int color3 = 2131099697;
        public static int color4 = 2131099698;
        public static int color5 = 2131100495;
        public static int color6 = 2131100496;

        private Color2() {}
    }

    /**
     * Inside CompatResources this nested class hides java.lang.Integer, so code placed here must
     * write java.lang.Integer to reach the library type.
     */
    public static final class Integer {

        public static int integer1 = 2131427410;

        private Integer() {}
    }

    /**
     * Likewise hides java.lang.String inside CompatResources. Only string8 is shared with
     * LegacyResources, where it is string1.
     */
    public static final class String {

        public static int string1 = 2131951701;
        public static int string2 = 2131951702;
        public static int string3 = 2131951703;
        public static int string4 = 2131951704;
        public static int string5 = 2131951705;
        public static int string6 = 2131951706;
        public static int string7 = 2131951707;
        public static int string8 = 2131952674;

        private String() {}
    }

    /**
     * All seven values equal LegacyResources.Style field for field.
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
     * Every value except attr15 also appears in a Styleable array; changing one here leaves the
     * array entry as it was.
     */
    public static final class Attr {

        public static int attr1 = 2130968631;
        public static int attr2 = 2130969191;
        public static int attr3 = 2130969193;
        public static int attr4 = 2130969194;
        public static int attr5 = 2130969195;
        public static int attr6 = 2130969196;
        public static int attr7 = 2130969197;
        public static int attr8 = 2130969198;
        public static int attr9 = 2130969199;
        public static int attr10 = 2130969200;
        public static int attr11 = 2130969201;
        public static int attr12 = 2130969202;
        public static int attr13 = 2130969203;
        public static int attr14 = 2130969321;
        public static int attr15 = 2130969598;
        public static int attr16 = 2130969689;
        public static int attr17 = 2130969755;
        public static int attr18 = 2130970042;

        private Attr() {}
    }
}

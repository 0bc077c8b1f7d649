/*
 * Groups integer resource identifiers into nested holder classes by kind, and callers read the
 * public static fields directly. Styleables pairs int arrays with runs of index fields. Each run
 * starts at zero and has exactly as many fields as one array has entries, so a field such as
 * styleableD selects an entry of viewAttrs. Several array entries repeat values declared in Attrs,
 * so a changed value in one class must be changed in the other too.
 */
package app.resources5;

/**
 * Every field is static but not final, so none is a compile-time constant: Java reads each value
 * at run time instead of inlining it into callers, and any code can reassign it.
 */
public final class AppResources {

    public static final class Attrs {

        public static int attrA = 2130968631;
        public static int attrB = 2130969191;
        public static int attrC = 2130969193;
        public static int attrD = 2130969194;
        public static int attrE = 2130969196;
        public static int attrF = 2130969197;
        public static int attrG = 2130969198;
        public static int attrH = 2130969199;
        public static int attrI = 2130969201;
        public static int attrJ = 2130969202;
        public static int attrK = 2130969203;
        public static int attrL = 2130970042;

        private Attrs() {
        }
    }

    /**
     * colorA and colorB are consecutive values, as are colorC and colorD.
     */
    public static final class Colors {

        public static int colorA = 2131099675;
        public static int colorB = 2131099676;
        public static int colorC = 2131100495;
        public static int colorD = 2131100496;
        public static int colorE = 2131100512;
        public static int colorF = 2131100515;

        private Colors() {
        }
    }

    /**
     * Two runs that step by one: dimenA to dimenG from 2131165329 to 2131165335, and dimenH to
     * dimenV from 2131166079 to 2131166093.
     */
    public static final class Dimens {

        public static int dimenA = 2131165329;
        public static int dimenB = 2131165330;
        public static int dimenC = 2131165331;
        public static int dimenD = 2131165332;
        public static int dimenE = 2131165333;
        public static int dimenF = 2131165334;
        public static int dimenG = 2131165335;
        public static int dimenH = 2131166079;
        public static int dimenI = 2131166080;
        public static int dimenJ = 2131166081;
        public static int dimenK = 2131166082;
        public static int dimenL = 2131166083;
        public static int dimenM = 2131166084;
        public static int dimenN = 2131166085;
        public static int dimenO = 2131166086;
        public static int dimenP = 2131166087;
        public static int dimenQ = 2131166088;
        public static int dimenR = 2131166089;
        public static int dimenS = 2131166090;
        public static int dimenT = 2131166091;
        public static int dimenU = 2131166092;
        public static int dimenV = 2131166093;

        private Dimens() {
        }
    }

    /**
     * drawableA to drawableH step by one from 2131231695, then drawableI resumes two higher at
     * 2131231704.
     */
    public static final class Drawables {

        public static int drawableA = 2131231695;
        public static int drawableB = 2131231696;
        public static int drawableC = 2131231697;
        public static int drawableD = 2131231698;
        public static int drawableE = 2131231699;
        public static int drawableF = 2131231700;
        public static int drawableG = 2131231701;
        public static int drawableH = 2131231702;
        public static int drawableI = 2131231704;
        public static int drawableJ = 2131231705;
        public static int drawableK = 2131231706;
        public static int drawableL = 2131231707;

        private Drawables() {
        }
    }

    /**
     * idA to idZ run consecutively from 2131361812 to 2131361837, and idUpperA to idUpperG
     * continue that run to 2131361844. The fields ending in 0 and idUpperH onward use higher,
     * non-consecutive values.
     */
    public static final class Ids {

        public static int idA = 2131361812;
        public static int idA0 = 2131362647;
        public static int idB = 2131361813;
        public static int idB0 = 2131362801;
        public static int idC = 2131361814;
        public static int idC0 = 2131362802;
        public static int idD = 2131361815;
        public static int idD0 = 2131362930;
        public static int idE = 2131361816;
        public static int idE0 = 2131362931;
        public static int idF = 2131361817;
        public static int idF0 = 2131362932;
        public static int idG = 2131361818;
        public static int idG0 = 2131362933;
        public static int idH = 2131361819;
        public static int idH0 = 2131362940;
        public static int idI = 2131361820;
        public static int idI0 = 2131362943;
        public static int idJ = 2131361821;
        public static int idJ0 = 2131362944;
        public static int idK = 2131361822;
        public static int idK0 = 2131362945;
        public static int idL = 2131361823;
        public static int idL0 = 2131362948;
        public static int idM = 2131361824;
        public static int idM0 = 2131362950;
        public static int idN = 2131361825;
        public static int idN0 = 2131362983;
        public static int idO = 2131361826;
        public static int idO0 = 2131362984;
        public static int idP = 2131361827;
        public static int idQ = 2131361828;
        public static int idR = 2131361829;
        public static int idS = 2131361830;
        public static int idT = 2131361831;
        public static int idU = 2131361832;
        public static int idV = 2131361833;
        public static int idW = 2131361834;
        public static int idX = 2131361835;
        public static int idY = 2131361836;
        public static int idZ = 2131361837;
        public static int idUpperA = 2131361838;
        public static int idUpperB = 2131361839;
        public static int idUpperC = 2131361840;
        public static int idUpperD = 2131361841;
        public static int idUpperE = 2131361842;
        public static int idUpperF = 2131361843;
        public static int idUpperG = 2131361844;
        public static int idUpperH = 2131361857;
        public static int idUpperI = 2131361859;
        public static int idUpperJ = 2131361860;
        public static int idUpperK = 2131361866;
        public static int idUpperL = 2131361867;
        public static int idUpperM = 2131361911;
        public static int idUpperN = 2131361952;
        public static int idUpperO = 2131362045;
        public static int idUpperP = 2131362150;
        public static int idUpperQ = 2131362283;
        public static int idUpperR = 2131362336;
        public static int idUpperS = 2131362342;
        public static int idUpperT = 2131362386;
        public static int idUpperU = 2131362396;
        public static int idUpperV = 2131362436;
        public static int idUpperW = 2131362437;
        public static int idUpperX = 2131362641;
        public static int idUpperY = 2131362645;
        public static int idUpperZ = 2131362646;

        private Ids() {
        }
    }

    public static final class Layouts {

        public static int layoutA = 2131427410;

        private Layouts() {
        }
    }

    public static final class Menus {

        public static int menuA = 2131558477;
        public static int menuB = 2131558653;
        public static int menuC = 2131558654;
        public static int menuD = 2131558661;
        public static int menuE = 2131558662;
        public static int menuF = 2131558666;
        public static int menuG = 2131558667;

        private Menus() {
        }
    }

    public static final class Strings {

        public static int stringA = 2131952674;

        private Strings() {
        }
    }

    /**
     * Values ascend; styleA and styleB are consecutive, as are styleF and styleG.
     */
    public static final class Styles {

        public static int styleA = 2132017738;
        public static int styleB = 2132017739;
        public static int styleC = 2132017741;
        public static int styleD = 2132017744;
        public static int styleE = 2132017746;
        public static int styleF = 2132018137;
        public static int styleG = 2132018138;

        private Styles() {
        }
    }

    /**
     * Each array is in ascending order. The index fields follow in the same order as the arrays:
     * the B to F run for viewAttrs, H to O for cardAttrs, Q to Z for toolbarAttrs, UpperB to
     * UpperM for chipAttrs, and UpperO to UpperP for surfaceAttrs.
     */
    public static final class Styleables {

        /**
         * Five entries, indexed 0 to 4. Index 3 equals Attrs.attrA, which is the position
         * styleableE = 3.
         */
        public static int[] viewAttrs = {16843173, 16843551, 16844359, 2130968631, 2130969321};
        /**
         * Eight entries; attrC to attrH sit at indices 0, 1, 3, 4, 5 and 6, while 2130969195 and
         * 2130969200 have no field in Attrs.
         */
        public static int[] cardAttrs = {2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200};
        /**
         * Ten entries; indices 5 to 9 equal attrB, attrI, attrJ, attrK and attrL.
         */
        public static int[] toolbarAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969191, 2130969201, 2130969202, 2130969203, 2130970042};
        /**
         * Twelve entries, indexed 0 to 11; none equals a value declared in Attrs.
         */
        public static int[] chipAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        /**
         * Two entries; index 0 holds 16843173, the same value as viewAttrs[0].
         */
        public static int[] surfaceAttrs = {16843173, 16844052};

        /**
         * This field has no initializer, so Java gives it 0, the first position of viewAttrs.
         * styleableH, styleableQ, styleableUpperB and styleableUpperO start their runs the same
         * way.
         */
        public static int styleableB;
        public static int styleableC = 1;
        public static int styleableD = 2;
        public static int styleableE = 3;
        public static int styleableF = 4;
        public static int styleableH;
        public static int styleableI = 1;
        public static int styleableJ = 2;
        public static int styleableK = 3;
        public static int styleableL = 4;
        public static int styleableM = 5;
        public static int styleableN = 6;
        public static int styleableO = 7;
        /**
         * Worked example: styleableV = 5 selects toolbarAttrs[5] = 2130969191, which is
         * Attrs.attrB.
         */
        public static int styleableQ;
        public static int styleableR = 1;
        public static int styleableS = 2;
        public static int styleableT = 3;
        public static int styleableU = 4;
        public static int styleableV = 5;
        public static int styleableW = 6;
        public static int styleableX = 7;
        public static int styleableY = 8;
        public static int styleableZ = 9;
        /**
         * This run ends at styleableUpperM = 11, the last index of chipAttrs. An array entry added
         * without a matching field has no named position.
         */
        public static int styleableUpperB;
        public static int styleableUpperC = 1;
        public static int styleableUpperD = 2;
        public static int styleableUpperE = 3;
        public static int styleableUpperF = 4;
        public static int styleableUpperG = 5;
        public static int styleableUpperH = 6;
        public static int styleableUpperI = 7;
        public static int styleableUpperJ = 8;
        public static int styleableUpperK = 9;
        public static int styleableUpperL = 10;
        public static int styleableUpperM = 11;
        public static int styleableUpperO;
        public static int styleableUpperP = 1;

        private Styleables() {
        }
    }

    public static final class Themes {

        public static int themeA = 2132148224;

        private Themes() {
        }
    }

    /**
     * Private constructors here and in every nested holder stop outside code from creating
     * instances.
     */
    private AppResources() {
    }
}

/*
 * Holds fixed integer constants grouped by kind in nested classes, whose private constructors
 * prevent instantiation. Styleable also holds int arrays, each paired with a run of small index
 * fields that counts from zero to one less than that array's length, so the run covers every
 * position. Several arrays repeat values declared in Attr, so changing a value in one class
 * without the other breaks that match.
 */
package app.res;

public final class Resources2 {

    private Resources2() {
    }

    /**
     * Every value here also appears in a Styleable array: attrA in styleableAttrsA, attrC through
     * attrH in styleableAttrsG, and attrB with attrI through attrL in styleableAttrsP.
     */
    public static final class Attr{

        /**
         * Sits at index 3 of styleableAttrsA, after three smaller values.
         */
        public static int attrA = 2130968631;

        public static int attrB = 2130969191;

        public static int attrC = 2130969193;

        public static int attrD = 2130969194;

        /**
         * This is index 3 of styleableAttrsG, because 2130969195 sits at index 2 and has no Attr
         * field of its own.
         */
        public static int attrE = 2130969196;

        public static int attrF = 2130969197;

        public static int attrG = 2130969198;

        public static int attrH = 2130969199;

        public static int attrI = 2130969201;

        public static int attrJ = 2130969202;

        public static int attrK = 2130969203;

        /**
         * The last entry, index 9, of styleableAttrsP.
         */
        public static int attrL = 2130970042;

        private Attr(){}
    }

    /**
     * boolD is declared before boolC but holds the larger value, 2131100515 against 2131100512, so
     * declaration order does not follow value order.
     */
    public static final class Bool{

        public static int boolA = 2131100495;

        public static int boolB = 2131100496;

        public static int boolD = 2131100515;

        public static int boolC = 2131100512;

        private Bool(){

        }
    }

    /**
     * colorA through colorG take consecutive values 2131165329 to 2131165335, and colorH through
     * colorV run consecutively from 2131166079 to 2131166093.
     */
    public static final class Color2{

        public static int colorA = 2131165329;

        public static int colorB = 2131165330;

        public static int colorC = 2131165331;

        public static int colorD = 2131165332;

        public static int colorE = 2131165333;

        public static int colorF = 2131165334;

        public static int colorG = 2131165335;

        public static int colorH = 2131166079;
        
        public static int colorI = 2131166080;

        public static int colorJ = 2131166081;

        public static int colorK = 2131166082;

        public static int colorL = 2131166083;
        
        public static int colorM = 2131166084;

        public static int colorN = 2131166085;

        public static int colorO = 2131166086;

        public static int colorP = 2131166087;

        public static int colorQ = 2131166088;

        public static int colorR = 2131166089;

        public static int colorS = 2131166090;

        public static int colorT = 2131166091;

        public static int colorU = 2131166092;

        public static int colorV = 2131166093;

        private Color2(){}
    }

    /**
     * Values rise by one from dimenA to dimenH, then skip 2131231703 between dimenH and dimenI.
     */
    public static final class Dimen{

        public static int dimenA = 2131231695;

        public static int dimenB = 2131231696;

        public static int dimenC = 2131231697;

        public static int dimenD = 2131231698;

        public static int dimenE = 2131231699;

        public static int dimenF = 2131231700;

        public static int dimenG = 2131231701;

        public static int dimenH = 2131231702;

        public static int dimenI = 2131231704;

        public static int dimenJ = 2131231705;

        public static int dimenK = 2131231706;

        public static int dimenL = 2131231707;

        private Dimen(){}
    }

    /**
     * viewIdLa through viewIdLz hold the consecutive values 2131361812 to 2131361837, and viewIdA
     * continues at 2131361838. Each field from viewIdLa0 to viewIdLo0 holds a larger value than
     * its letter pair, and these values are not consecutive.
     */
    public static final class Id{

        public static int viewIdA = 2131361838;

        public static int viewIdB = 2131361839;

        public static int viewIdC = 2131361840;

        public static int viewIdD = 2131361841;

        public static int viewIdE = 2131361842;

        public static int viewIdF = 2131361843;

        public static int viewIdG = 2131361844;

        public static int viewIdH = 2131361857;

        public static int viewIdI = 2131361859;

        public static int viewIdJ = 2131361860;

        public static int viewIdK = 2131361866;

        public static int viewIdL = 2131361867;

        public static int viewIdM = 2131361911;

        public static int viewIdN = 2131361952;

        public static int viewIdLa = 2131361812;

        public static int viewIdLa0 = 2131362647;

        public static int viewIdLb = 2131361813;

        public static int viewIdLb0 = 2131362801;

        public static int viewIdLc = 2131361814;

        public static int viewIdLc0 = 2131362802;

        public static int viewIdLd = 2131361815;

        public static int viewIdLd0 = 2131362930;

        public static int viewIdLe = 2131361816;

        public static int viewIdLe0 = 2131362931;

        public static int viewIdLf = 2131361817;

        public static int viewIdLf0 = 2131362932;

        public static int viewIdLg = 2131361818;

        public static int viewIdLg0 = 2131362933;

        public static int viewIdLh = 2131361819;

        public static int viewIdLh0 = 2131362940;

        public static int viewIdLi = 2131361820;

        public static int viewIdLi0 = 2131362943;

        public static int viewIdLj = 2131361821;

        public static int viewIdLj0 = 2131362944;

        public static int viewIdLk = 2131361822;

        public static int viewIdLk0 = 2131362945;

        public static int viewIdLl = 2131361823;

        public static int viewIdLl0 = 2131362948;

        public static int viewIdLm = 2131361824;

        public static int viewIdLm0 = 2131362950;

        public static int viewIdLn = 2131361825;

        public static int viewIdLn0 = 2131362983;

        public static int viewIdLo = 2131361826;

        public static int viewIdLo0 = 2131362984;

        public static int viewIdLp = 2131361827;

        public static int viewIdLq = 2131361828;

        public static int viewIdLr = 2131361829;

        public static int viewIdLs = 2131361830;

        public static int viewIdLt = 2131361831;

        public static int viewIdLu = 2131361832;

        public static int viewIdLv = 2131361833;

        public static int viewIdLw = 2131361834;

        public static int viewIdLx = 2131361835;

        public static int viewIdLy = 2131361836;

        public static int viewIdLz = 2131361837;

        public static int viewIdO = 2131362045;

        public static int viewIdP = 2131362150;

        public static int viewIdQ = 2131362283;

        public static int viewIdR = 2131362336;

        public static int viewIdS = 2131362342;

        public static int viewIdT = 2131362386;

        public static int viewIdU = 2131362396;

        public static int viewIdV = 2131362436;

        public static int viewIdW = 2131362437;

        public static int viewIdX = 2131362641;

        public static int viewIdY = 2131362645;

        public static int viewIdZ = 2131362646;

        private Id(){
        }
    }

    public static final class Layout{

        public static int layoutA = 2131427410;

        private Layout(){}
    }

    public static final class Menu{

        public static int menuA = 2131558477;

        public static int menuB = 2131558653;

        public static int menuC = 2131558654;

        public static int menuD = 2131558661;

        public static int menuE = 2131558662;

        public static int menuF = 2131558666;

        public static int menuG = 2131558667;

        private Menu(){}
    }

    public static final class Plurals{

        public static int pluralsA = 2131952674;

        private Plurals(){}
    }

    public static final class Strings{

        public static int stringsA = 2132017738;

        public static int stringsB = 2132017739;

        public static int stringsC = 2132017741;

        public static int stringsD = 2132017744;

        public static int stringsE = 2132017746;

        public static int stringsF = 2132018137;

        public static int stringsG = 2132018138;

        private Strings(){}
    }

    /**
     * Index fields without an initializer default to 0 and start a run: styleableB, styleableO,
     * styleableSmallB, styleableH2 and styleableQ.
     */
    public static final class Styleable{

        private Styleable(){}

        /**
         * styleableB (0) through styleableM (11) give twelve positions, matching the twelve
         * entries of styleableAttrsAll.
         */
        public static int styleableB;

        public static int styleableC = 1;

        public static int styleableD = 2;

        public static int styleableE = 3;

        public static int styleableF = 4;

        public static int styleableG = 5;

        public static int styleableH = 6;

        public static int styleableI = 7;

        public static int styleableJ = 8;

        public static int styleableK = 9;

        public static int styleableL = 10;

        public static int styleableM = 11;

        /**
         * styleableO (0) and styleableP (1) cover the two entries of styleableAttrsN.
         */
        public static int styleableO;

        public static int styleableP = 1;

        /**
         * Every array lists its values in ascending order. This one has five entries, so
         * styleableSmallE = 3 selects 2130968631, the value of attrA.
         */
        public static int[] styleableAttrsA = new int[]{16843173, 16843551, 16844359, 2130968631, 2130969321};

        /**
         * Eight values from 2130969193 to 2130969200, covered by styleableH2 (0) through
         * styleableSmallO (7). For example, styleableSmallK = 3 selects 2130969196, which is
         * attrE.
         */
        public static int[] styleableAttrsG = new int[]{2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200};

        /**
         * Ten entries, covered by styleableQ (0) through styleableSmallZ (9). For example,
         * styleableSmallW = 6 selects 2130969201, which is attrI.
         */
        public static int[] styleableAttrsP = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969191, 2130969201, 2130969202, 2130969203, 2130970042};

        public static int[] styleableAttrsAll = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

        /**
         * styleableSmallB through styleableSmallF run from 0 to 4, covering the five entries of
         * styleableAttrsA.
         */
        public static int styleableSmallB;

        public static int styleableSmallC = 1;

        public static int styleableSmallD = 2;

        public static int styleableSmallE = 3;

        public static int styleableSmallF = 4;

        public static int styleableH2;

        public static int styleableSmallI = 1;

        public static int styleableSmallJ = 2;

        public static int styleableSmallK = 3;

        public static int styleableSmallL = 4;

        public static int styleableSmallM = 5;

        public static int styleableSmallN = 6;

        public static int styleableSmallO = 7;

        public static int styleableQ;

        public static int styleableSmallR = 1;

        public static int styleableSmallS = 2;

        public static int styleableSmallT = 3;

        public static int styleableSmallU = 4;

        public static int styleableSmallV = 5;

        public static int styleableSmallW = 6;

        public static int styleableSmallX = 7;

        public static int styleableSmallY = 8;

        public static int styleableSmallZ = 9;

        public static int[] styleableAttrsN = new int[]{16843173, 16844052};
    }
}

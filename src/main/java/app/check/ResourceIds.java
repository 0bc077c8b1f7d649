/*
 * Holds integer identifiers in nested holders, one for each kind of packaged resource: attributes,
 * booleans, colours, drawables, views, raw files, layouts, strings, styles and styleables. Each
 * holder is final and has a private constructor, so it is never instantiated and its values are
 * read only through static fields. The fields are public static but not final, so any code can
 * overwrite them and every later reader sees the new value; because they are not compile-time
 * constants, they also cannot be used as switch case labels. StyleableIds links the holders: its
 * arrays repeat values found in AttrIds, and its small index fields fit as positions within those
 * arrays.
 */
package app.check;

/**
 * Collection of inner types contains packaging resource identifiers.
 */
public final class ResourceIds {

    // Hide default constructor.
    private ResourceIds() {
    }

    /**
     * Attribute identifiers; several of these values reappear inside the StyleableIds arrays, so
     * changing one here does not change the copy held in an array.
     */
    public static final class AttrIds {
        /**
         * attrResAUpper (2130970042) is the largest value in this holder and the last of the ten
         * entries in styleableAttrsAUpper.
         */
        public static int attrResAUpper = 2130970042;
        public static int attrResZ = 2130969831;
        public static int attrResTId = 2130969334;
        public static int attrResOId = 2130969203;
        public static int attrResNId = 2130969202;
        public static int attrResMId = 2130969201;
        public static int attrResLId = 2130969199;
        public static int attrResPId = 2130969263;
        public static int attrResRId = 2130969320;
        public static int attrResQId = 2130969264;
        public static int attrResKId = 2130969198;
        public static int attrResJId = 2130969197;
        public static int attrResIId = 2130969196;
        public static int attrResHId = 2130969194;
        public static int attrResGId = 2130969193;
        public static int attrResFId = 2130969191;
        public static int attrResEId = 2130968988;
        public static int attrResDId = 2130968925;
        public static int attrResCId = 2130968850;
        public static int attrResBId = 2130968743;
        /**
         * attrResB (2130968631) is the smallest value in this holder and sits at position 3 of
         * styleableAttrsA.
         */
        public static int attrResB = 2130968631;
        public static int attrResY = 2130969720;
        public static int attrResXId = 2130969395;
        public static int attrResUId = 2130969335;
        public static int attrResVId = 2130969384;
        public static int attrResWId = 2130969394;
        /**
         * attrResSId, attrResTId and attrResUId hold the consecutive values 2130969333 to
         * 2130969335 and fill positions 1 to 3 of styleableAttrsJ.
         */
        public static int attrResSId = 2130969333;

        /**
         * The private constructor keeps this holder a pure namespace: nothing outside the class
         * can create an instance.
         */
        private AttrIds() {
        }
    }

    /**
     * Boolean identifiers fall into two runs: boolResA to boolResKId cover 2131099741 to
     * 2131099751 without gaps, while boolResL, M, N and O lie apart, from 2131100495 upward.
     */
    public static final class BoolIds {
        public static int boolResN = 2131100512;
        public static int boolResL = 2131100495;
        public static int boolResM = 2131100496;
        public static int boolResO = 2131100515;
        public static int boolResJId = 2131099750;
        public static int boolResF = 2131099746;
        public static int boolResGId = 2131099747;
        public static int boolResHId = 2131099748;
        public static int boolResA = 2131099741;
        public static int boolResBId = 2131099742;
        public static int boolResCId = 2131099743;
        public static int boolResDId = 2131099744;
        public static int boolResIId = 2131099749;
        public static int boolResKId = 2131099751;
        public static int boolResEId = 2131099745;

        private BoolIds() {
        }
    }

    /**
     * Colour identifiers fall into two gap-free runs: colorResA to colorResGId span 2131165329 to
     * 2131165335, and colorResH to colorResVId span 2131166079 to 2131166093.
     */
    public static final class ColorIds {
        public static int colorResJ = 2131166081;
        public static int colorResKId = 2131166082;
        public static int colorResLId = 2131166083;
        public static int colorResMId = 2131166084;
        public static int colorResNId = 2131166085;
        public static int colorResOId = 2131166086;
        public static int colorResPId = 2131166087;
        public static int colorResQId = 2131166088;
        public static int colorResRId = 2131166089;
        public static int colorResD = 2131165332;
        public static int colorResEId = 2131165333;
        public static int colorResFId = 2131165334;
        public static int colorResGId = 2131165335;
        public static int colorResA = 2131165329;
        public static int colorResBId = 2131165330;
        public static int colorResCId = 2131165331;
        public static int colorResH = 2131166079;
        public static int colorResIId = 2131166080;
        /**
         * colorResT and colorResSId appear out of numeric order; the order of declaration has no
         * effect, and only the assigned values matter.
         */
        public static int colorResT = 2131166091;
        public static int colorResSId = 2131166090;
        public static int colorResVId = 2131166093;
        public static int colorResUId = 2131166092;

        private ColorIds() {
        }
    }

    /**
     * Drawable identifiers: drawableResA to drawableResSId run from 2131230991 to 2131231009 in
     * steps of one, while V to Z and the Upper-suffixed names lie in a separate band from
     * 2131231695 to 2131231707.
     */
    public static final class DrawableIds {
        public static int drawableResF = 2131230996;
        public static int drawableResGId = 2131230997;
        public static int drawableResHId = 2131230998;
        public static int drawableResIId = 2131230999;
        public static int drawableResJId = 2131231000;
        public static int drawableResKId = 2131231001;
        public static int drawableResLId = 2131231002;
        public static int drawableResMId = 2131231003;
        public static int drawableResDUpper = 2131231704;
        public static int drawableResY = 2131231698;
        public static int drawableResFUpper = 2131231706;
        public static int drawableResEUpper = 2131231705;
        public static int drawableResCUpper = 2131231702;
        public static int drawableResBUpper = 2131231701;
        public static int drawableResNId = 2131231004;
        public static int drawableResE = 2131230995;
        public static int drawableResSId = 2131231009;
        public static int drawableResD = 2131230994;
        public static int drawableResRId = 2131231008;
        public static int drawableResC = 2131230993;
        public static int drawableResZ = 2131231699;
        public static int drawableResWId = 2131231696;
        public static int drawableResXId = 2131231697;
        public static int drawableResPId = 2131231006;
        public static int drawableResB = 2131230992;
        public static int drawableResA = 2131230991;
        public static int drawableResQId = 2131231007;
        public static int drawableResV = 2131231695;
        /**
         * drawableResTId and drawableResUId (2131231125 and 2131231126) lie between the two main
         * bands.
         */
        public static int drawableResUId = 2131231126;
        public static int drawableResTId = 2131231125;
        public static int drawableResOId = 2131231005;
        public static int drawableResGUpper = 2131231707;
        public static int drawableResAUpper = 2131231700;

        private DrawableIds() {
        }
    }

    /**
     * View identifiers form the largest holder, ranging from viewResA (2131361812) to
     * viewResD0Upper (2131363053); viewResA to viewResZId run from 2131361812 to 2131361837
     * without gaps, and viewResAUpper continues at 2131361838.
     */
    public static final class ViewIds {
        public static int viewResPId = 2131361827;
        public static int viewResQId = 2131361828;
        public static int viewResRId = 2131361829;
        public static int viewResSId = 2131361830;
        public static int viewResTId = 2131361831;
        public static int viewResUId = 2131361832;
        public static int viewResVId = 2131361833;
        public static int viewResWId = 2131361834;
        public static int viewResXId = 2131361835;
        public static int viewResYId = 2131361836;
        public static int viewResF = 2131361817;
        public static int viewResGId = 2131361818;
        public static int viewResHId = 2131361819;
        public static int viewResIId = 2131361820;
        public static int viewResJId = 2131361821;
        public static int viewResKId = 2131361822;
        public static int viewResLId = 2131361823;
        public static int viewResMId = 2131361824;
        /**
         * Names that contain a 0, from viewResA0Id to viewResZ0Id, form their own group, all from
         * 2131362386 upward.
         */
        public static int viewResT0Id = 2131362933;
        public static int viewResVUpper = 2131362189;
        public static int viewResD = 2131361815;
        public static int viewResEId = 2131361816;
        public static int viewResBId = 2131361813;
        public static int viewResA = 2131361812;
        public static int viewResCId = 2131361814;
        public static int viewResZId = 2131361837;
        public static int viewResNId = 2131361825;
        public static int viewResOId = 2131361826;
        public static int viewResRUpper = 2131361954;
        public static int viewResUUpper = 2131362150;
        public static int viewResTUpper = 2131362129;
        public static int viewResSUpper = 2131362045;
        public static int viewResPUpper = 2131361915;
        public static int viewResJUpper = 2131361860;
        public static int viewResNUpper = 2131361878;
        public static int viewResMUpper = 2131361877;
        public static int viewResLUpper = 2131361867;
        public static int viewResKUpper = 2131361866;
        public static int viewResOUpper = 2131361911;
        public static int viewResIUpper = 2131361859;
        public static int viewResY0Id = 2131362948;
        public static int viewResXUpper = 2131362336;
        public static int viewResYUpper = 2131362342;
        public static int viewResWUpper = 2131362283;
        public static int viewResZUpper = 2131362347;
        public static int viewResQUpper = 2131361952;
        public static int viewResHUpper = 2131361857;
        public static int viewResGUpper = 2131361844;
        public static int viewResD0Id = 2131362434;
        public static int viewResJ0Id = 2131362646;
        public static int viewResI0Id = 2131362645;
        public static int viewResFUpper = 2131361843;
        public static int viewResEUpper = 2131361842;
        public static int viewResDUpper = 2131361841;
        public static int viewResCUpper = 2131361840;
        public static int viewResBUpper = 2131361839;
        public static int viewResAUpper = 2131361838;
        public static int viewResK0Id = 2131362647;
        public static int viewResS0Id = 2131362932;
        public static int viewResR0Id = 2131362931;
        public static int viewResQ0Id = 2131362930;
        public static int viewResX0Id = 2131362945;
        public static int viewResW0Id = 2131362944;
        public static int viewResV0Id = 2131362943;
        public static int viewResG0Id = 2131362640;
        public static int viewResF0Id = 2131362437;
        public static int viewResE0Id = 2131362436;
        public static int viewResU0Id = 2131362940;
        public static int viewResC0Id = 2131362426;
        public static int viewResB0Id = 2131362396;
        public static int viewResA0Id = 2131362386;
        public static int viewResZ0Id = 2131362950;
        public static int viewResP0Id = 2131362888;
        public static int viewResO0Id = 2131362886;
        public static int viewResH0Id = 2131362641;
        public static int viewResL0Id = 2131362799;
        public static int viewResM0Id = 2131362801;
        public static int viewResN0Id = 2131362802;
        /**
         * The four names ending in 0Upper hold the highest view values, 2131362983 to 2131363053.
         */
        public static int viewResA0Upper = 2131362983;
        public static int viewResB0Upper = 2131362984;
        public static int viewResC0Upper = 2131362997;
        public static int viewResD0Upper = 2131363053;

        /**
         * Same private-constructor rule as the other holders: ViewIds is reached only through its
         * static fields.
         */
        private ViewIds() {
        }
    }

    /**
     * rawResA (2131427342) and rawResBId (2131427410) are the only raw-file identifiers, and like
     * every field here they can be reassigned at run time.
     */
    public static final class RawIds {
        public static int rawResA = 2131427342;
        public static int rawResBId = 2131427410;

        private RawIds() {
        }
    }

    /**
     * Layout identifiers: layoutResA (2131558477) stands apart, while the other six cluster
     * between 2131558653 and 2131558667.
     */
    public static final class LayoutIds {
        public static int layoutResFId = 2131558666;
        public static int layoutResGId = 2131558667;
        public static int layoutResA = 2131558477;
        public static int layoutResBId = 2131558653;
        public static int layoutResCId = 2131558654;
        public static int layoutResDId = 2131558661;
        public static int layoutResEId = 2131558662;

        private LayoutIds() {
        }
    }

    /**
     * String identifiers: stringResA to stringResRId cover 2131951815 to 2131951832 in steps of
     * one, and stringResSId (2131952674) stands apart from them.
     */
    public static final class StringIds {
        public static int stringResMId = 2131951827;
        public static int stringResLId = 2131951826;
        public static int stringResOId = 2131951829;
        public static int stringResQId = 2131951831;
        public static int stringResPId = 2131951830;
        public static int stringResSId = 2131952674;
        public static int stringResNId = 2131951828;
        public static int stringResKId = 2131951825;
        public static int stringResHId = 2131951822;
        public static int stringResIId = 2131951823;
        public static int stringResDId = 2131951818;
        public static int stringResJId = 2131951824;
        public static int stringResFId = 2131951820;
        public static int stringResGId = 2131951821;
        public static int stringResA = 2131951815;
        public static int stringResBId = 2131951816;
        public static int stringResC = 2131951817;
        public static int stringResEId = 2131951819;
        public static int stringResRId = 2131951832;

        private StringIds() {
        }
    }

    /**
     * Style identifiers fall into three bands: styleResA to styleResEId (2132017738 to
     * 2132017746), styleResFId and styleResGId (2132018137 and 2132018138), and styleResHId
     * (2132018442).
     */
    public static final class StyleIds {
        public static int styleResEId = 2132017746;
        public static int styleResFId = 2132018137;
        public static int styleResBId = 2132017739;
        public static int styleResCId = 2132017741;
        public static int styleResA = 2132017738;
        public static int styleResGId = 2132018138;
        public static int styleResD = 2132017744;
        public static int styleResHId = 2132018442;

        private StyleIds() {
        }
    }

    /**
     * Pairs attribute arrays with index fields. Each array lists values in ascending order, and
     * the index fields hold values from 0 to 11, which fit as positions within those arrays. The
     * valid range of an index depends on the length of the array it is used with.
     */
    public static final class StyleableIds {
        public static int styleableIndexQId = 6;
        public static int styleableIndexIUpper = 7;
        public static int styleableIndexVId = 3;
        public static int styleableIndexJUpper = 8;
        public static int styleableIndexVUpper = 9;
        /**
         * styleableIndexVUpper and styleableIndexKUpper both hold 9, which is in range only for
         * arrays of ten or more entries, here styleableAttrsAUpper and styleableAttrsL.
         */
        public static int styleableIndexKUpper = 9;
        public static int styleableIndexOId = 4;
        /**
         * A field without an initializer, such as styleableIndexMUpper, takes Java's default value
         * of 0, which is the first position of any non-empty array.
         */
        public static int styleableIndexMUpper;
        public static int styleableIndexNUpper = 1;
        public static int styleableIndexE0Id = 2;
        public static int styleableIndexA0Id = 1;
        public static int styleableIndexOUpper = 2;
        public static int styleableIndexPUpper = 3;
        public static int styleableIndexRUpper = 5;
        public static int styleableIndexMId = 2;
        public static int styleableIndexQUpper = 4;
        public static int styleableIndexKId;
        public static int styleableIndexI0Id = 2;
        public static int styleableIndexBId;
        public static int styleableIndexCId = 1;
        public static int styleableIndexIId = 1;
        public static int styleableIndexTId = 1;
        public static int styleableIndexGUpper = 5;

        /**
         * styleableAttrsA has five entries, so positions 0 to 4 are valid; its entry at position 3
         * equals AttrIds.attrResB.
         */
        public static int[] styleableAttrsA = {16843173, 16843551, 16844359, 2130968631, 2130969321};

        public static int styleableIndexC0Id = 0;

        public static int styleableIndexUId = 2;

        public static int styleableIndexWId = 4;

        public static int styleableIndexFUpper = 4;
        public static int styleableIndexEUpper = 3;
        public static int styleableIndexDUpper = 2;
        public static int styleableIndexCUpper = 1;
        public static int styleableIndexH0Id = 1;
        public static int styleableIndexSId = 0;
        public static int styleableIndexZId = 7;
        /**
         * styleableIndexWUpper (10) and styleableIndexXUpper (11) exceed the length of every array
         * except styleableAttrsL, which has 12 entries.
         */
        public static int styleableIndexWUpper = 10;
        public static int styleableIndexYId = 6;
        public static int styleableIndexXUpper = 11;
        public static int styleableIndexXId = 5;
        public static int styleableIndexBUpper;
        public static int styleableIndexHUpper = 6;
        public static int styleableIndexSUpper = 6;
        public static int styleableIndexTUpper = 7;
        public static int styleableIndexUUpper = 8;
        public static int styleableIndexZUpper;
        public static int styleableIndexDId = 2;
        public static int styleableIndexD0Id = 1;
        public static int styleableIndexEId = 3;
        public static int styleableIndexFId = 4;
        public static int styleableIndexG0Id;
        public static int styleableIndexHId;
        public static int styleableIndexLId = 1;
        public static int styleableIndexNId = 3;
        public static int styleableIndexPId = 5;

        /**
         * styleableAttrsG holds the values of attrResRId and attrResZ, 2130969320 and 2130969831,
         * in ascending order.
         */
        public static int[] styleableAttrsG = {2130969320, 2130969831};
        /**
         * styleableAttrsJ opens with one value that has no AttrIds counterpart, followed by the
         * values of attrResSId, TId, UId, VId, WId and XId in ascending order.
         */
        public static int[] styleableAttrsJ = {16842931, 2130969333, 2130969334, 2130969335, 2130969384, 2130969394, 2130969395};
        /**
         * styleableAttrsR holds eight consecutive values starting at 2130969193; six of them match
         * attrResGId to attrResLId.
         */
        public static int[] styleableAttrsR = {2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200};
        /**
         * styleableAttrsAUpper ends with the values of attrResFId, MId, NId, OId and
         * attrResAUpper, so position 9 holds 2130970042.
         */
        public static int[] styleableAttrsAUpper = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969191, 2130969201, 2130969202, 2130969203, 2130970042};
        /**
         * styleableAttrsL is the longest array, with 12 entries, and none of them matches an
         * AttrIds field.
         */
        public static int[] styleableAttrsL = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        /**
         * styleableAttrsY shares its first entry, 16843173, with the first entry of
         * styleableAttrsA.
         */
        public static int[] styleableAttrsY = {16843173, 16844052};
        /**
         * styleableAttrsB0 holds the values of attrResCId, attrResPId and attrResQId, and
         * styleableAttrsF0 below holds those of attrResBId, attrResDId and attrResY, each in
         * ascending order.
         */
        public static int[] styleableAttrsB0 = {2130968850, 2130969263, 2130969264};
        public static int[] styleableAttrsF0 = {2130968743, 2130968925, 2130969720};

        // Hide default constructor.
        private StyleableIds() {
        }
    }
}

/*
 * Holds integer identifiers in nested holder classes, one int array built from some of them, and
 * position fields into that array. Every field is public static but not final, so the compiler
 * does not inline the values: readers fetch the current value at run time, and any code may
 * reassign them. Each holder has only a private constructor, so none is instantiated.
 */
package app.ids;

public final class ResIds {

    private ResIds() {
    }

    public static final class LayoutIds {

        public static int layoutIdA = 2130968748;
        public static int layoutIdB = 2130968749;
        public static int layoutIdC = 2130968750;
        public static int layoutIdD = 2130968752;
        public static int layoutIdE = 2130968753;
        public static int layoutIdF = 2130968754;
        public static int layoutIdG = 2130968755;
        public static int layoutIdH = 2130968977;
        public static int layoutIdI = 2130968978;
        public static int layoutIdJ = 2130968980;
        public static int layoutIdK = 2130968981;
        public static int layoutIdL = 2130968983;

        private LayoutIds() {
        }
    }

    public static final class StyleIds {

        public static int styleIdA = 2132017174;
        public static int styleIdB = 2132017454;
        public static int styleIdC = 2132017455;
        public static int styleIdD = 2132017456;

        private StyleIds() {
        }
    }

    public static final class ColorIds {

        public static int colorIdA = 2131099699;
        public static int colorIdB = 2131099700;
        public static int colorIdC = 2131099701;
        public static int colorIdD = 2131099702;

        private ColorIds() {
        }
    }

    public static final class DimenIds {

        public static int dimenIdA = 2131165273;
        public static int dimenIdB = 2131165274;
        public static int dimenIdC = 2131165275;

        private DimenIds() {
        }
    }

    public static final class StyleableIds {

        /**
         * Filled once, when StyleableIds initializes, from the LayoutIds values current at that
         * moment; reassigning a LayoutIds field later does not change this array. Its 13 entries
         * are in ascending numeric order: two fixed constants, then layoutIdA to layoutIdF and
         * layoutIdH to layoutIdL, with layoutIdG not included.
         */
        public static int[] styleableValues = {
                16843071,
                16843072,
                LayoutIds.layoutIdA,
                LayoutIds.layoutIdB,
                LayoutIds.layoutIdC,
                LayoutIds.layoutIdD,
                LayoutIds.layoutIdE,
                LayoutIds.layoutIdF,
                LayoutIds.layoutIdH,
                LayoutIds.layoutIdI,
                LayoutIds.layoutIdJ,
                LayoutIds.layoutIdK,
                LayoutIds.layoutIdL
        };

        /**
         * Positions into styleableValues: styleableIndexB through styleableIndexN map to 0 through
         * 12. For example, styleableIndexD = 2 selects layoutIdA and styleableIndexN = 12 selects
         * layoutIdL. Inserting or removing an array entry shifts every later position, so these
         * fields must be changed with it.
         */
        public static int styleableIndexB = 0;
        public static int styleableIndexC = 1;
        public static int styleableIndexD = 2;
        public static int styleableIndexE = 3;
        public static int styleableIndexF = 4;
        public static int styleableIndexG = 5;
        public static int styleableIndexH = 6;
        public static int styleableIndexI = 7;
        public static int styleableIndexJ = 8;
        public static int styleableIndexK = 9;
        public static int styleableIndexL = 10;
        public static int styleableIndexM = 11;
        public static int styleableIndexN = 12;

        private StyleableIds() {
        }
    }
}

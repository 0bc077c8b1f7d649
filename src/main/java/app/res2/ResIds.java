/*
 * Defines integer attribute identifiers, five int arrays that mix them with fixed numeric
 * constants, and small integer fields declared between the arrays. All fields are public static
 * and not final. The compiler therefore does not inline them, and each array copies the attribute
 * values that exist when StyleableIds initializes.
 */
package app.res2;

public final class ResIds {

    private ResIds() {
    }

    public static final class AttrIds {

        public static int attrIdA = 2130968578;
        public static int attrIdB = 2130968644;
        public static int attrIdC = 2130969040;
        public static int attrIdD = 2130969104;
        public static int attrIdE = 2130969117;
        public static int attrIdF = 2130969328;
        public static int attrIdG = 2130969529;
        public static int attrIdH = 2130969601;
        public static int attrIdI = 2130969654;
        public static int attrIdJ = 2130969655;
        public static int attrIdK = 2130969656;
        public static int attrIdL = 2130969657;
        public static int attrIdM = 2130969658;
        public static int attrIdN = 2130969710;
        public static int attrIdO = 2130969717;
        public static int attrIdP = 2130969813;
        public static int attrIdQ = 2130970046;

        private AttrIds() {
        }
    }

    public static final class StyleableIds {

        /**
         * Eleven entries in ascending numeric order; every array in this class is ascending as
         * well. valueLowerB, valueA and valueB (0, 1 and 2) are all valid positions in this array.
         */
        public static int[] styleableGroupA = {
                16842960,
                AttrIds.attrIdC, AttrIds.attrIdD, AttrIds.attrIdE, AttrIds.attrIdF,
                AttrIds.attrIdI, AttrIds.attrIdJ, AttrIds.attrIdK, AttrIds.attrIdL,
                AttrIds.attrIdM, AttrIds.attrIdN
        };

        public static int valueA = 1;
        public static int valueB = 2;
        public static int valueLowerB = 0;

        /**
         * Four entries: two fixed constants followed by attrIdB and attrIdH.
         */
        public static int[] styleableGroupM = {
                16842755, 16843245,
                AttrIds.attrIdB, AttrIds.attrIdH
        };

        public static int valueC = 1;
        public static int valueD = 2;
        public static int valueE = 3;
        public static int valueF = 4;
        public static int valueG = 5;
        public static int valueH = 6;
        public static int valueI = 7;
        public static int valueJ = 8;
        public static int valueK = 9;
        public static int valueL = 10;

        /**
         * Four entries: one fixed constant followed by attrIdA, attrIdG and attrIdQ.
         */
        public static int[] styleableGroupR = {
                16844014,
                AttrIds.attrIdA, AttrIds.attrIdG, AttrIds.attrIdQ
        };

        public static int valueN = 0;

        /**
         * A single entry, so 0 is its only valid position.
         */
        public static int[] styleableGroupW = {
                AttrIds.attrIdP
        };

        /**
         * Three entries; the constant 16842960 is also the first entry of styleableGroupA.
         */
        public static int[] styleableGroupY = {
                16842753, 16842960,
                AttrIds.attrIdO
        };

        public static int valueO = 1;
        public static int valueP = 2;
        public static int valueQ = 3;
        public static int valueS = 0;
        public static int valueT = 1;
        public static int valueU = 2;
        public static int valueV = 3;
        public static int valueX = 0;
        public static int valueZ = 0;

        private StyleableIds() {
        }
    }
}

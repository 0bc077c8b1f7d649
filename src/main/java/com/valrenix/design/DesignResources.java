package com.valrenix.design;

/** Resource ids the code reads through this class, taken from the generated R. */
public final class DesignResources {

    private DesignResources() {
    }

    public static final class DimenIds {

        private DimenIds() {
        }

        public static final int sound_correct = R.raw.sound_correct;
        public static final int sound_wrong = R.raw.sound_wrong;
    }

    public static final class DrawableResources {

        private DrawableResources() {
        }

        public static final int bg_answer_correct = R.drawable.bg_answer_correct;
        public static final int bg_answer_wrong = R.drawable.bg_answer_wrong;
    }
}

package com.valrenix.player;

/** Resource ids the code reads through this class, taken from the generated R. */
public final class PlayerResourceIds {

    private PlayerResourceIds() {
    }

    public static final class PrimaryResourceIds {

        private PrimaryResourceIds() {
        }

        public static final int view_micro_player = R.layout.view_micro_player;
        public static final int view_mini_player = R.layout.view_mini_player;
        public static final int view_nano_player = R.layout.view_nano_player;
    }

    public static final class ViewResIds {

        private ViewResIds() {
        }

        public static final int play_icon = R.id.play_icon;
        public static final int progress_indicator = R.id.progress_indicator;
        public static final int progress_view = R.id.progress_view;
        public static final int close_button = R.id.close_button;
    }
}

package com.valrenix.player;

/** Resource ids the code reads through this class, taken from the generated R. */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class ExtendedResourceIds {

        private ExtendedResourceIds() {
        }

        public static final int castReceiverAppId = R.string.castReceiverAppId;
        public static final int speed_label_1 = R.string.speed_label_1;
        public static final int speed_label_125 = R.string.speed_label_125;
        public static final int speed_label_175 = R.string.speed_label_175;
        public static final int speed_label_2 = R.string.speed_label_2;
    }

    public static final class layout {

        private layout() {
        }

        public static final int view_player = R.layout.view_player;
    }

    public static final class id {

        private id() {
        }

        public static final int info = R.id.info;
        public static final int title = R.id.title;
        public static final int cover = R.id.cover;
        public static final int seek_bar = R.id.seek_bar;
        public static final int big_title = R.id.big_title;
        public static final int remaining = R.id.remaining;
        public static final int main_title = R.id.main_title;
        public static final int swipe_container = R.id.swipe_container;
        public static final int root = R.id.root;
        public static final int more = R.id.more;
        public static final int play = R.id.play;
        public static final int speed = R.id.speed;
        public static final int position = R.id.position;
        public static final int forward = R.id.forward;
        public static final int rewind = R.id.rewind;
        public static final int play_icon = R.id.play_icon;
        public static final int auto_play = R.id.auto_play;
        public static final int next = R.id.next;
        public static final int previous = R.id.previous;
        public static final int sleep = R.id.sleep;
        public static final int bottom_container = R.id.bottom_container;
        public static final int auto_play_toggle = R.id.auto_play_toggle;
        public static final int speed_label = R.id.speed_label;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int ic_play = R.drawable.ic_play;
        public static final int ic_pause = R.drawable.ic_pause;
        public static final int accessibility_active = R.drawable.accessibility_active;
        public static final int accessibility_inactive = R.drawable.accessibility_inactive;
    }

    public static final class dimen {

        private dimen() {
        }

        public static final int cover_corner_radius = R.dimen.cover_corner_radius;
    }
}

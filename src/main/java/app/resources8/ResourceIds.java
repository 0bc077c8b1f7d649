/*
 * Copies ids from the generated R into constants grouped by nested classes. Each constant equals
 * its R field, so it is an int id that Android resources resolve, not the text, colour or layout
 * itself. Like any R id, it can differ between builds and should not be saved. The R prefix on
 * each line tells which resource kind it holds.
 */
package app.resources8;

import app.R;

/** Resource ids the code reads through this class, taken from the generated R. */
public final class ResourceIds {

    /**
     * Private constructors here and in each group keep these classes as holders of constants only.
     */
    private ResourceIds() {
    }

    /**
     * Groups are referenced as ResourceIds.Layout and so on; the package tells this class apart
     * from the other ResourceIds classes.
     */
    public static final class Layout {

        private Layout() {
        }

        public static final int activity_invite_friend = R.layout.activity_invite_friend;
    }

    public static final class Id {

        private Id() {
        }

        /**
         * View ids: findViewById finds them only inside a layout that declares them and returns
         * null elsewhere.
         */
        public static final int close_button = R.id.close_button;
        public static final int share_button = R.id.share_button;
        public static final int leaderboard_locked = R.id.leaderboard_locked;
        public static final int league_layout = R.id.league_layout;
        public static final int leaderboard_locked_text = R.id.leaderboard_locked_text;
        public static final int leaderboard_list = R.id.leaderboard_list;
        public static final int promotion_text = R.id.promotion_text;
        public static final int remaining_time = R.id.remaining_time;
        public static final int league_name = R.id.league_name;
        public static final int empty_layout = R.id.empty_layout;
        public static final int tab_layout = R.id.tab_layout;
        public static final int ac = R.id.ac;
        public static final int title = R.id.title;
        public static final int message = R.id.message;
        public static final int close = R.id.close;
        public static final int confirm = R.id.confirm;
        /**
         * R.id.manage_subscription here and R.string.manage_subscription in ResourceGroupR are
         * separate resources with the same name, so callers must go through the right group.
         */
        public static final int manage_subscription = R.id.manage_subscription;
        public static final int manage_subscription_label = R.id.manage_subscription_label;
        public static final int jm = R.id.jm;
        public static final int W0 = R.id.W0;
        public static final int z4 = R.id.z4;
        public static final int B4 = R.id.B4;
        public static final int I2 = R.id.I2;
        public static final int b5 = R.id.b5;
        public static final int a5 = R.id.a5;
        public static final int d5 = R.id.d5;
        public static final int c5 = R.id.c5;
        public static final int Kf = R.id.Kf;
        public static final int rm = R.id.rm;
        public static final int sm = R.id.sm;
        public static final int w5 = R.id.w5;
        public static final int i2 = R.id.i2;
        public static final int U0 = R.id.U0;
        public static final int g6 = R.id.g6;
        public static final int F1 = R.id.F1;
        public static final int Bh = R.id.Bh;
        public static final int a8 = R.id.a8;
        public static final int vh = R.id.vh;
        public static final int If = R.id.If;
        public static final int Jf = R.id.Jf;
        public static final int lh = R.id.lh;
        public static final int vm = R.id.vm;
        public static final int Ag = R.id.Ag;
        public static final int ym = R.id.ym;
        public static final int c2 = R.id.c2;
    }

    public static final class Strings {

        private Strings() {
        }

        /**
         * These three are R.layout ids.
         */
        public static final int activity_leaderboard = R.layout.activity_leaderboard;
        public static final int activity_subscription_reminder = R.layout.activity_subscription_reminder;
        public static final int activity_subscription_v1 = R.layout.activity_subscription_v1;
    }

    public static final class ResourceGroupR {

        private ResourceGroupR() {
        }

        /**
         * String ids; Context.getString turns each into text for the current locale.
         */
        public static final int reminder_title = R.string.reminder_title;
        public static final int reminder_title_highlight = R.string.reminder_title_highlight;
        public static final int reminder_message = R.string.reminder_message;
        public static final int subscription_title = R.string.subscription_title;
        public static final int manage_subscription = R.string.manage_subscription;
    }

    public static final class IdsGroupOne {

        private IdsGroupOne() {
        }

        /**
         * A colour id; ContextCompat.getColor or Resources.getColor gives the colour value.
         */
        public static final int accent = R.color.accent;
    }

    public static final class RawIds {

        private RawIds() {
        }

        public static final int e = R.raw.e;
        public static final int f = R.raw.f;
    }

    public static final class GroupOneIds {

        private GroupOneIds() {
        }

        public static final int Zg = R.dimen.Zg;
        public static final int Cg = R.dimen.Cg;
    }
}

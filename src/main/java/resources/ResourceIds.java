/*
 * Mirrors view, navigation, layout and string ids of the generated R class as constants in nested
 * holders. Id and id hold view ids, Layout, layout and LayoutResources hold layout ids,
 * ResourceGroupR holds one navigation graph id and Strings holds two string ids. Every nested
 * class has a private constructor and only public static final int fields, so each serves as a
 * namespace. Id and id, and Layout and layout, differ only in case but are separate classes with
 * different members, so a caller has to pick the right one.
 */
package resources;

/** Resource ids the code reads through this class, taken from the generated R. */
public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * View ids from several screens sit in one list: login controls, step and name containers, the
     * three period texts, question and answer views and the picture controls. A lookup by one of
     * these ids only finds a view inside a layout that declares it.
     */
    public static final class Id {

        private Id() {
        }

        public static final int login_link = R.id.login_link;
        public static final int submit_button = R.id.submit_button;
        public static final int loading_indicator = R.id.loading_indicator;
        public static final int switch_mode_text = R.id.switch_mode_text;
        public static final int terms_text = R.id.terms_text;
        public static final int step_container = R.id.step_container;
        public static final int name_container = R.id.name_container;
        public static final int back_button = R.id.back_button;
        public static final int description_text = R.id.description_text;
        public static final int period_7_text = R.id.period_7_text;
        public static final int period_14_text = R.id.period_14_text;
        public static final int period_30_text = R.id.period_30_text;
        public static final int instruction_text = R.id.instruction_text;
        public static final int question_text = R.id.question_text;
        public static final int answer_container = R.id.answer_container;
        public static final int answers_recycler = R.id.answers_recycler;
        public static final int answers_status_text = R.id.answers_status_text;
        public static final int image_container = R.id.image_container;
        public static final int picture_view = R.id.picture_view;
        public static final int copyright_button = R.id.copyright_button;
    }

    public static final class ResourceGroupR {

        private ResourceGroupR() {
        }

        /**
         * This comes from R.navigation, so it names a navigation graph resource rather than a view
         * or layout.
         */
        public static final int login = R.navigation.login;
    }

    public static final class Layout {

        private Layout() {
        }

        public static final int activity_registration = R.layout.activity_registration;
        public static final int activity_how_it_works = R.layout.activity_how_it_works;
    }

    public static final class layout {

        private layout() {
        }

        public static final int activity_profile = R.layout.activity_profile;
    }

    /**
     * This is the lower-case twin of Id and holds profile screen view ids. None of its names
     * repeat those in Id.
     */
    public static final class id {

        private id() {
        }

        public static final int name_text = R.id.name_text;
        public static final int profile_image = R.id.profile_image;
        public static final int knowledge_points_text = R.id.knowledge_points_text;
        public static final int settings_button = R.id.settings_button;
        public static final int days_in_streak_text = R.id.days_in_streak_text;
        public static final int tab_layout = R.id.tab_layout;
    }

    public static final class Strings {

        private Strings() {
        }

        public static final int answer_correct = R.string.answer_correct;
        public static final int answer_incorrect_with_solution = R.string.answer_incorrect_with_solution;
    }

    public static final class LayoutResources {

        private LayoutResources() {
        }

        public static final int fragment_quiz_order_items = R.layout.fragment_quiz_order_items;
    }
}

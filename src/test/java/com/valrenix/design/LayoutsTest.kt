/*
 * Checks layouts under the app's theme. One test inflates every XML file in the layout source
 * directory and gathers all failures into a single assertion message. The other inflates each
 * layout listed in screens and asserts that every listed id resolves to a view in it. Names become
 * resource ids through getIdentifier, which gives 0 for an unknown name. So a misspelled layout
 * fails to inflate, and a misspelled id finds no view.
 */
package com.valrenix.design

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Every layout inflates under the app's theme, and each screen's layout holds the views its activity looks up. */
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    /**
     * Inflation resolves theme attributes from Theme_App through this wrapper rather than from the
     * application's own theme.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_App)

    /** The ids each activity finds in its layout (from the activities' findViewById and binding calls). */
    private val screens = mapOf(
        "activity_achievements" to "badges_placeholder badges_recycler daily_missions_card daily_missions_recycler monthly_mission_card monthly_mission_date monthly_mission_days_left monthly_mission_goal monthly_mission_image monthly_mission_placeholder monthly_mission_progress monthly_mission_progress_text monthly_mission_subtitle monthly_mission_title tab_layout",
        "activity_copyright" to "close_button copyright_container copyright_message copyright_value",
        "activity_forgot_password" to "back_button cancel_button email_input email_layout legal_text submit_button success_layout",
        "activity_home_filters" to "apply_button categories_recycler close_button loading_view title_text",
        "activity_how_it_works" to "back_button description_text period_14_text period_30_text period_7_text",
        "activity_image" to "close_button zoomable_image",
        "activity_invite_friend" to "close_button share_button",
        "activity_leaderboard" to "empty_layout leaderboard_list leaderboard_locked leaderboard_locked_text league_layout league_name promotion_text remaining_time tab_layout",
        "activity_login" to "close_button email_input email_layout footer_layout forgot_password_button large_space login_button password_input password_layout progress_indicator sign_up_link title_text",
        "activity_main" to "Ab N1 O1 ac action_button bottom_bar cover duration header_title heart_count recycler_view scroll_arrow subtitle tab_layout title top_bar_filter",
        "activity_onboarding" to "button_layout continue_button promo_code_apply promo_code_input promo_code_skip root rv1",
        "activity_onboarding_v2" to "A2 Ag Aj B4 Bh Ch F1 I2 If Jf Kf Og P6 Pg Q8 Qg R3 Rg Sg Tg U0 W0 a8 animation_background animation_tag animation_title animation_view animation_view_holder animation_view_holder_inner answers_list b5 buttonLayout c2 c6 categories_list categories_next contentLayout d5 expand_wrapper g6 i2 input_next jb jm lh mainLayout main_title next_button_container onboarding_root options_container options_scroll primary_image primary_text recyclerView1 recyclerView2 recyclerView3 rm rootLayout scrollView secondary_content secondary_image secondary_text slider slider_bottom sm story_progress story_title switch_holder tb vh vm w5 waves_left waves_right xm ym z4 zg",
        "activity_playlist_quiz" to "close_button hearts_count progress_indicator quiz_container",
        "activity_profile" to "days_in_streak_text heart_1 heart_2 heart_3 heart_4 heart_5 knowledge_points_text name_text profile_image settings_button tab_layout",
        "activity_quiz" to "close_button hearts loading progress quiz_container",
        "activity_registration" to "back_button description_text email_input email_layout extra_layout helper_text loading_indicator login_link name_container name_input name_layout password_input password_layout progress_bar step_container submit_button switch_mode_text terms_text",
        "activity_settings" to "account_email account_id account_name close debug_info delete_account dpi feedback instagram invite_friend language language_container logout manage_subscription nickname nickname_text privacy profile referral_code reminders report_bug restore_purchases restore_purchases_divider subscription_status terms upgrade version",
        "activity_subscription_plan" to "close more_options plans_container submit subtitle title",
        "activity_subscription_reminder" to "close confirm message title",
        "activity_subscription_v1" to "close confirm manage_subscription manage_subscription_label title",
        "activity_welcome_v2" to "agreement_text continue_button login_button logo progress_indicator",
    )

    @Test
    fun everyLayoutInflates() {
        // The path is relative to the process's working directory, and list() returns null,
        // failing the !!, when that directory is missing. Stripping ".xml" turns a file name into
        // its resource name.
        val failed = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.mapNotNull { name ->
            try {
                // Attaching to a fresh FrameLayout gives each layout a parent, which lets merge
                // roots inflate and parent layout params apply.
                LayoutInflater.from(context)
                    .inflate(context.resources.getIdentifier(name, "layout", context.packageName), FrameLayout(context), true)
                // null marks success, so mapNotNull keeps only the failure messages, each naming
                // its layout and exception.
                null
            } catch (e: Exception) {
                "$name: $e"
            }
        }
        // All failures show at once, one per line, rather than stopping at the first.
        assertTrue(failed.joinToString("\n"), failed.isEmpty())
    }

    @Test
    fun screensHoldTheViewsTheirActivitiesLookUp() {
        val resources = context.resources
        for ((layout, ids) in screens) {
            // Each listed layout is inflated afresh and searched only within its own view tree.
            val root = LayoutInflater.from(context)
                .inflate(resources.getIdentifier(layout, "layout", context.packageName), FrameLayout(context), true)
            // Extra spaces in an id list yield empty strings, which are skipped.
            for (id in ids.split(" ").filter { it.isNotEmpty() }) {
                // The message names the layout and the id that was not found.
                assertNotNull("$layout has no $id", root.findViewById(resources.getIdentifier(id, "id", context.packageName)))
            }
        }
    }
}

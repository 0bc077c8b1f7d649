package app.question

import app.R

/**
 * The single-choice questions of the onboarding: the question text, the mascot image (plain and
 * after an answer is picked), the background, and per answer row its text, the key saved for it,
 * its icon and its secondary text. The lists an entry fills are as long as `answers`.
 */
enum class QuestionType(
    val question: Int,
    val dottieIcon: Int,
    val dottieSelected: Int,
    val background: Int,
    val answers: List<Int>,
    val answersKeys: List<String> = emptyList(),
    val iconResources: List<Int?> = emptyList(),
    val answersSecondary: List<Int?> = emptyList()
) {

    // Row 0 is the referral code answer: it adds the promo code step.
    ReferralType(
        R.string.howDidYouHearTitle,
        R.drawable.onboarding_q_dottie,
        R.drawable.onboarding_q_dottie_selected,
        R.drawable.onboarding_q_background,
        listOf(
            R.string.onboarding_q_referral_code,
            R.string.friends_family,
            R.string.onboarding_q_referral_social,
            R.string.onboarding_q_referral_search,
            R.string.onboarding_q_referral_store,
            R.string.Other
        )
    ),

    KnowledgeRate(
        R.string.rateKnowledgeTitle,
        R.drawable.onboarding_q_dottie,
        R.drawable.onboarding_q_dottie_selected,
        R.drawable.onboarding_q_background,
        listOf(R.string.onboarding_very_good, R.string.onboarding_good, R.string.okayish, R.string.not_that_good),
        listOf("very_good", "good", "okayish", "not_that_good"),
        listOf(R.drawable.iconverygood, R.drawable.icongood, R.drawable.iconokayish, R.drawable.iconnotthatgood)
    ),

    ReasonForUsingApp(
        R.string.improveKnowledgeTitle,
        R.drawable.onboarding_q_dottie,
        R.drawable.onboarding_q_dottie_selected,
        R.drawable.onboarding_q_background,
        listOf(
            R.string.onboarding_v3_better_small_talk,
            R.string.onboarding_v3_for_fun,
            R.string.onboarding_v3_boost_career,
            R.string.onboarding_v3_productive_pastime,
            R.string.onboarding_v3_develop_interests,
            R.string.other
        ),
        listOf(
            "better_small_talk",
            "just_for_fun",
            "for_work_and_career",
            "productive_pastime",
            "to_discover_new_interests",
            "other"
        ),
        listOf(
            R.drawable.iconmessagesbubbleshare,
            R.drawable.iconnauticalsportswaterskiing,
            R.drawable.iconiconforwork,
            R.drawable.iconcraftsorigami,
            R.drawable.iconheadidea,
            R.drawable.iconother
        )
    ),

    // The one answer text takes the minutes: rows 0 to 3 are 10, 20, 30 and 40 minutes a day.
    DailyTarget(
        R.string.onboarding_q_daily_target,
        R.drawable.onboarding_q_dottie,
        R.drawable.onboarding_q_dottie_selected,
        R.drawable.onboarding_q_background,
        List(4) { R.string.onboarding_q_daily_minutes },
        listOf("10", "20", "30", "40")
    ),

    NotificationScreen(
        R.string.lay_turn_on_notifications,
        R.drawable.onboarding_q_dottie,
        R.drawable.onboarding_q_dottie_selected,
        R.drawable.onboarding_q_background,
        listOf(R.string.onboarding_q_notifications_yes, R.string.onboarding_q_notifications_no)
    )
}

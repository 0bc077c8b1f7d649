/*
 * Maps each OnboardingScreen value to what its page shows and collects: category, image, subtitle,
 * background, summary, title and button resources, the answer key and option list, and flags for
 * multi-select, skipping, optional display and progress counting. Most mappings match enum
 * constants by name, but getScreenButtonRes and isScreenSkippable match by ordinal, so reordering
 * or inserting constants in OnboardingScreen silently changes their results. Zero, null or an
 * empty string mark a screen with no value, and getScreenTitle and isCountable depend on those
 * markers.
 */
package app.analytics

import app.onboarding.OnboardingScreen
import app.resources.ResourceIds
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.logging.Console
import com.valrenix.screens.onboarding.AcquisitionSource
import com.valrenix.screens.onboarding.AgeRange
import com.valrenix.screens.onboarding.OnboardingOption
import com.valrenix.screens.onboarding.OnboardingPurpose
import com.valrenix.screens.onboarding.OnboardingRating
import com.valrenix.screens.onboarding.OnboardingTopic

/**
 * Every question screen shares one category drawable, and every other screen gets 0, which
 * isCountable reads as not counted in the progress header.
 */
internal fun OnboardingScreen.getScreenCategory(): Int = when (this) {
    OnboardingScreen.V2HowDidYouHearAboutYunoScreen,
    OnboardingScreen.V2HowOldAreYouScreen,
    OnboardingScreen.V2RateGeneralKnowledgeScreen,
    OnboardingScreen.V2ImproveGeneralKnowledgeGrouped,
    OnboardingScreen.V2TopicInterestedIn,
    OnboardingScreen.V2ReminderScreen -> ResourceIds.DrawableIds.questionCategory

    else -> 0
}

/**
 * Returns null rather than 0 for a screen without an image, so callers must handle the nullable
 * result.
 */
internal fun OnboardingScreen.getScreenImageRes(): Int? = when (this) {
    OnboardingScreen.V2WelcomeScreen -> ResourceIds.Strings.welcomeImage
    OnboardingScreen.V2NoAIScreen -> ResourceIds.Strings.noAiImage
    OnboardingScreen.V2ReviewScreen -> ResourceIds.Strings.reviewImage
    OnboardingScreen.V2OnboardingTopicRateChooser -> ResourceIds.Strings.topicRateChooserImage
    OnboardingScreen.V2JourneyPreparingScreen -> ResourceIds.Strings.journeyPreparingImage
    OnboardingScreen.V2OnboardingQuiz -> ResourceIds.Strings.quizImage
    OnboardingScreen.V2OnboardingStory -> ResourceIds.Strings.storyImage
    else -> null
}

/**
 * Always yields one of three resources; any screen not listed falls back to the default subtitle.
 */
internal fun OnboardingScreen.getScreenSubtitleRes(): Int = when (this) {
    OnboardingScreen.V2ImproveGeneralKnowledgeGrouped,
    OnboardingScreen.V2RateGeneralKnowledgeScreen,
    OnboardingScreen.V2ReminderScreen,
        -> ResourceIds.DrawableIds.subtitleKnowledgeAndReminder

    OnboardingScreen.V2HowDidYouHearAboutYunoScreen,
    OnboardingScreen.V2TopicInterestedIn,
        -> ResourceIds.DrawableIds.subtitleReferralAndTopics

    else -> ResourceIds.DrawableIds.subtitleDefault
}

/**
 * Only the welcome and journey-growth screens get their own background, and every other screen
 * uses the default one.
 */
internal fun OnboardingScreen.getScreenBackgroundRes(): Int = when (this) {
    OnboardingScreen.V2WelcomeScreen -> ResourceIds.ResourceGroupR.welcomeBackground
    OnboardingScreen.V2JourneyGrowthScreen -> ResourceIds.ResourceGroupR.journeyGrowthBackground
    else -> ResourceIds.ResourceGroupR.defaultBackground
}

/**
 * The five screens given a key here are exactly the five that getScreenOptions gives options for;
 * any other screen gets an empty string.
 */
internal fun OnboardingScreen.getScreenAnswerKey(): String = when (this) {
    OnboardingScreen.V2HowOldAreYouScreen -> "ageGroup"
    OnboardingScreen.V2HowDidYouHearAboutYunoScreen -> "refferalTypes"
    OnboardingScreen.V2RateGeneralKnowledgeScreen -> "knowledgeRate"
    OnboardingScreen.V2TopicInterestedIn -> "favoriteCategoryIds"
    OnboardingScreen.V2ImproveGeneralKnowledgeGrouped -> "knowledgeImproveReason"

    else -> ""
}

/**
 * entries keeps declaration order, so the order of constants in each option enum is the order of
 * the returned list.
 */
internal fun OnboardingScreen.getScreenOptions(): List<OnboardingOption>? = when (this) {

    OnboardingScreen.V2HowOldAreYouScreen -> AgeRange.entries
    OnboardingScreen.V2HowDidYouHearAboutYunoScreen -> AcquisitionSource.entries
    OnboardingScreen.V2RateGeneralKnowledgeScreen -> OnboardingRating.entries
    OnboardingScreen.V2TopicInterestedIn -> OnboardingTopic.entries
    OnboardingScreen.V2ImproveGeneralKnowledgeGrouped -> OnboardingPurpose.entries

    else -> null
}

/**
 * Only four screens have a summary, and 0 means the screen shows none.
 */
internal fun OnboardingScreen.getScreenSummaryRes(): Int = when (this) {

    OnboardingScreen.V2NoAIScreen -> ResourceIds.ResourceGroupR.noAiSummary
    OnboardingScreen.V2ReviewScreen -> ResourceIds.ResourceGroupR.reviewSummary
    OnboardingScreen.V2JourneyGrowthScreen -> ResourceIds.ResourceGroupR.journeyGrowthSummary
    OnboardingScreen.V2OnboardingQuiz -> ResourceIds.ResourceGroupR.quizSummary

    else -> 0
}

/**
 * Screens not listed, such as V2OnboardingQuiz and V2OnboardingStory, get 0, which getScreenTitle
 * treats as having no title.
 */
internal fun OnboardingScreen.getScreenTitleRes(): Int {

    return when (this) {

        OnboardingScreen.V2WelcomeScreen -> ResourceIds.ResourceGroupR.welcomeTitle
        OnboardingScreen.V2NoAIScreen -> ResourceIds.ResourceGroupR.noAiTitle
        OnboardingScreen.V2ReviewScreen -> ResourceIds.ResourceGroupR.reviewTitle
        OnboardingScreen.V2WelcomeAboardScreen -> ResourceIds.ResourceGroupR.welcomeAboardTitle
        OnboardingScreen.V2PersonalizeStartScreen -> ResourceIds.ResourceGroupR.personalizeStartTitle
        OnboardingScreen.V2JourneyPreparingScreen -> ResourceIds.ResourceGroupR.journeyPreparingTitle
        OnboardingScreen.V2JourneyGrowthScreen -> ResourceIds.ResourceGroupR.journeyGrowthTitle
        OnboardingScreen.V2HowDidYouHearAboutYunoScreen -> ResourceIds.ResourceGroupR.howDidYouHearTitle
        OnboardingScreen.V2HowOldAreYouScreen -> ResourceIds.ResourceGroupR.howOldAreYouTitle
        OnboardingScreen.V2RateGeneralKnowledgeScreen -> ResourceIds.ResourceGroupR.rateKnowledgeTitle
        OnboardingScreen.V2OnboardingTopicRateChooser -> ResourceIds.ResourceGroupR.topicRateChooserTitle
        OnboardingScreen.V2TopicInterestedIn -> ResourceIds.ResourceGroupR.topicInterestedTitle
        OnboardingScreen.V2ReminderScreen -> ResourceIds.ResourceGroupR.reminderTitle
        OnboardingScreen.V2ImproveGeneralKnowledgeGrouped -> ResourceIds.ResourceGroupR.improveKnowledgeTitle

        else -> 0
    }
}

/**
 * Any id that is not above 0 counts as missing. For example, V2OnboardingQuiz has no title case,
 * so it logs a warning and returns an empty string instead of calling getString.
 */
internal fun OnboardingScreen.getScreenTitle(): String {

    val h = getScreenTitleRes()

    if (h > 0) {

        return BaseApplication.takeContext().getString(h)
    }

    Console.warning("Could not obtain the title value for the screen '$this'")

    return ""
}

// Screens are matched by their position in OnboardingScreen
internal fun OnboardingScreen.getScreenButtonRes(): Int? = when (ordinal) {

    // Ordinals 17 through 22 share the question button. For example, the screen at ordinal 20
    // returns questionButton, while the one at ordinal 13 has no case and returns null.
    17, 18, 19, 20, 21, 22,

        -> ResourceIds.Strings.questionButton

    10 -> ResourceIds.Strings.storyButton

    12 -> ResourceIds.Strings.personalizeStartButton

    11 -> ResourceIds.Strings.quizButton

    24 -> ResourceIds.Strings.journeyPreparingButton

    23 -> ResourceIds.Strings.topicRateChooserButton

    else -> null
}

/**
 * Only V2TopicInterestedIn accepts several selections, and every other screen returns false.
 */
internal fun OnboardingScreen.isMultiSelectScreen(): Boolean = when (this) {
    OnboardingScreen.V2TopicInterestedIn -> true
    else -> false
}

// Screens are matched by their position in OnboardingScreen
internal fun OnboardingScreen.isScreenSkippable(): Boolean = when (ordinal) {

    // Ordinals 9 to 16 and 24 to 26 cannot be skipped, and every other ordinal, including any
    // above 26, is skippable. For example, ordinal 8 returns true and ordinal 9 returns false.
    9, 10, 11, 12, 13, 14, 15, 16, 24, 25, 26,

        -> false

    else -> true
}

/**
 * Four named screens are optional, and every other screen returns false.
 */
internal fun OnboardingScreen.isScreenOptional(): Boolean = when (this) {

    OnboardingScreen.V2NoAIScreen,
    OnboardingScreen.V2ReviewScreen,
    OnboardingScreen.V2OnboardingQuiz,
    OnboardingScreen.V2OnboardingStory,

        -> true

    else -> false
}

/**
 * A screen counts in the progress header when it asks the user a question.
 */
internal fun OnboardingScreen.isCountable(): Boolean = getScreenCategory() != 0

package app.onboarding

/**
 * Entries are looked up by their screen string, not their name, so these strings must stay unique
 * and unchanged. Several V2 entries carry no V2 suffix in their string.
 */
enum class OnboardingScreen(val screen: String) {
    PromoCode("promoCode"), ReferralType("referralType"), DailyTarget("dailyTargetScreen"), ReasonForUsingApp("reasonsScreen"), KnowledgeRate(
        "knowledgeRatingScreen"
    ),
    FavouriteCategory(
        "favouriteCategory"
    ),

    NotificationScreenA("notificationsEnableScreenA"), NotificationScreenB("notificationsEnableScreenB"), NotificationScreenC(
        "notificationsEnableScreenC"
    ),
    V2WelcomeScreen("welcomeScreenV2"),
    V2OnboardingStory("onboardingStory"),
    V2NoAIScreen("noAIScreenV2"),
    V2OnboardingQuiz("onboardingQuiz"),
    V2ReviewScreen("reviewScreenV2"),
    V2JourneyGrowthScreen("journeyGrowthScreen"),
    V2AuthScreen("authScreenV2"),
    V2PersonalizeStartScreen("personalizeStartScreenV2"),
    V2HowDidYouHearAboutYunoScreen("howDidYouHearAboutYunoScreenV2"),
    V2HowOldAreYouScreen("howOldAreYouScreenV2"),
    V2RateGeneralKnowledgeScreen("rateGeneralKnowledgeScreenV2"),
    V2ImproveGeneralKnowledgeGrouped("improveGeneralKnowledgeGroupedV2"),
    V2TopicInterestedIn("topicInterestedIn"),
    V2ReminderScreen("reminderScreenV2"),
    V2OnboardingTopicRateChooser("onboardingTopicRateChooser"),
    V2JourneyPreparingScreen("journeyPreparingScreenV2"),
    V2WelcomeAboardScreen("welcomeAboardScreenV2"),
    V2SubscriptionScreens("subscriptionScreens");

    companion object {
        fun findByScreen(screen: String): OnboardingScreen? {
            // The match is exact and case-sensitive. An unknown string gives null, and with
            // duplicates the first declared entry wins.
            return entries.find { it.screen == screen }
        }
    }
}

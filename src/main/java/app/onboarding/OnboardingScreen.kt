/*
 * Maps each onboarding screen to the string key it is known by, and turns such a key back into a
 * screen. Lookups go through findByScreen, which compares keys exactly, so a key that differs in
 * case or has stray spaces yields null rather than a screen.
 */
package app.onboarding

/**
 * The screen property is the external key, and declaration order is the order that entries
 * iterates in, so findByScreen checks screens from PromoCode down to V2SubscribingScreen.
 */
enum class OnboardingScreen(val screen: String) {
    /**
     * Keys follow no single pattern from the constant names, so each key must be copied exactly
     * and never derived from a name: DailyTarget maps to "dailyTargetScreen", and KnowledgeRate
     * maps to "knowledgeRatingScreen".
     */
    PromoCode("promoCode"), ReferralType("referralType"), DailyTarget("dailyTargetScreen"), ReasonForUsingApp("reasonsScreen"), KnowledgeRate(
        "knowledgeRatingScreen"
    ),
    FavouriteCategory(
        "favouriteCategory"
    ),

    /**
     * The three notification variants differ only in their last letter, so the A, B and C keys
     * must stay distinct for lookup to tell them apart.
     */
    NotificationScreenA("notificationsEnableScreenA"), NotificationScreenB("notificationsEnableScreenB"), NotificationScreenC(
        "notificationsEnableScreenC"
    ),
    V2WelcomeScreen("welcomeScreenV2"),
    /**
     * V2OnboardingStory ("onboardingStory") carries no V2 suffix in its key, and V2OnboardingQuiz
     * ("onboardingQuiz") is a separate entry from V2OnboardingQuizScreen
     * ("onboardingQuizScreenV2").
     */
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
    V2SubscriptionScreens("subscriptionScreens"),

    // Screens of the other flows the onboarding activity can show; the remote configuration names
    // none of them by default.
    NotificationScreenPostInit("notificationsEnableScreenPostInit"),
    NotificationScreenPrePaywall("notificationsEnableScreenPrePaywall"),
    NotificationScreenPostSellingA("notificationsEnableScreenPostSellingA"),
    NotificationScreenPostSellingB("notificationsEnableScreenPostSellingB"),
    NotificationScreenPostSellingC("notificationsEnableScreenPostSellingC"),
    TodoTicks("todoTicks"),
    V2AccountScreen("accountScreenV2"),
    V2SignUpScreen("signUpScreenV2"),
    V2SignInScreen("signInScreenV2"),
    V2EmailScreen("emailScreenV2"),
    V2PasswordScreen("passwordScreenV2"),
    V2ProfileScreen("profileScreenV2"),
    V2RegistrationTypes("registrationTypesV2"),
    V2IntroScreen("introScreenV2"),
    V2LoadingScreen("loadingScreenV2"),
    V2OnboardingStartScreen("onboardingStartScreenV2"),
    V2OnboardingAnimationScreen("onboardingAnimationScreenV2"),
    V2OnboardingFactsScreen("onboardingFactsScreenV2"),
    V2OnboardingAwardScreen("onboardingAwardScreenV2"),
    V2OnboardingQuizScreen("onboardingQuizScreenV2"),
    V2OnboardingProgressScreen("onboardingProgressScreenV2"),
    V2OnboardingSelectTypeScreen("onboardingSelectTypeScreenV2"),
    V2PersonalizeIntroScreen("personalizeIntroScreenV2"),
    V2PersonalizeGreetingScreen("personalizeGreetingScreenV2"),
    V2PersonalizeDoneScreen("personalizeDoneScreenV2"),
    V2CurrentChallengeOnboarding("currentChallengeOnboardingV2"),
    V2MainGoalWithYunoScreen("mainGoalScreenV2"),
    V2SubscribingScreen("subscribingScreenV2");

    companion object {
        /**
         * Returns the first entry whose key equals the argument, or null for an empty or unknown
         * key; if two entries shared a key, the later one could never be found.
         */
        fun findByScreen(screen: String): OnboardingScreen? {
            return entries.find { it.screen == screen }
        }
    }
}

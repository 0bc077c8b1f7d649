package app.onboarding

/**
 * The "homepage" remote config value of the onboarding. The app keeps it in its configuration
 * as it came and reads none of its fields.
 */
class OnboardingHomepage

/*
 * Lists the story categories with their lowercase string keys, and findByCategory returns the
 * first entry whose key matches exactly, or null.
 */
package app.onboarding

enum class OnboardingStoryCategory(val category: String) {
    ARCHITECTURE("architecture"), ART("art"), ECONOMY("economy"), GEOGRAPHY("geography"), HEALTH(
        "health"
    ),
    HISTORY("history"),
    LITERATURE("literature"),
    MIXED("mixed"),
    MUSIC("music"),
    MYTHOLOGY("mythology"),
    NATURE("nature"),
    PHILOSOPHY("philosophy"),
    POLITICS("politics"),
    RELIGION("religion"),
    SCIENCE("science"),
    TECHNOLOGY("technology");

    companion object {

        /**
         * Matching is case-sensitive, so "Art" returns null.
         */
        fun findByCategory(value: String) = entries.firstOrNull { it.category == value }
    }
}

package com.valrenix.screens.onboarding

import app.async.ResultHandler
import app.onboarding.OnboardingCategory
import app.onboarding.OnboardingHomepage
import app.onboarding.OnboardingScreen
import app.onboarding.OnboardingStory
import app.onboarding.OnboardingTopic
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.yieldWhile
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.services.onboarding.OnboardingService
import com.valrenix.core.settings.SettingsManager
import com.valrenix.screens.YunoActivity
import java.util.UUID

/**
 * Onboarding delegate whose answers come from the onboarding configuration. When no configuration
 * is present, flags read false, text reads empty and lists come back empty.
 */
abstract class OnboardingBaseActivity : YunoActivity(), OnboardingService.Actions {

    private val logTag = "OnboardingBaseActivity ::"

    override fun getLogTag() = logTag

    override val isBackEnabled: Boolean = true

    companion object {

        /**
         * Companion state, so every onboarding activity in the process shares it.
         */
        var currentScreen: OnboardingScreen? = null

        var screens: List<OnboardingScreen> = ArrayList()

        /**
         * The from argument only labels the log lines. Titles that OnboardingScreen.fromName does
         * not resolve are dropped. Any exception gives an empty list instead of propagating.
         */
        fun loadScreens(from: String): List<OnboardingScreen> {

            val tag = "Onboarding screens :: Get :: From = '$from' ::"

            Console.log("$tag START")

            return try {

                val screens = mutableListOf<OnboardingScreen>()
                val screenTitles = OnboardingManager.obtain().categoryTitles(from = 2)

                Console.log("$tag RAW: ${screenTitles.size}")

                screenTitles.forEach { screenName ->

                    val screen = OnboardingScreen.fromName(screenName)

                    if (screen != null) {

                        screens.add(screen)
                    }
                }

                // An empty result is logged as an error but still returned, so callers must handle
                // an empty list.
                if (screens.isEmpty()) {

                    Console.error("$tag END: Empty screens")

                    return screens
                }

                Console.log("$tag END: Screens = ${screens.size}")

                screens

            } catch (e: Exception) {

                Console.error(e)
                Console.error("$tag END: No screens")

                emptyList()
            }
        }

        /**
         * Unlike loadScreens, exceptions from the manager propagate to the caller here.
         */
        fun getStories(): List<OnboardingStory> {

            Console.log("Onboarding stories :: Get ::" + " START")

            val stories = OnboardingManager.obtain().categoryFeed(from = 2)

            return stories
        }

        fun getTopics(): List<OnboardingTopic> {

            Console.log("Onboarding topics :: Get ::" + " START")

            val topics = OnboardingManager.obtain().categoryItems(from = 2)

            return topics
        }
    }

    /**
     * Only success leads anywhere: the flag is stored and home is opened on exec. A failed login
     * only reaches super.
     */
    override fun onMagicLoginResult(success: Boolean) {

        super.onMagicLoginResult(success = success)

        if (success) {

            exec {

                markFirstStoryShown(activity = this)
            }
        }
    }

    override fun saveFavoriteCategories(categoryIds: List<UUID>, callback: ResultHandler<Unit>) {

        fetchCategoriesAsync(categoryIds, callback)
    }

    override fun refreshCategories(callback: ResultHandler<Unit>) {

        refreshCategoriesAsync(callback)
    }

    /**
     * Reports the configuration's isPlayYourFirstStoryEnabled flag, and false when there is no
     * configuration.
     */
    override fun isFavoritesSaved(): Boolean {

        return onboardingConfiguration()?.isPlayYourFirstStoryEnabled ?: false
    }

    override fun getWelcomeText(): String {

        return onboardingConfiguration()?.welcomeText ?: ""
    }

    override fun isSkipEnabled(): Boolean {

        return onboardingConfiguration()?.isSkipEnabled ?: false
    }

    override fun isRegistrationEnabled(): Boolean {

        return onboardingConfiguration()?.isRegistrationEnabled ?: false
    }

    override fun isStoriesEnabled(): Boolean {

        return onboardingConfiguration()?.isStoriesEnabled ?: false
    }

    override fun getHomepage(): OnboardingHomepage {

        return onboardingConfiguration()?.homepage ?: OnboardingHomepage()
    }

    override fun onboardingCategories(): List<OnboardingCategory> {

        return categoryStatsList
    }

    /**
     * Blocks the caller while a load runs. If the topics are still empty, it starts one more load
     * and returns whatever is present afterwards, possibly still empty, with no further retry. The
     * from argument is not used.
     */
    override fun categoryItems(from: Int): List<OnboardingTopic> {

        // Wait for a running load before reading the configuration
        yieldWhile { OnboardingManager.obtain().isLoading }

        val topics = onboardingConfiguration()?.topics ?: emptyList()

        if (topics.isEmpty()) {

            OnboardingManager.obtain().loadData()

            yieldWhile { OnboardingManager.obtain().isLoading }

            return onboardingConfiguration()?.topics ?: emptyList()
        }

        return topics
    }

    /**
     * Same wait-and-reload-once rule as categoryItems, for screen names.
     */
    override fun categoryTitles(from: Int): List<String> {

        // Wait for a running load before reading the configuration
        yieldWhile { OnboardingManager.obtain().isLoading }

        val titles = onboardingConfiguration()?.screenNames ?: emptyList()

        if (titles.isEmpty()) {

            OnboardingManager.obtain().loadData()

            yieldWhile { OnboardingManager.obtain().isLoading }

            return onboardingConfiguration()?.screenNames ?: emptyList()
        }

        return titles
    }

    /**
     * Same wait-and-reload-once rule as categoryItems, for stories.
     */
    override fun categoryFeed(from: Int): List<OnboardingStory> {

        // Wait for a running load before reading the configuration
        yieldWhile { OnboardingManager.obtain().isLoading }

        val stories = onboardingConfiguration()?.stories ?: emptyList()

        if (stories.isEmpty()) {

            OnboardingManager.obtain().loadData()

            yieldWhile { OnboardingManager.obtain().isLoading }

            return onboardingConfiguration()?.stories ?: emptyList()
        }

        return stories
    }

    override fun onPostResume() {

        super.onPostResume()

        // Both completion checks must hold before this screen is left for the welcome screen.
        if (OnboardingManager.isCompleted() && hasCompletedOnboarding()) {

            goToWelcomeScreen(origin = "Onboarding is completed")
        }
    }

    private fun markFirstStoryShown(activity: OnboardingBaseActivity) {

        // This key is also written by WelcomeActivityV2, so both places must use the same
        // spelling.
        SettingsManager.obtain().putValue("SHOULD_SHOW_FIRST_STORY", true)

        activity.goToHome(fromOnboardingResults = true)
    }

    private val skipEnabled: Boolean = false

    /**
     * skipEnabled is a constant false, so user data is never prefetched from here.
     */
    override fun shouldPrefetchUserData(): Boolean {

        return skipEnabled
    }

    override fun selectCategory(categoryId: UUID, callback: ResultHandler<Unit>) {

        loadFavoriteCategoryAsync(categoryId, callback)
    }

    override fun getSelectedCategoryNames(): List<String> {

        return onboardingConfiguration()?.registrationTestsList ?: emptyList()
    }

    /**
     * Writes into the manager's shared categoryStats, so the value outlives this activity.
     */
    fun saveSelectedCategoryId(categoryId: UUID) {

        OnboardingManager.obtain().categoryStats.setCategoryId(categoryId)
    }

    protected fun saveSelectedTopic(value: String) {

        OnboardingManager.obtain().categoryStats.setTopic(value)
    }

    protected fun saveSelectedScreen(value: String) {

        OnboardingManager.obtain().categoryStats.setScreen(value)
    }

    protected fun saveSelectedStory(value: String) {

        OnboardingManager.obtain().categoryStats.setStory(value)
    }

    protected fun saveCode(code: String) {

        OnboardingManager.obtain().categoryStats.setCode(code)
    }

    /**
     * Logs the origin so each finish can be traced in the logs.
     */
    protected fun finishFrom(from: String) {

        Console.log("${getLogTag()} Finish :: From = $from")

        finish()
    }
}

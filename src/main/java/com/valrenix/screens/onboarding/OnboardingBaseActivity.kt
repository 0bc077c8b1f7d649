/*
 * Abstract base for the onboarding screens. It keeps process-wide state in its companion (current
 * screen, screen list, first screen class, origin, last stories) that every subclass instance
 * shares. The OnboardingService.Actions getters read single fields of the OnboardingManager
 * configuration and fall back to false, empty or a default object when none is loaded. The list
 * getters first wait out any running load, then trigger one reload if the list is empty.
 * onPostResume and the save helpers use that shared state and the manager's category stats.
 */
package com.valrenix.screens.onboarding

import android.os.Bundle
import app.async.ResultHandler
import app.onboarding.OnboardingCategory
import app.onboarding.OnboardingConfiguration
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

abstract class OnboardingBaseActivity : YunoActivity(), OnboardingService.Actions {

    private val logTag = "OnboardingBaseActivity ::"

    override fun getLogTag() = logTag

    override val isBackEnabled: Boolean = true

    companion object {

        /**
         * Compared with the last entry of screens by hasCompletedOnboarding, so it must hold an
         * element of that same list to count as finished.
         */
        var currentScreen: OnboardingScreen? = null

        var screens: MutableList<OnboardingScreen> = ArrayList()

        /**
         * The onboarding screen class that opened first in this process; null until one opens.
         */
        var firstScreen: Class<out OnboardingBaseActivity>? = null

        /**
         * Where the onboarding was opened from; null when it starts afresh.
         */
        var origin: String? = null

        @JvmStatic
        @JvmName("assignOrigin")
        fun setOrigin(value: String?) {

            origin = value
        }

        /**
         * The stories last read by getStories, one progress step each.
         */
        var storySteps: List<OnboardingStory> = emptyList()

        /**
         * The from argument only labels the log lines. Titles that OnboardingScreen.findByScreen does
         * not resolve are dropped. Any exception gives an empty list instead of propagating.
         */
        fun loadScreens(from: String): List<OnboardingScreen> {

            val tag = "Onboarding screens :: Get :: From = '$from' ::"

            Console.log("$tag START")

            return try {

                val screens = mutableListOf<OnboardingScreen>()
                // Titles come from the manager, not from this activity's getCategoryTitles
                // override, always for ONBOARDING_STEP_TWO.
                val screenTitles = OnboardingManager.obtain().getCategoryTitles(OnboardingManager.ONBOARDING_STEP_TWO)

                Console.log("$tag RAW: ${screenTitles.size}")

                // With three titles where one is unknown to findByScreen, the result holds two
                // screens in the original order.
                screenTitles.forEach { screenName ->

                    val screen = OnboardingScreen.findByScreen(screenName)

                    if (screen != null) {

                        screens.add(screen)
                    }
                }

                // An empty result is logged as an error but still returned normally, just like the
                // catch branch.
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

        fun getStories(): List<OnboardingStory> {

            Console.log("Onboarding stories :: Get ::" + " START")

            val stories = OnboardingManager.obtain().getCategoryFeeds(OnboardingManager.ONBOARDING_STEP_TWO)

            // Caches the list as a side effect, so storySteps only changes when getStories is
            // called.
            storySteps = stories

            return stories
        }

        fun getTopics(): List<OnboardingTopic> {

            Console.log("Onboarding topics :: Get ::" + " START")

            val topics = OnboardingManager.obtain().getCategoryItems(OnboardingManager.ONBOARDING_STEP_TWO)

            return topics
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Only the first subclass created in the process sets this; later onboarding screens leave
        // it as it is until the process ends.
        if (firstScreen == null) {

            firstScreen = javaClass
        }
    }

    /**
     * Whether a page goes on by itself once its choice is made.
     */
    open fun isAutoAdvanceEnabled(): Boolean = false

    override fun onMagicLoginResult(success: Boolean) {

        super.onMagicLoginResult(success = success)

        if (success) {

            // Only a successful login stores the flag and navigates home, on the exec path.
            exec {

                markFirstStoryShown(activity = this)
            }
        }
    }

    override fun saveFavoriteCategories2(categoryIds: List<UUID>, callback: ResultHandler<Unit>) {

        OnboardingManager.obtain().saveFavoriteCategories2(categoryIds, callback)
    }

    override fun saveFavoriteCategoriesAll(callback: ResultHandler<Unit>) {

        OnboardingManager.obtain().saveFavoriteCategoriesAll(callback)
    }

    override fun isFavoritesSaved(): Boolean {

        // Each getter from here on reads one configuration field when called and yields false, ""
        // or an empty value while the configuration is null.
        return onboardingConfiguration()?.isPlayYourFirstStoryEnabled ?: false
    }

    override fun getLanguage(): String {

        return onboardingConfiguration()?.variant ?: ""
    }

    override fun isCompleted(): Boolean {

        return onboardingConfiguration()?.isCategoryChooserScreenEnabled ?: false
    }

    override fun isLoaded(): Boolean {

        return onboardingConfiguration()?.showTabsNotifications ?: false
    }

    override fun isOnline(): Boolean {

        return onboardingConfiguration()?.newHomepage ?: false
    }

    override fun getSettings2(): OnboardingHomepage {

        // A new OnboardingHomepage is built on every call while no configuration exists.
        return onboardingConfiguration()?.homepage ?: OnboardingHomepage()
    }

    override fun getOnboardingCategories2(): List<OnboardingCategory> {

        return onboardingConfiguration()?.categories ?: emptyList()
    }

    fun onboardingCategories(): List<OnboardingCategory> = getOnboardingCategories2()

    /**
     * Not cached: each call reads the manager's current configuration, so results change after a
     * load.
     */
    private fun onboardingConfiguration(): OnboardingConfiguration? = OnboardingManager.obtain().configuration

    override fun getCategoryItems(position: Int): List<OnboardingTopic> {

        // Wait for a running load before reading the configuration
        yieldWhile { OnboardingManager.obtain().isLoading() }

        val topics = onboardingConfiguration()?.topics ?: emptyList()

        // An empty list starts one loadData, waits again and re-reads once. If it is still empty,
        // the empty list is returned with no further retry.
        if (topics.isEmpty()) {

            OnboardingManager.obtain().loadData()

            yieldWhile { OnboardingManager.obtain().isLoading() }

            return onboardingConfiguration()?.topics ?: emptyList()
        }

        return topics
    }

    override fun getCategoryTitles(position: Int): List<String> {

        // Wait for a running load before reading the configuration
        yieldWhile { OnboardingManager.obtain().isLoading() }

        val titles = onboardingConfiguration()?.screens ?: emptyList()

        // Same wait, reload once and re-read order as getCategoryItems, applied to the screens
        // field.
        if (titles.isEmpty()) {

            OnboardingManager.obtain().loadData()

            yieldWhile { OnboardingManager.obtain().isLoading() }

            return onboardingConfiguration()?.screens ?: emptyList()
        }

        return titles
    }

    override fun getCategoryFeeds(position: Int): List<OnboardingStory> {

        // Wait for a running load before reading the configuration
        yieldWhile { OnboardingManager.obtain().isLoading() }

        val stories = onboardingConfiguration()?.stories ?: emptyList()

        // Same pattern again, for the stories field.
        if (stories.isEmpty()) {

            OnboardingManager.obtain().loadData()

            yieldWhile { OnboardingManager.obtain().isLoading() }

            return onboardingConfiguration()?.stories ?: emptyList()
        }

        return stories
    }

    override fun onPostResume() {

        super.onPostResume()

        // Both checks must hold. With screens [A, B, C] and currentScreen C while the manager
        // reports completion, the user is sent to the welcome screen on every resume.
        if (OnboardingManager.isCompleted() && hasCompletedOnboarding()) {

            goToWelcomeScreen(origin = "Onboarding is completed")
        }
    }

    /**
     * The user stands on the last screen of the onboarding.
     */
    private fun hasCompletedOnboarding(): Boolean = screens.isNotEmpty() && currentScreen == screens.last()

    private fun markFirstStoryShown(activity: OnboardingBaseActivity) {

        // The flag is written before leaving, so home can read it when it opens.
        SettingsManager.obtain().putValue("SHOULD_SHOW_FIRST_STORY", true)

        activity.goToHome(fromOnboardingResults = true)
    }

    /**
     * Constant false, so shouldPrefetchUserData always returns false.
     */
    private val skipEnabled: Boolean = false

    fun shouldPrefetchUserData(): Boolean {

        return skipEnabled
    }

    override fun selectCategory(categoryId: UUID, callback: ResultHandler<Unit>) {

        OnboardingManager.obtain().selectCategory(categoryId, callback)
    }

    override fun getCategoryNames(): List<String> {

        return onboardingConfiguration()?.registrationTests ?: emptyList()
    }

    fun saveSelectedCategoryId(categoryId: UUID) {

        // Each save helper overwrites one field of the stats object returned by getCategoryStats,
        // and the last call wins.
        OnboardingManager.obtain().getCategoryStats().favoriteCategory = categoryId
    }

    protected fun saveSelectedTopic(value: String) {

        OnboardingManager.obtain().getCategoryStats().dailyTarget = value
    }

    protected fun saveSelectedScreen(value: String) {

        OnboardingManager.obtain().getCategoryStats().knowledgeImproveReason = value
    }

    protected fun saveSelectedStory(value: String) {

        OnboardingManager.obtain().getCategoryStats().knowledgeRate = value
    }

    protected fun saveCode(code: String) {

        OnboardingManager.obtain().getCategoryStats().referralCode = code
    }

    protected fun finishFrom(from: String) {

        // The caller's label goes into the log before the activity finishes.
        Console.log("${getLogTag()} Finish :: From = $from")

        finish()
    }
}

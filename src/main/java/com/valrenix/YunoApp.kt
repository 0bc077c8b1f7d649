/*
 * Configures the application process: it sets library debug flags before base startup, assembles
 * the data managers and their groups, registers player settings and starts a background homepage
 * preload. Playback callbacks mostly just log. Completion is the exception: it searches the
 * homepage variants for the finished story on an IO coroutine, sends an analytics event and, for
 * non-trailers, asks for a progress refresh. A new push token starts a background FCM registration
 * that blocks its worker thread on a latch until ApiRegistrationCallback reports success or error.
 * Logout runs on AsyncExecutor in this order: token logout, manager reinitialization, removal and
 * saving of user-specific settings, then clearing in-memory caches and terminating and
 * reinitializing the database before the handler hears the outcome.
 */
package com.valrenix

import app.alarm.AlarmReceiver
import app.analytics.AnalyticsProviders
import app.async.ResultHandler
import app.async.Supplier
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.extensions.EXTENSIONS_DEBUG
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManager
import com.dalrovia.commons.management.managers.ManagersReInitializer
import com.dalrovia.commons.messaging.firebase.FcmMessagingService
import com.dalrovia.commons.net.retrofit.ResourceIds
import com.dalrovia.commons.net.retrofit.RetrofitConfig
import com.dalrovia.commons.persistance.PersistenceManager
import com.dalrovia.commons.persistance.PersistenceStore
import com.dalrovia.commons.scheduling.alarm.AlarmScheduler
import com.dalrovia.commons.settings.AuthenticationManager
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.accessToken.AccessTokenUnavailableException
import com.valrenix.api.managers.analytics.AnalyticsManager
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.content.HomeRepository
import com.valrenix.api.managers.fcm.FcmDeviceManager
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.managers.progress.ProgressRefreshManager
import com.valrenix.api.managers.user.UserRepository
import com.valrenix.api.managers.user.UserUnavailableException
import com.valrenix.core.application.YunoCoreApplication
import com.valrenix.core.playing.DefaultPlayerSettingsManager
import com.valrenix.core.settings.SettingsManager
import com.valrenix.player.PlayerService
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.MainActivity
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.CategoriesProvider
import app.resources8.BuildInfo
import app.text.TextDecoder
import app.managers.lists.ManagersLists
import app.player.PlayerManager
import res.R
import device.DeviceInfo
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Overrides the YunoCoreApplication hooks; isReady in the companion casts the base context to this
 * class, so it yields false whenever the running application is not a YunoApp.
 */
class YunoApp : YunoCoreApplication() {

    override fun isProductionBuild(): Boolean {

        return BuildInfo.IS_PRODUCTION
    }

    override fun isRecordLogsEnabled(): Boolean {

        return BuildInfo.RECORD_LOGS
    }

    override fun getDefaultFontType(): String {

        return TextDecoder.decode(TextDecoder.Kind.REGULAR)
    }

    /**
     * Starts from the parent's list and appends SettingsManager and AnalyticsManager, then
     * everything from ManagersLists.obtainAll, so the returned order follows these add calls; each
     * call builds the list again from super.
     */
    override fun getManagers(): MutableList<DataManager<*>> {

        val list = super.getManagers()

        list.add(SettingsManager.supply())
        list.add(AnalyticsManager.supply())

        list.addAll(ManagersLists.obtainAll())

        return list
    }

    /**
     * Returns exactly two groups built fresh on each call: the first is the complete getManagers
     * result (parent managers plus settings, analytics and obtainAll), the second comes from
     * ManagersLists.createAllManagers.
     */
    override fun getManagerGroups(): MutableList<MutableList<DataManager<*>>> {

        val groups = mutableListOf<MutableList<DataManager<*>>>()

        groups.add(getManagers())
        groups.add(ManagersLists.createAllManagers())

        return groups
    }

    override fun onCreateApp() {

        Console.log("App onDoCreate")

        // Alarm callbacks from AlarmScheduler are routed to an AlarmReceiver bound to this
        // application instance from the moment onCreateApp runs.
        AlarmScheduler.callback = AlarmReceiver(this)
    }

    override fun onCreate() {

        // Library flags
        EXTENSIONS_DEBUG.set(true)
        // All these static flags and registrations are set before super.onCreate below, so they
        // are already in place while the base class starts up.
        PersistenceManager.DEBUG.set(false)
        PersistenceStore.DEBUG.set(false)
        DataManager.DEBUG.set(true)
        DataManager.VERBOSE.set(true)
        // SettingsManager's manager class and its data class are added to DataManager's static
        // collections; calling SettingsManager.supply() here resolves the instance before base
        // initialization has run.
        DataManager.MANAGER_CLASSES.add(SettingsManager::class.java)
        DataManager.DATA_CLASSES.add(
            SettingsManager.supply().getDataClass()
        )

        // Unlike the hard-coded flags above, Retrofit debugging is read from a boolean resource,
        // so it follows whichever resource set the build provides.
        RetrofitConfig.DEBUG.set(resources.getBoolean(R.bool.retrofit_debug))

        super.onCreate()

        // Register PlayerSettingsManager implementation
        try {
            // The settings supplier is a SettingsProvider, which resolves SettingsManager on each
            // supply call; registration uses priority 0, and any failure is logged and reported
            // but not rethrown, so startup continues without it.
            val defaultPlayerSettings =
                DefaultPlayerSettingsManager(SettingsProvider())

            PlayerManager.register(defaultPlayerSettings, 0)
            Console.log("AUTOPLAY_DEBUG :: PlayerSettingsManager registered successfully")
        } catch (err: Exception) {

            Console.error(err, "AUTOPLAY_DEBUG :: Failed to register PlayerSettingsManager")
            AsyncExecutor.logError(err)
        }

        // Start background preloading of the homepage
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // The preload runs in a new Default-dispatcher scope that is not stored, so
                // onCreate returns without waiting and a failure is only logged; it passes false,
                // whereas onComplete calls fetchHomepageVariants with no argument.
                HomeRepository.fetchHomepageVariants(false)
                Console.log("YunoApp :: Background preloading completed")
            } catch (e: Exception) {
                Console.log("YunoApp :: Background preloading failed: ${e.message}")
            }
        }
    }

    /**
     * The playback callbacks from onStop through onPause only write the story identifier, and any
     * extra argument, to the log; none of them changes state.
     */
    override fun onStop(ident: UUID?) {

        Console.log("Story skipped: $ident")
    }

    override fun onPlay(ident: UUID?) {

        Console.log("Story stop: $ident")
    }

    override fun onReady(ident: UUID?) {

        Console.log("Story paused: $ident")
    }

    override fun onSeek(ident: UUID?, progress: Long) {

        Console.log("Story progress: $ident, $progress")
    }

    override fun onSourceChanged(ident: UUID?, copyright: String) {

        Console.log("Story copyright: $ident, $copyright")
    }

    override fun onTagsChanged(ident: UUID?, images: MutableList<String>) {

        Console.log("Story image gallery: $ident, $images")
    }

    override fun onPause(ident: UUID?) {

        Console.log("Story playing: $ident")
    }

    /**
     * Completion tracking runs only for a non-null identifier and on an IO coroutine, so the
     * caller of this callback does not wait for the homepage fetch or the analytics work.
     */
    override fun onComplete(ident: UUID?) {

        Console.log("Story ended: $ident")

        // Track story completion
        if (ident != null) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Walks every variant, playlist and story, skipping null playlist lists, null
                    // playlists and null story lists; there is no break, so a story id present in
                    // two playlists sends two events and, for non-trailers, two refresh requests.
                    val homeVariants = HomeRepository.fetchHomepageVariants()
                    if (homeVariants != null) {
                        // Find the story and track completion
                        for (variant in homeVariants) {

                            val playlists = variant.playlists

                            if (playlists != null) {
                                for (playlist in playlists) {

                                    if (playlist != null) {

                                        val stories = playlist.stories

                                        if (stories != null) {

                                            for (story in stories) {

                                                if (story.id == ident) {

                                                    try {

                                                        // Comparing with true treats a null isTrailer as a
                                                        // regular story, which takes the finished_story_at
                                                        // branch.
                                                        if (story.isTrailer == true) {

                                                            val event = AnalyticsProviders.getDefaultAnalytics()
                                                                .createEvent("finished_trailer_at")

                                                            event.send()

                                                        } else {

                                                            val event = AnalyticsProviders.getDefaultAnalytics()
                                                                .createEvent("finished_story_at")
                                                            event.send()

                                                            // Schedule a progress refresh when a story is completed
                                                            try {
                                                                // Only non-trailer completions ask for a progress
                                                                // refresh, passing the reason "story_completed" and
                                                                // the two flags as given; its own try keeps a
                                                                // refresh failure from being reported twice, and the
                                                                // event sent above still stands.
                                                                val progressRefreshManager = ProgressRefreshManager.supply()
                                                                progressRefreshManager
                                                                    .refreshProgress("story_completed", false, true)
                                                            } catch (e: Exception) {
                                                                Console.error("Failed to refresh progress after story completion", e)
                                                                AsyncExecutor.logError(e)
                                                            }
                                                        }
                                                    } catch (err: Exception) {

                                                        // Catching per story keeps one failing event from
                                                        // stopping the loop, so later matching stories are
                                                        // still processed.
                                                        AsyncExecutor.logError(err)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Covers a failure of the homepage fetch itself, or anything escaping the
                    // loop, so the coroutine ends with the error reported instead of thrown.
                    AsyncExecutor.logError(e)
                }
            }
        }
    }

    override fun onError(ident: UUID?, cause: Throwable?) {

        // Only the cause is logged, and it may be null; the story identifier is not used.
        Console.error(cause)
    }

    override fun onTokenReceived(token: String) {
        // The parent handles the token first, then it is stored on DeviceInfo, and registration is
        // handed to AsyncExecutor because checkFcmRegistration can block on a latch.
        super.onTokenReceived(token)
        DeviceInfo.lastToken = token

        AsyncExecutor.execute { checkFcmManager() }
    }

    override fun onAppForeground() {
        // The parent hook runs first; a failure to schedule the resume refresh is logged and
        // reported but not propagated to the caller.
        super.onAppForeground()

        // Schedule a progress refresh when the app returns to the foreground
        Console.info("Yuno application went to foreground")
        try {
            val progressRefreshManager = ProgressRefreshManager.supply()
            progressRefreshManager
                .scheduleRefreshOnResume()
        } catch (e: Exception) {
            Console.error("Failed to schedule progress refresh on foreground", e)
            AsyncExecutor.logError(e)
        }
    }

    override fun onAppBackground() {
        super.onAppBackground()

        Console.debug("Yuno application went to background")
        // Marks MainActivity inactive whenever the application goes to the background.
        MainActivity.active.set(false)
    }

    /**
     * Only FcmMessagingService gets a priority here, and the mapped value is the R.integer
     * resource reference.
     */
    override fun getServicePriorities(): Map<Class<*>, Int> = mapOf(
        FcmMessagingService::class.java to R.integer.firebase_message_handler_priority
    )

    /**
     * Settings provider
     */
    class SettingsProvider : Supplier<SettingsManager> {

        // Returns SettingsManager.supply() on every call instead of holding an instance.
        override fun supply(): SettingsManager {
            return SettingsManager.supply()
        }
    }

    /**
     * Bridges an asynchronous registration result to a waiting thread: success sets the shared
     * flag, errors leave it untouched, and both paths count the latch down so checkFcmRegistration
     * is released either way.
     */
    class ApiRegistrationCallback(

        private val name: String,
        private val registered: AtomicBoolean,
        private val latch: CountDownLatch

    ) : ResultHandler<Unit> {

        override fun onSuccess(result: Unit?) {

            Console.log("$name registered with the API")

            registered.set(true)

            latch.countDown()
        }

        override fun onError(error: Throwable) {

            // Missing user or access token are logged as warnings, offline and IO failures as
            // errors, and any other error type goes to AsyncExecutor.logError for reporting.
            if (error is UserUnavailableException) {

                Console.warning(error.message)

            } else if (error is AccessTokenUnavailableException) {

                Console.warning(error.message)

            } else if (error is OfflineException) {

                Console.error(error)

            } else if (error is IOException) {

                Console.error(error)

            } else {

                AsyncExecutor.logError(error)
            }

            // Counting down after every error branch matters: checkFcmRegistration awaits with no
            // timeout, so a missing countDown would block its thread indefinitely.
            latch.countDown()
        }
    }

    companion object {

        /**
         * Finishes the logout after the user data has been cleared
         *
         * @param tag The log tag
         * @param handler The handler of the result
         */
        private fun finishLogout(tag: String, handler: ResultHandler<Boolean>) {

            // Resource auto-refresh is disabled before the logout is attempted and stays disabled
            // even when performLogout fails below.
            ResourceIds.disableAutoRefresh()

            // A failed logout is reported through onSuccess(false); onError is used only for an
            // IllegalStateException thrown during the cleanup that follows.
            if (!performLogout()) {

                Console.error("$tag Logout failed")
                handler.onSuccess(false)
                return
            }

            try {

                // Clears the current item and the homepage and story-card caches held by these
                // classes so nothing from the previous user is shown.
                YunoActivity.currentItem = null

                // Clear the homepage variant adapter caches
                HomeVariantsAdapter.resetState()

                // Clear the story card caches
                VariantStory.clearCaches()

                // Clear user and progress cache (before database termination)
                try {

                    // The user and progress caches are cleared before the database is terminated;
                    // a failure here is only logged and the database step still runs.
                    UserRepository.clearUserCache()
                    UserRepository.invalidateProgressCache(YunoCoreApplication.takeContext())

                    Console.log("$tag User and progress cache cleared")

                } catch (err: Exception) {

                    Console.error("$tag Failed to clear user/progress cache", err)
                }

                // Terminate the database
                if (DataManager.DB.terminate()) {
                    // The database is reinitialized only when terminate returns true; otherwise an
                    // error is logged, yet the handler below still receives true.
                    DataManager.DB.initialize(YunoCoreApplication.takeContext())
                } else {
                    Console.error("$tag ERROR: DB termination failed")
                }

                // Success is reported after all the cleanup above, whether or not the database
                // restart worked.
                handler.onSuccess(true)

            } catch (err: IllegalStateException) {

                Console.error("$tag ERROR: ${err.message}")
                handler.onError(err)
            }
        }

        /**
         * Checks registration of the device for notifications
         */
        private fun checkFcmManager() {

            // Logs and then runs checkFcmRegistration through AsyncExecutor.callSync under the
            // same tag; the Boolean it returns is not used by this method.
            val tag = "FCM ::"

            Console.log("$tag MANAGER: CHECKING")
            Console.log("$tag MANAGER: READY")

            AsyncExecutor.callSync({ checkFcmRegistration(tag) }, tag = tag)
        }

        private fun checkFcmRegistration(tag: String): Boolean {

            Console.log("$tag Callable: START")

            // Starts false and becomes true only through the callback's onSuccess or when no user
            // is signed in, which counts as success.
            val successful = AtomicBoolean()

            try {

                // Comparing with true means null settings or a null hasUser are both treated as
                // signed out, so registration is skipped.
                val signedUser = SettingsManager.supply().getSettings()?.hasUser == true

                if (signedUser) {

                    val countDownLatch = CountDownLatch(1)
                    val callback = ApiRegistrationCallback(tag, successful, countDownLatch)

                    FcmDeviceManager.supply().register(callback)

                    // Waits without a timeout until ApiRegistrationCallback counts down; an
                    // interrupt is caught below and the method returns false.
                    countDownLatch.await()

                    Console.log("$tag Callable: API END")

                } else {

                    successful.set(true)

                    Console.log("$tag Callable: API SKIPPED :: No user available")
                }

            } catch (err: IllegalStateException) {

                // Only these three exception types are caught; in each the flag keeps whatever
                // value it had, IllegalStateException is reported, InterruptedException logged and
                // UserUnavailableException shown as a warning.
                Console.error("$tag Callable: ERROR")

                AsyncExecutor.logError(err)

            } catch (err: InterruptedException) {

                Console.error("$tag Callable: ERROR", err)

            } catch (err: UserUnavailableException) {

                Console.warning("$tag Callable", err.message)
            }

            Console.log("$tag Callable: END")

            // The result reflects only whether the registration callback reported success or no
            // user was present.
            return successful.get()
        }

        /**
         * Logout handler
         *
         * @param handler The result handler
         */
        fun logout(handler: ResultHandler<Boolean>) {

            // Logout only enqueues finishLogout, so the handler is invoked later on an
            // AsyncExecutor thread; if the executor rejects the task, onError is called at once on
            // the caller's thread.
            val tag = "Logout ::"

            Console.log("$tag START")

            try {

                AsyncExecutor.execute { finishLogout(tag, handler) }

            } catch (err: RejectedExecutionException) {

                handler.onError(err)
            }
        }

        /**
         * The function to perform the logout
         *
         * @return True if logged out
         */
        private fun performLogout(): Boolean {

            try {

                // Media notifications are cleared first, before any logout step can fail.
                PlayerService.clearMediaNotifications(YunoCoreApplication.takeContext())

                // The same four manager references are passed to the token manager and then
                // resolved with supply for reinitialization.
                val managers = listOf(
                    SettingsManager,
                    AuthenticationManager,
                    ContentManager,
                    LocaleManager
                )

                // First log out with the access token manager
                if (!AccessTokenManager.supply().logoutBlocking(managers)) {

                    // If the access token logout fails nothing else is cleared, and finishLogout
                    // reports false.
                    return false
                }

                val dataManagers = managers.map { it.supply() }

                // When reinitialization reports false, the method returns early and the
                // categories, content manager and settings cleanup are all skipped.
                val result = ManagersReInitializer()
                    .startInitialization(YunoCoreApplication.takeContext(), dataManagers)

                if (!result) {

                    return result
                }

                // Clear categories cache
                try {

                    // Each cleanup step below has its own try, so a failure is logged without
                    // skipping later steps or changing the returned result.
                    CategoriesProvider.clearOnLogout()

                } catch (err: Exception) {

                    Console.error("Logout :: Failed to clear categories on logout", err)
                }

                // Reset Content Manager to ensure fresh state
                try {

                    val contentManager = ContentManager.supply()
                    contentManager.reset()

                } catch (err: Exception) {

                    Console.error("Logout :: Failed to reset content manager", err)
                }

                // Clear all user-specific settings
                try {

                    Console.log("Logout :: Clearing user-specific keys - START")
                    val settings = SettingsManager.supply().getSettings()

                    settings?.let { userSettings ->

                        // Log current state
                        val before = "Logout :: Before clearing - userValues size: " +
                                "${userSettings.userValues?.size ?: 0}, " +
                                "userFlags size: ${userSettings.userFlags?.size ?: 0}, " +
                                "completedPlaylists size: ${userSettings.completedPlaylists?.size ?: 0}"

                        Console.log(before)

                        // Clear specific user value keys
                        var removed = 0

                        // The counter rises only for keys that were actually present, since remove
                        // returns null otherwise; if two of these eight keys exist, removed
                        // becomes 2.
                        val keysToRemove = listOf(
                            "STREAK_SHOWN_DATE_KEY",
                            "MISSION_SHOWN_DATE_KEY",
                            "JOKER_SHOWN_DATE_KEY.USED",
                            "JOKER_SHOWN_DATE_KEY.EARNED",
                            "LAST_LEAGUE_ID_KEY",
                            "LAST_MISSION_ID_KEY",
                            "Last.Shown.Player.Progress",
                            "Last.Shown.League.ID"
                        )

                        keysToRemove.forEach { key ->

                            if (userSettings.userValues?.remove(key) != null) {

                                removed++
                            }
                        }

                        // Clear favorite categories data for all languages
                        val languageCodes =
                            listOf("en", "es", "fr", "de", "pt", "it", "ru", "zh", "ja", "ko", "ar")
                        // There are eleven language codes with two keys each, so up to 22
                        // removals, such as favorite_category_id_en and
                        // favorite_category_title_en.
                        languageCodes.forEach { language ->

                            if (userSettings.userValues
                                    ?.remove("favorite_category_id_$language") != null
                            ) {
                                removed++
                            }

                            if (userSettings.userValues?.remove(
                                    "favorite_category_title_$language"
                                ) != null
                            ) {
                                removed++
                            }
                        }

                        // Clear other user-specific keys
                        val otherUserKeys = listOf(
                            "current_story_id",
                            "current_playlist_quiz_id",
                            "language_changed_to",
                            "language_change_in_progress",
                            "force_all_categories_next_launch"
                        )

                        otherUserKeys.forEach { key ->

                            if (userSettings.userValues?.remove(key) != null) {

                                removed++
                            }
                        }

                        // Clear user flags
                        val flagsToRemove = listOf(
                            "SHOULD_SHOW_FIRST_STORY",
                            "Popup.Lead.Unlocked",
                            "Show.Unlimited.Hearts",
                            "SHOW_SUBSCRIPTION_AFTER_REGISTRATION"
                        )

                        flagsToRemove.forEach { flag ->

                            if (userSettings.userFlags?.remove(flag) != null) {

                                removed++
                            }
                        }

                        // Clear completed playlists
                        val completedCount = userSettings.completedPlaylists?.size ?: 0
                        // The size is captured before clearing so the summary log can report how
                        // many completed playlists were dropped.
                        userSettings.completedPlaylists?.clear()

                        // Reset the trial state
                        val flag = userSettings.hasTrial == true
                        // The previous trial state is kept in flag for the log line, then trial is
                        // switched off before the settings are saved.
                        userSettings.hasTrial = false

                        // Save the settings
                        SettingsManager.supply().saveSettings(userSettings)

                        // Log the final state
                        val after = "Logout :: After clearing - userValues size: " +
                                "${userSettings.userValues?.size ?: 0}, " +
                                "userFlags size: ${userSettings.userFlags?.size ?: 0}, " +
                                "completedPlaylists size: ${userSettings.completedPlaylists?.size ?: 0}"

                        // The after-clearing sizes are read from the same in-memory object that
                        // was just passed to saveSettings.
                        Console.log(after)

                        Console.log(
                            "Logout :: Cleared $removed user keys, $completedCount completed " +
                                    "playlists, trial reset: $flag"
                        )

                        Console.log("Logout :: User-specific keys cleared successfully - END")

                    } ?: run {

                        // With no settings object nothing is removed or saved, and the logout
                        // still returns the reinitialization result.
                        Console.warning(
                            "Logout :: Settings object was null, unable to clear user-specific keys"
                        )
                    }

                } catch (err: Exception) {

                    Console.error("Logout :: Failed to clear user-specific keys", err)
                    AsyncExecutor.logError(err)
                }

                // Reaching this line means result is true, because a false result returned
                // earlier.
                return result

            } catch (err: IllegalStateException) {

                // An IllegalStateException anywhere outside the inner try blocks is logged and the
                // logout counts as failed.
                Console.error(err)
            }

            return false
        }

        /**
         * Any exception, including a failed cast of the base context, yields false; readyFlag
         * comes from the parent class.
         */
        fun isReady(): Boolean {

            return try {

                val application = BaseApplication.takeContext() as YunoApp

                application.readyFlag.get()

            } catch (err: Exception) {

                false
            }
        }
    }
}

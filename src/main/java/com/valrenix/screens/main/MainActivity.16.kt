package com.valrenix.screens.main

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.async.ResultHandler
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.player.PlayerService
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.CategoriesProvider
import com.valrenix.screens.main.data.ScrollAwareDataManager
import home.HomeVariant
import quiz.R
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity :

    HomeBaseActivity(),
    ScrollAwareDataManager.DataListener {

    private var homeAdapter: HomeVariantsAdapter? = null

    private val categoryFilterApplied = AtomicBoolean(false)
    private var currentCategoryId: UUID? = null
    private var categoryChangedThisSession = false
    private var recyclerView: RecyclerView? = null
    private var pendingPermissionRequest: VariantStory? = null

    private val noNotificationsPermissionsBroadcastReceiver = NoNotificationsPermissionsBroadcastReceiver()
    private val progressRefreshBroadcastReceiver = ProgressRefreshBroadcastReceiver()

    companion object {

        // Companion state is shared by every MainActivity instance and outlives activity
        // recreation, so a recreated activity sees the flags left by the previous one.
        private var currentStoryId: UUID? = null

        private val backPressed = AtomicBoolean()
        private val verboseLogging = AtomicBoolean(true)
        private val activityAlive = AtomicBoolean(true)
        private var startupCacheConsumed: AtomicBoolean = AtomicBoolean(false)
    }

    override fun onDestroy() {

        Console.log("KP_DEBUG_LIFECYCLE :: MainActivity.onDestroy: hashCode=${hashCode()}, userProgressViewModel.hashCode=${userProgressViewModel.hashCode()}")

        val tag = "MAIN_ACT :: onDestroy ::"

        Console.log("$tag START")

        // Each receiver is unregistered in its own try, because unregisterReceiver throws for a
        // receiver that is not registered and one failure must not skip the others.
        try {

            unregisterReceiver(dialogBroadcastReceiver)
        } catch (e: Exception) {

            Console.error("$tag Error unregistering dialogBroadcastReceiver", e)
        }

        try {

            unregisterReceiver(noNotificationsPermissionsBroadcastReceiver)
        } catch (e: Exception) {

            Console.error("$tag Error unregistering noNotificationsPermissionsBroadcastReceiver", e)
        }

        try {

            unregisterReceiver(progressRefreshBroadcastReceiver)
        } catch (e: Exception) {

            Console.error("$tag Error unregistering progressRefreshBroadcastReceiver", e)
        }

        // Marked dead before the dialog is closed and the superclass tears down.
        activityAlive.set(false)

        try {

            closeDialog()
        } catch (e: Exception) {

            Console.error("$tag Error closing dialog", e)
        }

        Console.log("$tag END")

        super.onDestroy()
    }

    override fun onPause() {

        super.onPause()

        Console.log("KP_DEBUG_LIFECYCLE :: MainActivity.onPause: hashCode=${hashCode()}, userProgressViewModel.hashCode=${userProgressViewModel.hashCode()}")

        Console.log("MAIN_ACT :: Pause")

        stopBackgroundWork()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {

        super.onPostCreate(savedInstanceState)

        // backPressed is still false only before the first onPostResume of the process, so the
        // notifications permission check runs just once per process.
        if (!backPressed.get()) {

            checkNotificationsPermission(hold = false)

            Console.log("MAIN_ACT :: MAIN_EVT :: onCreate")
        }

        AsyncExecutor.exec {

            updateCategoryCache(this)
        }

        // Hot start without a category: apply the user's favorite category
        if (currentCategoryId == null && startupCacheConsumed.get()) {

            Console.log("[Category] LEGACY FALLBACK: Using old fallback path for hot start")

            try {

                // The favorite is applied at once only when onboarding is not loading; otherwise
                // the broadcast below does it.
                val onboardingReady = !OnboardingManager.instance.isLoading

                if (onboardingReady) {

                    Console.log("[Category] Onboarding already loaded; applying favorite immediately")

                    val user = try {
                        UserManager.instance.getUser(caller = "MainActivity.fastPath", forceLoad = true)
                    } catch (_: Exception) {
                        null
                    }

                    val favoriteResult = user?.yunoFavoriteCategory

                    // A null, empty or malformed favorite yields null, because UUID.fromString
                    // throws on bad input.
                    val favoriteId = try {
                        if (favoriteResult != null && favoriteResult.isNotEmpty()) {
                            UUID.fromString(favoriteResult)
                        } else {
                            null
                        }
                    } catch (_: Exception) {
                        null
                    }

                    if (favoriteId != null) {
                        currentCategoryId = favoriteId
                        reloadHomepageForCurrentCategory2()
                    }
                }
            } catch (_: Exception) {
            }

            // If still not ready, wait for onboarding ready broadcast to apply favorite category
            if (currentCategoryId == null) {

                val filter = IntentFilter("OnboardingManager.Action.Onboarding.Ready")

                registerReceiverSafely(object : BroadcastReceiver() {

                    override fun onReceive(context: Context?, intent: Intent?) {

                        Console.log("[Category] Onboarding ready broadcast received")

                        try {

                            // The receiver unregisters itself first, so it acts on one broadcast
                            // at most.
                            unregisterReceiver(this)

                        } catch (_: Exception) {

                        }

                        AsyncExecutor.exec {

                            // Checked again on the background thread, since another path may have
                            // set the category after the receiver was registered.
                            if (currentCategoryId == null) {

                                val user = try {

                                    UserManager.instance.getUser(caller = "MainActivity.onboardingReady", forceLoad = true)
                                } catch (_: Exception) {

                                    null
                                }

                                val favoriteResult = user?.yunoFavoriteCategory

                                val favoriteId = try {

                                    if (favoriteResult != null && favoriteResult.isNotEmpty()) {

                                        UUID.fromString(favoriteResult)
                                    } else null
                                } catch (_: Exception) {

                                    null
                                }

                                if (favoriteId != null) {

                                    Console.log("[Category] Applying favorite id after onboarding ready (from user): $favoriteId")

                                    setCategoryId(uuid = favoriteId)

                                    // The title view is touched from inside AsyncExecutor.exec, so
                                    // it is switched to the UI thread.
                                    AsyncExecutor.onUiThread(this@MainActivity) {

                                        titleView?.text = getString(R.string.category_loading)
                                    }

                                    onRefreshRequested()

                                    handleHomeEvent(callback = TitleCallback())
                                }
                            }
                        }
                    }

                }, filter)
            }
        }
    }

    override fun onPostResume() {

        super.onPostResume()

        Console.log("MAIN_ACT :: Post resume :: ${hashCode()}")

        hideScrollButton()

        // Load cached homepage data only when nothing came from the startup cache
        val shouldLoadFromCache = currentStoryId == null

        if (shouldLoadFromCache) {

            loadCachedHomepageData()
        } else {

            Console.log("MainActivity :: onPostResume - skipping loadCachedHomepageData (already loaded from StartupHomeCache)")
        }

        AsyncExecutor.exec {

            postScrollUpdate(mainActivity = this)
        }

        if (backPressed.get()) {

            val currentItemCount = homeAdapter?.itemCount ?: 0

            // When the adapter already holds items, only the quiz statuses are refreshed; an empty
            // adapter gets a full homepage load.
            if (currentItemCount > 0) {

                Console.log("MAIN_ACT :: Post resume :: Skipping reload - adapter already has ${homeAdapter?.itemCount} items")

                Console.log("MAIN_ACT :: Post resume :: Skipping determineCurrentItem and scroll operations for performance")

                // Refresh quiz statuses
                try {

                    // Both outcomes are ignored here; only a synchronous throw is logged.
                    ContentManager.instance.loadQuizStatuses("", object : ResultHandler<Any?> {

                        override fun onSuccess(value: Any?) {
                        }

                        override fun onError(error: Throwable) {
                        }
                    })
                } catch (e: Exception) {

                    Console.error("Failed to refresh quiz statuses on resume", e)
                }

            } else {

                startHomePageLoading("onPostResume", false, false)
            }
        } else {

            // First time after app start — load from backend and filter
            categoryFilterApplied.set(false) // Reset for fresh data loading

            if (verboseLogging.get()) {

                Console.log("MainActivity :: onPostResume :: Reset categoryFilterApplied for fresh data loading")
            }

            startHomePageLoading("onPostResume", reloadImmediately = true) // Reload homepage for filtering by category

            // Set after the first fresh load, so later resumes take the reuse branch above.
            backPressed.set(true)
        }

        enableTopBarFilter(caller = "onPostResume")

        // If adapter is empty and no category is known, trigger a fallback unfiltered homepage fetch
        try {

            val noItems = (homeAdapter?.itemCount ?: 0) == 0
            val alreadyLoadingFromCache = (currentStoryId != null)
            val hasValidFav = CategoriesProvider.run { hasCategory(favoriteId) }
            // The unfiltered fetch runs only when all four hold: empty adapter, no valid favorite,
            // no cached story id and no current category.
            val shouldLoadUnfiltered = noItems && !hasValidFav && !alreadyLoadingFromCache && currentCategoryId == null
            Console.log("CATEGORY_DEBUG :: onPostResume :: noItems=$noItems, hasValidFav=$hasValidFav, alreadyLoadingFromCache=$alreadyLoadingFromCache, currentCategoryId=$currentCategoryId, shouldLoadUnfiltered=$shouldLoadUnfiltered")

            if (shouldLoadUnfiltered) {

                if (verboseLogging.get()) Console.log("MainActivity :: onPostResume :: Temporary unfiltered load to avoid stall")

                fetchHomepageVariants(object : ResultHandler<List<HomeVariant>?> {
                    override fun onSuccess(value: List<HomeVariant>?) {

                        val list = value ?: emptyList()

                        // An empty result leaves the adapter untouched.
                        if (list.isEmpty()) {

                            return
                        }

                        // Startup optimization: limit to first 50 items
                        val startupOptimizedList = if (list.size > 50) {
                            Console.log("MainActivity :: onPostResume :: STARTUP OPTIMIZATION: Limiting data from ${list.size} to 50 items")
                            list.take(50)
                        } else {
                            list
                        }

                        // Apply the list to adapter to stop stall while waiting for favorite load
                        fetchCategories(startupOptimizedList) { adapterData ->

                            // Skip if adapter already has the same number of items to prevent double-initialization
                            val currentItemCount = getAdapter()?.itemCount ?: 0

                            // Equal counts are taken as a duplicate delivery even if the contents
                            // differ, so a same-sized list is never applied.
                            if (currentItemCount == adapterData.size) {

                                if (loggingEnabled.get()) Console.log("MainActivity :: onPostResume :: Skipping duplicate setData (${adapterData.size} items)")

                                return@fetchCategories
                            }

                            backendUpdateAllowed.set(false)
                            currentItemIndex = getCurrentCategoryIndex(adapterData)

                            // The replacement is posted to the RecyclerView's thread, and layout
                            // is suppressed around replaceItems so no layout pass runs on a
                            // half-replaced list.
                            getRecyclerView()?.post {

                                getRecyclerView()?.suppressLayout(true)

                                getAdapter()?.replaceItems(
                                    adapterData,
                                    applyCategoryFilter = true
                                )

                                getRecyclerView()?.suppressLayout(false)

                                // The second post runs the refresh and title update after the
                                // replacement has been queued and laid out.
                                getRecyclerView()?.post {

                                    requestRefresh(origin = "onPostResume:tempUnfiltered", limit = false)
                                    updateTitle(title = "onPostResume - temp unfiltered")
                                }
                            }
                        }
                    }
                    override fun onError(error: Throwable) {

                        AsyncExecutor.handleError(throwable = error)
                    }
                })
            }

        } catch (e: Exception) {

            AsyncExecutor.handleError(throwable = e)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val pendingRequest = pendingPermissionRequest

        if (pendingRequest != null) {

            val storyId = pendingRequest.story.id

            // With a null story id the pending request is kept and the result is ignored.
            if (storyId != null) {

                // The result is matched to the pending story only when the request code equals the
                // hash of that story's id, so the permission request has to be made with the same
                // code.
                if (requestCode == storyId.hashCode()) {

                    // An empty grantResults array, as after a cancelled dialog, counts as a
                    // denial.
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        resumeForegroundService(
                            storyVariant = pendingRequest
                        )

                    } else {

                        AsyncExecutor.handleError(
                            throwable = IllegalStateException("Foreground service permission denied")
                        )
                    }
                }

                // The pending request is cleared once the story id is non-null, even when the code
                // did not match, so a result for any other request also drops it.
                pendingPermissionRequest = null
            }
        }
    }

    override fun onResume() {

        super.onResume()

        Console.log("KP_DEBUG_LIFECYCLE :: MainActivity.onResume: hashCode=${hashCode()}, userProgressViewModel.hashCode=${userProgressViewModel.hashCode()}")

        val resumeProgressValue = userProgressViewModel.getLastProgress()

        Console.log("KP_DEBUG :: onResume: getLastProgress()=$resumeProgressValue")

        Console.log("TAB_SWITCH_DEBUG :: onResume called - adapter.itemCount=${homeAdapter?.itemCount ?: 0}, recyclerView.firstVisible=${(recyclerView?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()}")

        Console.log("MAIN_ACT :: onResume: ${hashCode()}")

        val playerService = PlayerService.Companion

        if (!playerService.hasService) {

            Console.log("MAIN_ACT :: PlayerService unavailable on resume, attempting recovery")

            try {

                // The playback position is restored only after a successful recovery; a failed
                // restore is logged and does not undo the recovery.
                val recovered = playerService.recoverService(this@MainActivity)

                if (recovered) {

                    Console.log("MAIN_ACT :: PlayerService recovery successful")

                    try {

                        playerService.serviceOrNull?.restorePlaybackPosition()

                    } catch (e: Exception) {

                        Console.error("MAIN_ACT :: Failed to restore playback progress", e)
                    }
                } else {

                    Console.log("MAIN_ACT :: PlayerService recovery failed")
                }
            } catch (e: Exception) {

                Console.error("MAIN_ACT :: PlayerService recovery failed", e)
            }
        }

        // Clean up caches in background thread to prevent blocking main thread
        AsyncExecutor.exec {

            clearManagerCaches()
        }

        setupTabLayout()

        refreshOnResume()

        restoreOnResume()

        userProgressViewModel.loadProgress(refresh = true)
    }

    override fun onStart() {

        super.onStart()

        Console.log("MAIN_ACT :: Start :: ${hashCode()}")
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onLoadCompleted() {

        super.onLoadCompleted()

        val tag = "Filtering home ::"

        Console.log("$tag START")

        // Repair path: if there is no data and no valid favorite category id yet, load unfiltered homepage
        try {

            val noItems = (homeAdapter?.itemCount ?: 0) == 0

            // Repair path: with no category, no items and no valid favorite, one unfiltered
            // homepage load is tried.
            if (currentCategoryId == null && noItems && !CategoriesProvider.run { hasCategory(favoriteId) }) {

                Console.log("$tag Temporary fallback :: no valid favorite yet -> load UNFILTERED homepage once")
                fetchHomepageVariants(object : ResultHandler<List<HomeVariant>?> {
                    override fun onSuccess(value: List<HomeVariant>?) {

                        val list = value ?: emptyList()

                        if (list.isNotEmpty()) {

                            fetchCategories(list) { adapterData ->

                                backendUpdateAllowed.set(false)
                                currentItemIndex = getCurrentCategoryIndex(adapterData)

                                getRecyclerView()?.post {

                                    getRecyclerView()?.suppressLayout(true)

                                    getAdapter()?.replaceItems(
                                        adapterData,
                                        applyCategoryFilter = true
                                    )

                                    getRecyclerView()?.suppressLayout(false)

                                    getRecyclerView()?.post {

                                        requestRefresh(origin = "onReloadCompleted:tempUnfiltered", limit = false)
                                        updateTitle(title = "onReloadCompleted - temp unfiltered fallback")
                                    }
                                }
                            }
                        } else {

                            Console.log("$tag Temp fallback :: unfiltered homepage empty; keep loading")
                            // An empty unfiltered result, like an error, falls back to waiting for
                            // a category.
                            waitForCategory(isChange = true, caller = "onReloadCompleted - waiting for category")
                        }
                    }
                    override fun onError(error: Throwable) {

                        AsyncExecutor.handleError(throwable = error)
                        waitForCategory(isChange = true, caller = "onReloadCompleted - waiting for category (error)")
                    }
                })
            }

        } catch (e: Exception) {

            AsyncExecutor.handleError(throwable = e)
        }

        // A background reload is used only when the filter was already applied and the category
        // changed in this session; every other case reloads the provider favorite.
        if (categoryFilterApplied.get() && categoryChangedThisSession) {

            Console.log("$tag ALREADY FILTERED and user changed category this session")

            loadInBackground(reason = "onReloadCompleted: ALREADY FILTERED and user changed category")

            notifyAdapterChanged()

        } else {

            Console.log("$tag Apply category filter - first launch or category changed")

            AsyncExecutor.exec {

                loadProviderFavorite(from = tag, mainActivity = this)
            }
        }
    }
}

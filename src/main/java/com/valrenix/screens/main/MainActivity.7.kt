package com.valrenix.screens.main

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources8.ResourceIds
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.CurrentItem
import com.valrenix.api.managers.content.HomeRepository
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.models.content.Progress
import com.valrenix.api.models.content.Story
import com.valrenix.api.services.user.UserService
import com.valrenix.core.settings.SettingsManager
import com.valrenix.screens.main.adapter.home.HomeItem
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.QuizItem
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.CategoriesProvider
import com.valrenix.screens.main.data.ScrollAwareDataManager
import com.valrenix.screens.main.popup.fragments.PopupFirstYunoStory
import com.valrenix.screens.main.popup.fragments.PopupJokerDialog
import com.valrenix.screens.main.popup.fragments.PopupStreak
import home.HomeVariant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : HomeBaseActivity(), ScrollAwareDataManager.DataListener {

    private var pendingScrollPosition: Int? = null

    private var currentCategoryId: UUID? = null

    private var cacheReuseBlocked = false

    private var cachedCurrentItem: CurrentItem? = null

    private var titleView2: TextView? = null

    private var homeAdapter: HomeVariantsAdapter? = null

    private var cachedItems: List<HomeItem>? = null

    private var recyclerView: RecyclerView? = null

    private val popupFragments = CopyOnWriteArrayList<Fragment>()

    // Listener passed to the background reload of the current user
    private val reloadListener: UserService.AsyncUserService.Listener

    private fun showContent(activity: MainActivity, s: String) {
        // A missing adapter counts as ready, so the loading state is cleared and content shown
        // even when no adapter has been attached yet.
        val adapterReady = activity.homeAdapter?.hasDisplayableItems() ?: true
        activity.setContentLoading(!adapterReady, "showContent <- from: $s")
        if (adapterReady) {
            Console.log("SPLASH_DEBUG :: showContent called from '$s', adapterReady=$adapterReady, FIRST_FRAME_READY=${firstFrameReady.get()}, hasScrolled=${autoScrollAllowed.get()}")
            // Clear checking active flag
            activity.clearCheckingActive()
            if (!firstFrameReady.get()) {
                Console.log("SPLASH_DEBUG :: showContent - first data load, positioning and making visible")
                // Always scroll on first frame unless already scrolled
                if (!autoScrollAllowed.get()) {
                    val targetCategoryIndex = activity.indexOfCurrentCategory(HomeVariantsAdapter.getItems())
                    // A null or negative index means the current category is not in the adapter
                    // items. No scroll is made and the flags stay unchanged.
                    if (targetCategoryIndex != null && targetCategoryIndex >= 0) {
                        val lm = activity.recyclerView?.layoutManager as? LinearLayoutManager
                        
                        // Disable scroll protection for the programmatic scroll
                        HomeVariantsAdapter.updateScrollingState(false)
                        
                        val firstItem = HomeVariantsAdapter.getItems().getOrNull(targetCategoryIndex)
                        // Story and quiz rows are shifted down by one measured item height plus
                        // 8dp. For example, a 300px item at density 2 gives 300 + 16 = 316px.
                        val offset = if (firstItem is VariantStory || firstItem is QuizItem) {
                            activity.measureItemHeight() + activity.dpToPx(8)
                        } else 0
                        // If the layout manager is not a LinearLayoutManager, lm is null and no
                        // scroll happens, but autoScrollAllowed and scrollGuard are still set
                        // below.
                        lm?.scrollToPositionWithOffset(targetCategoryIndex, offset)
                        Console.log("SPLASH_DEBUG :: Positioned to current item at index $targetCategoryIndex with offset $offset")
                        // Preload images around current item
                        activity.preloadImages(targetCategoryIndex, 1, 4)
                        autoScrollAllowed.set(true)
                        scrollGuard.set(true)
                    }
                } else {
                    Console.log("SPLASH_DEBUG :: showContent - skipping scroll, already scrolled in onCreate with StartupHomeCache")
                }
                // Make RecyclerView visible after a short delay
                activity.recyclerView?.postDelayed({
                    Console.log("SPLASH_DEBUG :: Post executed - making RecyclerView visible and setting FIRST_FRAME_READY=true")
                    activity.recyclerView?.visibility = View.VISIBLE
                    firstFrameReady.set(true)
                    
                    HomeVariantsAdapter.beginProgressiveLoad()
                    
                    Console.log("SPLASH_DEBUG :: RecyclerView visible, FIRST_FRAME_READY=true")
                    
                    // Check for first story now that the first frame is ready
                    activity.checkAndShowFirstStory("showContent - first frame ready")
                }, 120)
            } else {
                Console.log("SPLASH_DEBUG :: showContent - FIRST_FRAME_READY already true, ensuring visible")
                activity.recyclerView?.visibility = View.VISIBLE
            }
            // Hide loading overlay if still visible
            try { activity.findViewById<View>(ResourceIds.Id.ac)?.visibility = View.GONE } catch (_: Throwable) {}
        } else {
            // No data yet: hide the list
            activity.recyclerView?.visibility = View.GONE
            try { activity.findViewById<View>(ResourceIds.Id.ac)?.visibility = View.GONE } catch (_: Throwable) {}
        }
    }

    private fun formatStackTraceElement2(element: StackTraceElement): CharSequence {
        return "  at $element"
    }

    /**
     * Reading also writes. The first call on a given local date stores that date and returns
     * false, and every later call that day returns true.
     */
    private fun isMissionReminderShownToday(): Boolean {
        Console.info("Is monthly mission reminder shown today :: START")
        val today = LocalDate.now()
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val old = SettingsManager.supply().getValue("MISSION_SHOWN_DATE_KEY", "")
        Console.info("Is monthly mission reminder shown today :: old saved $old")
        val todayStr = today.format(formatter)
        return if (todayStr == old) {
            true
        } else {
            val r = SettingsManager.supply().putValue("MISSION_SHOWN_DATE_KEY", todayStr)
            Console.info("Is monthly mission reminder shown today :: save $todayStr -> $r")
            Console.info("Is monthly mission reminder shown today :: check new ${SettingsManager.supply().getValue("MISSION_SHOWN_DATE_KEY", "")}")
            false
        }
    }

    private fun showJokerEarnedPopup(
        tag: String,
        activity: MainActivity,
        source: String,
        oldProgress: Progress?,
        newProgress: Progress?
    ) {
        val nextTag = "$tag NEXT ::"
        Console.log("$nextTag START")
        val shouldShow = activity.shouldShowJokerEarnedPopup(oldProgress, newProgress)
        Console.log("$nextTag shouldShow :: JokerEarnedPopup :: START")

        // The joker popup is only queued when the first story popup is not due. At most one
        // PopupJokerDialog is kept per joker count.
        if (shouldShow && !activity.shouldShowFirstStory(false)) {
            Console.log("$nextTag shouldShow :: JokerEarnedPopup :: Should=true")
            val jokerCount = newProgress?.jokersCount
            if (jokerCount != null) {
                val count = jokerCount.toLong()

                // Check if we already have a JokerDialog for this count
                val existingIndex = activity.popupFragments.indexOfFirst { 
                    it is PopupJokerDialog && it.getJokerCount().toLong() == count 
                }
                
                if (existingIndex == -1) {
                    // Create new instance only if it doesn't exist
                    val jokerPopup = PopupJokerDialog.newInstance(count.toInt())
                    activity.popupFragments.add(jokerPopup)
                }
            }
        }

        // Completion runs whether or not a popup was queued.
        handleCompletion(tag, activity, source, newProgress)
    }

    private fun invokeWithAdapterItems(callback: (List<HomeItem>) -> Unit, activity: MainActivity) {
        // Throws if cachedItems is null. The callback gets a copy, so later changes to cachedItems
        // do not reach it.
        callback(activity.cachedItems!!.toList())
    }

    /**
     * The in-memory item wins. Otherwise a non-null item is returned whenever either stored ID is
     * non-empty, even if the story ID fails to parse and stays unset.
     */
    @Throws(InstantiationException::class)
    private fun loadCachedCurrentItem(): CurrentItem? {
        // Check if we have in-memory item first
        if (cachedCurrentItem != null) {
            Console.log("Load Cached CurrentItem :: Using in-memory cached item: $cachedCurrentItem")
            return cachedCurrentItem
        }
        
        // Otherwise try to reconstruct from cached IDs in settings
        val settingsManager = SettingsManager.supply()
        val storyIdStr = settingsManager.getValue("current_story_id", "")
        val quizIdStr = settingsManager.getValue("current_playlist_quiz_id", "")
        
        if (storyIdStr.isEmpty() && quizIdStr.isEmpty()) {
            Console.log("Load Cached CurrentItem :: No cached current item found")
            return null
        }
        
        // Create a basic CurrentItem with available data
        val cachedItem = CurrentItem()
        
        // Set story ID if available (simple reconstruction)
        if (storyIdStr.isNotEmpty()) {
            try {
                cachedItem.storyId = UUID.fromString(storyIdStr)
            } catch (e: IllegalArgumentException) {
                Console.error("Load Cached CurrentItem :: Invalid cached story ID: $storyIdStr")
            }
        }
        
        // For quiz, only the ID is stored in settings
        if (quizIdStr.isNotEmpty()) {
            try {
                Console.log("Load Cached CurrentItem :: Found cached playlist quiz ID: $quizIdStr")
            } catch (e: IllegalArgumentException) {
                Console.error("Load Cached CurrentItem :: Invalid cached quiz ID: $quizIdStr")
            }
        }
        
        // Store the reconstructed item in memory
        cachedCurrentItem = cachedItem
        Console.log("Load Cached CurrentItem :: Loaded from cache: $cachedItem")
        return cachedItem
    }

    private fun showStreakPopup(
        tag: String,
        activity: MainActivity,
        source: String,
        oldProgress: Progress?,
        newProgress: Progress?
    ) {
        val streakTag = "$tag shouldShow :: StreakPopup ::"
        Console.log("$streakTag START")
        // This call stores today's date when it returns true, so a second check on the same day
        // returns false.
        val shouldShow = shouldShowStreakPopup(oldProgress, newProgress)
        Console.log("$streakTag Should=$shouldShow")

        if (shouldShow && newProgress != null) {
            val currentStreak = newProgress.daysInStreakValue
            if (currentStreak != null) {
                // Only one PopupStreak is queued at a time, whatever its streak value.
                val hasStreakPopup = activity.popupFragments.any { it is PopupStreak }
                if (!hasStreakPopup) {
                    val streakPopup = PopupStreak.newInstance(currentStreak.toInt())
                    activity.popupFragments.add(streakPopup)
                }
            }
        }

        // Chain to JokerEarned popup
        showJokerEarnedPopup(tag, activity, source, oldProgress, newProgress)
    }

    private fun invokeWithList(callback: (List<HomeItem>) -> Unit, it: List<HomeItem>) {
        callback(it.toList())
    }

    private fun loadCachedHomepageData() {
        if (verboseLogging.get()) {
            Console.log("Load cached homepage data :: START")
        }
        
        // Check if adapter already has data (avoid duplicate loading)
        if ((homeAdapter?.itemCount ?: 0) > 0) {
            if (verboseLogging.get()) {
                Console.log("Load cached homepage data :: Skipping - adapter already has data (${homeAdapter?.itemCount} items)")
            }
            loadInBackground("loadCachedHomepageData - already has data")
            return
        }
        
        // Try filtered cache first
        try {
            val filtered = HomeRepository.getVariantsByCategory(currentCategoryId)
            if (!filtered.isNullOrEmpty()) {
                // Cap cached data at 50 items
                val cappedData = if (filtered.size > 50) {
                    Console.log("Load cached homepage data :: STARTUP OPTIMIZATION: Limiting cached data from ${filtered.size} to 50 items to prevent massive GC")
                    filtered.take(50)
                } else {
                    filtered
                }
                Console.log("Load cached homepage data :: Found cached filtered data for category: $currentCategoryId, size: ${cappedData.size}")
                convertToDisplayItemsAsync(cappedData) { adapterData ->
                    applyCachedFilteredData("Load cached homepage data ::", this, adapterData)
                }
                return
            }
            
            // Try unfiltered fallback
            val all = HomeRepository.getSortedVariants()
            // The unfiltered list is used only when no category is selected. With a category and
            // no filtered cache, nothing is applied here.
            if (currentCategoryId == null && !all.isNullOrEmpty()) {
                // Cap cached data at 50 items
                val cappedData = if (all.size > 50) {
                    Console.log("Load cached homepage data :: STARTUP OPTIMIZATION: Limiting unfiltered cached data from ${all.size} to 50 items")
                    all.take(50)
                } else {
                    all
                }
                Console.log("Load cached homepage data :: Using unfiltered cached data as fallback - size: ${cappedData.size}")
                convertToDisplayItemsAsync(cappedData) { adapterData ->
                    applyAdapterData2(this, adapterData)
                }
                return
            }
            
            Console.log("Load cached homepage data :: No cached filtered data available for category: $currentCategoryId - will wait for fresh filtered data")
        } catch (e: Exception) {
            Console.error("Load cached homepage data :: Error loading cached data", e)
            AsyncExecutor.logException(e)
        }
    }

    private fun shouldShowStreakPopup(
        oldProgress: Progress?,
        newProgress: Progress?
    ): Boolean {
        val tag = "Streak popup ::"
        Console.log("$tag START")
        val today = LocalDate.now()
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val todayStr = today.format(formatter)
        // Check if popup was already shown today
        val lastShown = com.valrenix.core.settings.SettingsManager.supply().getValue("STREAK_SHOWN_DATE_KEY", "")
        Console.info("$tag Last popup shown: $lastShown")
        if (todayStr == lastShown) {
            Console.log("$tag END: NO SHOW")
            return false
        }
        // Check if streak increased
        if (oldProgress != null) {
            val oldStreak = oldProgress.daysInStreakValue ?: 0L
            val newStreak = newProgress?.daysInStreakValue ?: 0L
            Console.info("$tag Old streak = $oldStreak, New streak = $newStreak")
            if (newStreak > oldStreak) {
                // Mark as shown today
                com.valrenix.core.settings.SettingsManager.supply().putValue("STREAK_SHOWN_DATE_KEY", todayStr)
                Console.log("$tag END: SHOW")
                return true
            }
        }
        Console.log("$tag END: NO SHOW")
        return false
    }

    private fun showFirstStoryPopup(story: Story) {
        Console.log("First story :: Showing :: Popup :: PRE-START")
        // The dialog is shown through the FragmentManager, so it is moved onto the main thread.
        AsyncExecutor.runOnMainThread(this, runnable = {
            val tag = "First story :: Showing :: Popup ::"
            showFirstStoryFragment(tag, this, story)
        })
    }

    private fun convertVariantsInBackground(
        variants: List<HomeVariant>,
        activity: MainActivity,
        start: Runtime,
        startTime: Long,
        endTime: Long,
        tag: String,
        activityTag: UUID,
        position: Int,
        callback: (List<HomeItem>) -> Unit
    ) {
        try {
            Console.log("PERF_VERBOSE :: exec block START (background thread) - converting ${variants.size} variants")
            val buildStart = System.currentTimeMillis()
            // Items are built on the calling thread, and only the apply step is moved to the main
            // thread.
            val displayItems = activity.buildDisplayItems(variants)
            val buildDuration = System.currentTimeMillis() - buildStart
            Console.log("PERF_VERBOSE :: exec block - conversion completed in ${buildDuration}ms, created ${displayItems.size} items")
            AsyncExecutor.runOnMainThread(activity, runnable = {
                applyConvertedItemsOnUi(
                    displayItems,
                    start,
                    startTime,
                    endTime,
                    tag,
                    activity,
                    activityTag,
                    position,
                    callback
                )
            })
        } catch (e: Exception) {
            Console.error("Error converting data to display items", e)
            AsyncExecutor.logException(e)
            // On failure the block is lifted and the callback still fires with an empty list, so
            // callers always get exactly one callback.
            activity.cacheReuseBlocked = false
            AsyncExecutor.runOnMainThread(activity, runnable = {
                completeWithEmptyList(callback)
            })
        }
    }

    private fun applyCachedFilteredData(
        tag: String,
        activity: MainActivity,
        adapterData: List<HomeItem>
    ) {
        Console.log("$tag Setting cached filtered data - size: ${adapterData.size}")
        // scrollGuard is cleared before the new items are applied.
        scrollGuard.set(false)
        
        // Track scroll position
        activity.pendingScrollPosition = indexOfCurrentCategory(adapterData)
        // Applying is queued on the RecyclerView. If it is null, the data is never applied, though
        // pendingScrollPosition is already set.
        activity.recyclerView?.post {
            activity.applyFilteredData(activity, adapterData)
        }
    }

    private fun loadProviderFavorite(tag: String, activity: MainActivity) {
        val providerDefault = CategoriesProvider.getFavoriteId()
        val cachedFiltered = CategoriesProvider.hasCategory(providerDefault)
        // Only use provider favorite if it is valid for current language
        val initialCategoryId = if (cachedFiltered) providerDefault else null
        Console.log("$tag Provider favorite (valid for language) = $initialCategoryId")
        // Returning here also skips the user reload below, so the user is only reloaded once a
        // valid category exists.
        if (initialCategoryId == null) {
            // Don't load without a proper category - wait for provider to get real categories
            Console.log("$tag No valid category yet; keep loading and wait for provider events")
            return
        }
        activity.loadHomepageVariantFiltered(initialCategoryId, true) { cachedData ->
            onCachedDataLoaded(activity, initialCategoryId, cachedData)
        }
        // Reload the current user
        UserManager.supply().getMeWithDefaults("onReloadCompleted", activity.reloadListener)
    }

    private fun showFirstStoryFragment(
        tag: String,
        activity: MainActivity,
        story: Story
    ) {
        Console.log("$tag START")
        // Showing a dialog after the FragmentManager is destroyed or after state is saved throws
        // IllegalStateException, so in those cases the popup is silently dropped.
        if (activity.supportFragmentManager.isDestroyed) {
            Console.warning("$tag END: supportFragmentManager.isDestroyed")
            return
        }
        if (activity.getStateSaved().get()) {
            Console.warning("$tag END: instanceStateSaved")
            return
        }
        val popup = PopupFirstYunoStory.newInstance(story)
        Console.log("$tag Popup: ${popup.hashCode()}")
        // The tag lets the shown dialog be found again through findFragmentByTag.
        popup.show(
            activity.supportFragmentManager,
            "FirstYunoStory"
        )
        Console.log("$tag END")
    }

    companion object {

        // Flags shared by all instances of the screen
        private val verboseLogging = AtomicBoolean(true)

        /**
         * Companion flags are shared by every instance in the process. Once firstFrameReady is
         * true, a recreated MainActivity skips the first-frame positioning and the delayed reveal.
         */
        private val firstFrameReady = AtomicBoolean(false)

        val batchApplying = AtomicBoolean(false)

        private var autoScrollAllowed = AtomicBoolean(true)

        private var scrollGuard = AtomicBoolean(true)

        var startupCacheConsumed = AtomicBoolean(false)

        var scrollUnlockPending = AtomicBoolean(false)
    }
}

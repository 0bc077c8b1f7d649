package com.valrenix.screens.main

import android.annotation.SuppressLint
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalrovia.commons.extensions.execute
import com.dalrovia.commons.extensions.post
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.CurrentItem
import com.valrenix.api.models.content.Progress
import com.valrenix.api.models.content.Story
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.QuizItem
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.CategoriesProvider
import com.valrenix.screens.main.data.ScrollAwareDataManager
import home.HomeVariant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Home screen activity. It takes home data from either the unfiltered load or the
 * category-filtered load, but only the first one accepted reaches the adapter through dataSource.
 */
class MainActivity : HomeBaseActivity(), ScrollAwareDataManager.DataListener {
    companion object {
        /**
         * These flags live in the companion object, so every MainActivity instance in the process
         * shares them, and they outlive a recreated activity.
         */
        private val verboseLogging = AtomicBoolean(true)
        private var refreshScheduled = AtomicBoolean(false)
    }

    private var coverView: View? = null
    private var recyclerView: RecyclerView? = null
    private val dataSource = ScrollAwareDataManager()
    /**
     * Once this is true, both onHomeFiltered and onHomeLoaded ignore later data. Here only
     * onHomeFilterFailed clears it.
     */
    private val categoryFilterApplied = AtomicBoolean(false)

    private var homeAdapter: HomeVariantsAdapter? = null
    private var isScrollButtonVisible: Boolean = false
    private var currentCategoryId: UUID? = null
    private var categoryChangedThisSession = false
    private var scrollInProgress = false
    private var cachedCurrentItem: CurrentItem? = null
    override fun onHomeFiltered(data: List<HomeVariant>) {
        super.onHomeFiltered(data)
        Console.log("On home filtered :: START - data size: ${data.size}")
        
        // Log stack trace to identify caller
        val stackTrace = Thread.currentThread().stackTrace
        Console.log("On home filtered :: Stack trace: ${stackTrace.take(5).joinToString("\n") { "  at ${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})" }}")

        // Only update adapter if category filter hasn't been applied yet
        if (categoryFilterApplied.get()) {
            Console.log("On home filtered :: Skipping - category filter already applied, data size: ${data.size}")
            return
        }
        // The flag is set before submitting, so a second onHomeFiltered call that arrives during
        // or after this one returns early.
        categoryFilterApplied.set(true)

        Console.info("On home filtered :: ${data.size}")

        // An empty list submits 0f and a non-empty one submits 1f. For example, three sections
        // give 1f.
        val hasData = if (data.isEmpty()) 0f else 1f
        dataSource.submitData(
            newData = data,
            source = "onHomeFiltered",
            hasScrolledToActive = true,
            isFailure = false,
            stateChanged = hasData
        )

        // The first story of the first playlist of the first section
        firstStory = data.firstOrNull()?.playlists2?.firstOrNull()?.storiesList?.firstOrNull()
        Console.log("First story :: Showing ::" + " START")
        firstStory?.let { item ->
            if (shouldShowFirstStory(true)) {
                Console.debug(
                    "First story :: Showing ::" +
                            " To show popup :: Story id = '${firstStory?.storyId}'"
                )

                showFirstStoryPopup(item)
                Console.log("First story :: Showing ::" + " END")
            } else {
                Console.log("First story :: Showing ::" + " END" + " :: Do not show")
            }
        }

        // This also fires when data is empty, because firstStory is then null.
        if (firstStory == null) {
            Console.warning("First story :: Showing ::" + " END" + " :: No first story found")
        }
    }

    override fun onCategoryStatsLoaded() {
        super.onCategoryStatsLoaded()

        enableTopBarFilter("Category stats loaded")
    }

    override fun onHomeFilterFailed(error: Throwable) {
        super.onHomeFilterFailed(error)
        // Clearing the flag lets the next onHomeFiltered result be applied after a failure.
        categoryFilterApplied.set(false)
    }

    override fun clearUi() {
        Console.log("MainActivity: Clearing UI")

        post {

            clearAdapter(this)
        }
    }

    override fun showEmptyState() {

        if (verboseLogging.get()) {

            Console.log("MainActivity: Showing empty state")
        }

        post {

            clearAdapterForEmptyState(this)
        }
    }

    override fun onHomeLoaded(data: List<HomeVariant>) {
        super.onHomeLoaded(data)

        Console.info("onHomeLoaded - data size: ${data.size}")
        
        // Log stack trace to see what's calling this
        val stackTrace = Thread.currentThread().stackTrace
        Console.info("onHomeLoaded - Stack trace: ${stackTrace.take(5).joinToString("\n") { "  at ${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})" }}")
        
        // If a specific category is selected (currentCategoryId != null), skip unfiltered data
        // entirely; onHomeFiltered() will handle the filtered data.
        if (currentCategoryId != null) {
            Console.log("CATEGORY_DEBUG :: onHomeLoaded: DISCARDING unfiltered data (${data.size} items) - currentCategoryId=$currentCategoryId, waiting for onHomeFiltered")
            Console.info("onHomeLoaded: Skipping unfiltered data because specific category is selected: $currentCategoryId")
            return
        }
        
        // If category filter already applied, skip
        if (categoryFilterApplied.get()) {
            Console.info("onHomeLoaded: Skipping because category filter already applied")
            return
        }
        
        // If adapter already has data, skip (prevents overwriting)
        if ((homeAdapter?.itemCount ?: 0) > 0) {
            Console.info("onHomeLoaded: Skipping because adapter already has data (${homeAdapter?.itemCount} items)")
            return
        }

        val hasData = if (data.isEmpty()) 0f else 1f
        dataSource.submitData(
            newData = data,
            source = "onHomeLoaded",
            isFailure = false,
            stateChanged = hasData
        )
    }

    override fun onSourceChanged2(from: String) {
        super.onSourceChanged2(from)

        post {
            hideOverlayIfIdle(this)
        }
    }

    override fun onProgressLoaded(from: String, progress: Progress?) {
        super.onProgressLoaded(from, progress)

        // onProgressUpdated runs through execute rather than inline in this callback.
        execute {

            onProgressUpdated(this, from, progress)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun logCurrentItem() {
        val backendCurrentItem = YunoActivity.currentItem()
        Console.log("TAB_SWITCH_DEBUG :: onCurrentItemLoaded called - backendCurrentItem=${backendCurrentItem}")
        Console.log("CURRENT_ITEM_DEBUG :: onCurrentItemLoaded called on MainActivity")
        Console.log("CURRENT_ITEM_DEBUG :: CURRENT_ITEM = $backendCurrentItem")
        Console.log("CURRENT_ITEM_DEBUG :: storyId=${backendCurrentItem?.storyId}, playlistQuiz=${backendCurrentItem?.playlistQuiz?.id}")

        Console.log("MainActivity :: onCurrentItemLoaded :: Backend item: ${backendCurrentItem}, Cached item: ${cachedCurrentItem}, Using cached: ${isScrollButtonVisible}")

        Console.log("MainActivity :: onCurrentItemLoaded :: Backend storyId: ${backendCurrentItem?.storyId}, playlistQuiz: ${backendCurrentItem?.playlistQuiz?.id}")

        cacheCurrentItem(backendCurrentItem)

        // isScrollButtonVisible is one-shot. Both branches clear it, so the next call takes the
        // normal flow below.
        if (isScrollButtonVisible) {
            val isDifferent = hasStateChanged(backendCurrentItem)
            if (isDifferent) {
                Console.log("MainActivity :: onCurrentItemLoaded :: Backend item differs from cache, updating position")
                Console.log("MainActivity :: onCurrentItemLoaded :: Cached item: ${cachedCurrentItem}")
                Console.log("MainActivity :: onCurrentItemLoaded :: Backend item: ${backendCurrentItem}")
                Console.log("MainActivity :: onCurrentItemLoaded :: Looking for story ID: ${backendCurrentItem?.storyId}")
                Console.log("MainActivity :: onCurrentItemLoaded :: Looking for quiz ID: ${backendCurrentItem?.playlistQuiz?.id}")

                val layoutManager = recyclerView?.layoutManager as LinearLayoutManager?
                Console.log("MainActivity :: onCurrentItemLoaded :: Visible range before update: ${layoutManager?.B2() ?: 0}-${layoutManager?.E2() ?: 0}")

                isScrollButtonVisible = false
                Console.log("MainActivity :: onCurrentItemLoaded :: Skipping determineCurrentItem to avoid performance issues")

                val targetPosition =
                    homeAdapter?.currentPosition?.positionValue ?: 0
                Console.log("MainActivity :: onCurrentItemLoaded :: New target position after determineCurrentItem: $targetPosition")
                Console.log("MainActivity :: onCurrentItemLoaded :: Adapter data size: ${homeAdapter?.itemCount ?: 0}")

                val items = HomeVariantsAdapter.items()
                // The bounds check keeps an out-of-range position from throwing. The item is used
                // only for logging.
                val item = if (targetPosition < items.size) items[targetPosition] else null
                Console.log("MainActivity :: onCurrentItemLoaded :: Item at target position $targetPosition: ${
                    when (item) {
                        null -> null

                        is VariantStory -> "Story: ${item.story.title} (ID: ${item.story.storyId})"

                        is QuizItem -> "Quiz: ID=${item.quiz.isOnboardingCourse}, Questions=${item.quiz.order2}"

                        else -> "Other: ${item.type()}"
                    }
                }")

                // View.post defers the scroll until the RecyclerView's queued work has run, rather
                // than scrolling during this call.
                recyclerView?.post {
                    scrollToPositionIfHidden(
                        layoutManager,
                        "MainActivity :: onCurrentItemLoaded ::",
                        targetPosition,
                        this
                    )
                }
            } else {
                Console.log("MainActivity :: onCurrentItemLoaded :: Backend item matches cache, keeping current position")
                isScrollButtonVisible = false
            }

        } else {
            Console.log("MainActivity :: onCurrentItemLoaded :: Not using cached item, proceeding with normal flow")

            // Update homeAdapter position when backend current item is available
            if (backendCurrentItem != null && (backendCurrentItem.storyId != null || backendCurrentItem.playlistQuiz != null)) {
                Console.log("MainActivity :: onCurrentItemLoaded :: Backend current item loaded, checking if scroll needed")

                // Recalculate position based on the new backend current item
                // Pass false to run synchronously since we need the result immediately
                homeAdapter?.let { adapter ->
                    Console.log("MainActivity :: onCurrentItemLoaded :: Calling determineCurrentItem(runAsync=false) to recalculate position")
                    // This runs synchronously so that currentPosition, read just below, already
                    // reflects the new backend item.
                    adapter.determineCurrentItemAsync(runAsync = false)
                }
                
                val layoutManager = recyclerView?.layoutManager as LinearLayoutManager?
                val targetPosition = homeAdapter?.currentPosition?.positionValue ?: 0
                Console.log("MainActivity :: onCurrentItemLoaded :: Target position after determineCurrentItem: $targetPosition")
                
                // Only scroll if current item is not already visible on screen
                val firstVisible = layoutManager?.B2() ?: 0
                val lastVisible = layoutManager?.E2() ?: 0
                Console.log("MainActivity :: onCurrentItemLoaded :: Visible range: $firstVisible-$lastVisible, target=$targetPosition")
                // The range is inclusive. With firstVisible 4 and lastVisible 9, targets 4 and 9
                // are both visible.
                val isCurrentItemVisible = targetPosition in firstVisible..lastVisible
                
                // Skip scroll if already scrolling OR if current item is already visible
                if (isCurrentItemVisible || scrollInProgress) {
                    Console.log("MainActivity :: onCurrentItemLoaded :: Current item already visible, no scroll needed but updating highlight")
                    if (refreshScheduled.get()) {
                        refreshScheduled.set(false)
                    }
                } else if (!refreshScheduled.get()) {
                    Console.log("MainActivity :: onCurrentItemLoaded :: Current item not visible, scrolling to position: $targetPosition")
                    scrollToItem(false)
                } else {
                    Console.log("MainActivity :: onCurrentItemLoaded :: Skipping auto-scroll - returning from quiz activity, preserving user's scroll position")
                    refreshScheduled.set(false)
                }
            } else {
                Console.log("MainActivity :: onCurrentItemLoaded :: Backend current item is null or empty, no scroll needed")
            }
        }
        
        // The base handling runs after the local scroll decision. The adapter is notified after
        // both.
        super.logCurrentItem()

        notifyAdapterChanged()
        // Achievements are fetched on every current-item load, and onMonthlyMissionFetched runs
        // only from this fetch's completion.
        fetchAchievements {
            onMonthlyMissionFetched()
        }
    }

    override fun onDismissedNoHearts(onLoud: Boolean) {
        super.onDismissedNoHearts(onLoud)

        // Progress is reloaded with true after the no-hearts dialog is dismissed, the same as in
        // onHeartsValueSet.
        viewModel.loadProgress(true)
    }
    override fun onFavoriteCategoriesSaved() {

        super.onFavoriteCategoriesSaved()

        // Update CategoriesProvider with the current category
        try {
            if (verboseLogging.get()) {
                Console.log("MainActivity :: onFavoriteCategoriesSaved :: Updating CategoriesProvider with $currentCategoryId")
            }
            val categoriesProvider = CategoriesProvider
            // currentCategoryId may be null here and is passed on as is.
            categoriesProvider.setFavorite(currentCategoryId, "user_selection")

            categoriesProvider.saveCurrentCategory()
        } catch (e: Exception) {

            Console.error(
                "MainActivity :: onFavoriteCategoriesSaved :: Error updating CategoriesProvider", e
            )
        }
        
        // Only reload if this wasn't a category change from activityResultLauncher
        // (categoryChangedThisSession prevents duplicate reloads)
        if (!categoryChangedThisSession) {
            Console.log("CATEGORY_DEBUG :: onFavoriteCategoriesSaved :: Reloading data (not a category change)")
            reloadData("onFavoriteCategoriesSaved", true)
        } else {
            Console.log("CATEGORY_DEBUG :: onFavoriteCategoriesSaved :: Skipping reload - category change already handled by activityResultLauncher")
        }
    }

    /**
     * These three are constant false, so the toolbar, tabs and search overrides below always
     * return false.
     */
    private val showsToolbar = false
    private val isPremium = false
    private val isPromoEnabled = false
    private var firstStory: Story? = null

    override fun isToolbarShown(): Boolean {
        return showsToolbar
    }

    override fun isTabsShown(): Boolean {
        return isPremium
    }

    override fun isSearchShown(): Boolean {
        return isPromoEnabled
    }

    fun showCover(callback: Runnable) {
        Console.log("YUNO_MAIN_DEBUG :: showCover called - isFinishing=${isFinishing}, isDestroyed=${isDestroyed}, coverView=${coverView}")

        // Check if activity is still valid before showing cover
        if (isFinishing || isDestroyed) {
            Console.error("MainActivity :: showCover called on finished/destroyed activity")
            Console.log("YUNO_MAIN_DEBUG :: MainActivity :: showCover called on finished/destroyed activity")
            return
        }
        // Without a cover view the callback runs at once, with no fade, so callers still proceed.
        if (coverView == null) {
            Console.error("MainActivity :: coverView is null in showCover")
            Console.log("YUNO_MAIN_DEBUG :: MainActivity :: coverView is null in showCover")
            callback.run()
            return
        }
        try {
            // This fades the cover in from fully transparent to opaque over 100 ms.
            val alphaAnimation = AlphaAnimation(0f, 1f).apply {
                duration = 100
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                        Console.log("YUNO_MAIN_DEBUG :: showCover animation started")
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        Console.log("YUNO_MAIN_DEBUG :: showCover animation ended - isFinishing=${this@MainActivity.isFinishing}, isDestroyed=${this@MainActivity.isDestroyed}")
                        // Check again before running callback
                        if (!this@MainActivity.isFinishing && !this@MainActivity.isDestroyed) {
                            callback.run()
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })
            }

            coverView?.startAnimation(alphaAnimation)
            // The view is made visible right after the animation starts, so it stays visible once
            // the fade ends.
            coverView?.visibility = View.VISIBLE
            Console.log("YUNO_MAIN_DEBUG :: showCover animation started successfully")
        } catch (e: Exception) {
            Console.error("MainActivity :: showCover animation error: ${e.message}", e)
            Console.error(e, "YUNO_MAIN_DEBUG :: MainActivity :: showCover animation error: ${e.message}")
            // If animation fails, just run the callback
            callback.run()
        }
    }

    override fun onHeartsValueSet() {
        super.onHeartsValueSet()

        viewModel.loadProgress(true)
    }

}

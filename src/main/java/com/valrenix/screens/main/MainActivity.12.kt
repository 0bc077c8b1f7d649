package com.valrenix.screens.main

import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.sync
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.content.OptimizedCurrentItemDetector
import com.valrenix.api.managers.quizes.QuizzesManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.models.content.Progress
import com.valrenix.design.StreakCalendarView
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.HomeItem
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.QuizItem
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.ScrollAwareDataManager
import home.HomeVariant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

class MainActivity : HomeBaseActivity(), ScrollAwareDataManager.DataListener {

    companion object {

        /**
         * Companion state is shared by every MainActivity instance and outlives activity
         * recreation, so the cached story id and scroll flags carry over to the next instance.
         */
        private var cachedCurrentStoryId: UUID? = null

        private val verboseLogging = AtomicBoolean(true)

        val sessionFlag = AtomicBoolean()

        private var scrollPerformed = AtomicBoolean(true)

        private var scrollGuard = AtomicBoolean(true)

        private var startupCacheConsumed = AtomicBoolean(false)

        private var userScrolledManually = AtomicBoolean(false)
    }

    private val logTag: String = MainActivity::class.java.simpleName
    val viewModel: UserProgressViewModel by viewModels()

    private var pendingScrollPosition: Int? = null
    private var currentCategoryId: UUID? = null
    private var calendarCard: CardView? = null
    private var scrollToCurrentButton: ImageButton? = null
    private var homeAdapter: HomeVariantsAdapter? = null
    private var calendarOverlay: RelativeLayout? = null
    private var dialog: androidx.appcompat.app.c_2? = null
    private var recyclerView: RecyclerView? = null

    protected override fun onUserSubscribed() {

        super.onUserSubscribed()
        // After a subscription, progress is reloaded and then a forced reload that includes
        // current stories runs.
        viewModel.loadProgress(true)
        Console.info("Subscriptions :: On user subscribed :: CONTINUE :: Reload data")
        reloadDataFrom("onUserSubscribed", reloadCurrentStories = true, force = true)
        Console.log("Subscriptions :: On user subscribed :: END")
    }

    protected override fun getLogTag(): String {

        return logTag
    }

    public override fun onPlay(uuid: UUID?) {

        super.onPlay(uuid)
        notifyAdapterChanged()
    }

    public override fun onPaused(uuid: UUID?) {

        super.onPaused(uuid)
        notifyAdapterChanged()
    }
    
    public override fun onSourceChanged(from: String) {

        super.onSourceChanged(from)
        onUiThread {

            showLoadingView(this@MainActivity)
        }
    }
    
    public override fun onSeek(uuid: UUID?, position: Long) {

        super.onSeek(uuid, position)

        // The secondary player opens only when both player views exist and report hidden roots; a
        // null view makes its comparison false, so nothing opens.
        if (getPrimaryPlayerView()?.isRootVisible() == false && getSecondaryPlayerView()?.isRootVisible() == false) {

            getSecondaryPlayerView()?.open()
        }
    }
    
    /**
     * Called when data should be reloaded from a specific source.
     */
    public override fun reloadDataFrom(from: String, reloadCurrentStories: Boolean, force: Boolean, onFinish: Runnable?) {

        super.reloadDataFrom(from, reloadCurrentStories, force, onFinish)
    }

    /**
     * Called when a data update is ready to be applied.
     *
     * Determines if scrolling should occur based on whether the current story
     * has actually changed from the cached version.
     */
    private fun onAdapterDataReady(update: ScrollAwareDataManager.PendingDataUpdate, adapterData: List<HomeItem>) {

        // A category index that is not found becomes -1, which fails the range check below and
        // leaves newCurrentStoryId null.
        val currentPosition = indexOfCurrentCategory(adapterData) ?: -1

        var newCurrentStoryId: UUID? = null

        if (currentPosition >= 0 && currentPosition < adapterData.size) {

            val item = adapterData.getOrNull(currentPosition)

            newCurrentStoryId = when (item) {

                is VariantStory -> item.story?.storyIdValue

                else -> null
            }
        }

        Console.log(
            "MainActivity :: onDataUpdateReady - cachedCurrentStoryId=$cachedCurrentStoryId, newCurrentStoryId=$newCurrentStoryId"
        )

        // Smart scroll logic: only scroll if current story actually changed
        val shouldScroll = !(startupCacheConsumed.get() &&
                (newCurrentStoryId == null || newCurrentStoryId == cachedCurrentStoryId))

        Console.log(
            "MainActivity :: onDataUpdateReady - shouldScroll=$shouldScroll (currentItemChanged=${newCurrentStoryId != cachedCurrentStoryId})"
        )

        // Until the startup cache is consumed, every update scrolls. After that, it scrolls only
        // when a non-null new story id differs from the cached one. With cached A: new A or null
        // means no scroll, new B means scroll. The guard is raised exactly when no scroll is
        // wanted.
        scrollGuard.set(!shouldScroll)

        // Store the position for later scrolling
        pendingScrollPosition = currentPosition

        // Post to recyclerView to ensure layout is ready
        recyclerView?.post {

            // The update is applied in a post to the RecyclerView; when recyclerView is null,
            // nothing is applied.
            applyDataUpdate(adapterData, shouldScroll, currentPosition, update)
        }
    }

    private fun applyDataUpdate(
        adapterData: List<HomeItem>,
        shouldScroll: Boolean,
        currentPosition: Int,
        update: ScrollAwareDataManager.PendingDataUpdate
    ) {
        // Layout manager used below to find the visible range
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager

        // Update adapter data while layout is suppressed
        recyclerView?.suppressLayout(true)
        homeAdapter?.updateVariants(adapterData, animate = true)
        recyclerView?.suppressLayout(false)

        if (shouldScroll) {

            Console.log("MainActivity :: onDataUpdateReady - scrolling to new current item at position $currentPosition")

            ensureCurrentItemVisible(update.source2, false)

        } else {

            Console.log("MainActivity :: onDataUpdateReady - NOT scrolling (current item unchanged)")
        }

        // Background loading runs whether or not a scroll happened.
        loadInBackground(update.source2)

        // Refresh only the visible items so that their images get loaded.
        val first = layoutManager?.findFirstVisibleItemPosition() ?: -1
        val last = layoutManager?.findLastVisibleItemPosition() ?: -1

        // A null layout manager yields -1, which equals NO_POSITION and skips the refresh. With
        // first=3 and last=7, five items get the "load_images" payload, after image animation is
        // switched off.
        if (first != RecyclerView.NO_POSITION && last >= first) {

            HomeVariantsAdapter.setAnimateImages(false)
            homeAdapter?.notifyItemRangeChanged(first, last - first + 1, "load_images")
        }
    }

    /**
     * Returns true when it scrolls or the target is already in place. Returns false when skipped
     * after a manual scroll, when there is no layout manager, when there is no target (null or
     * -1), or when the scroll throws IllegalArgumentException.
     */
    private fun scrollToCurrentItem(
        noAnimation: Boolean = noAnimationFlag().get(),
        fromUserAction: Boolean = false
    ): Boolean {

        val manager = recyclerView?.layoutManager as? LinearLayoutManager

        Console.log(
            "TAB_SWITCH_DEBUG :: scrollToCurrentItem CALLED - currentFirstVisible=" +
                    "${manager?.findFirstVisibleItemPosition() ?: -1}, fromUserAction=$fromUserAction"
        )

        if (verboseLogging.get()) {

            Console.log("Scrolling to current item :: START - noAnimation: $noAnimation, fromUserAction: $fromUserAction")
            Console.log("Scrolling to current item :: Current item: ${YunoActivity.getCurrentItem()}")
            Console.log("Scrolling to current item :: Adapter data size: ${HomeVariantsAdapter.getData().size}")
            Console.log("SCROLL_DEBUG :: [10] scrollToCurrentItem CALLED")

            // drop(2) removes the getStackTrace frame and this method's own frame before the ten
            // caller frames are logged.
            val stackTrace = Thread.currentThread().stackTrace

            Console.log(
                "SCROLL_DEBUG :: [10-STACK] Call stack:\n" +
                        stackTrace.drop(2).take(10).joinToString("\n") { element -> formatStackTraceLine(element) }
            )
        }

        // A manual scroll blocks only automatic calls; calls from a user action always go ahead.
        if (!fromUserAction && userScrolledManually.get()) {

            Console.log(
                "Scrolling to current item :: Skipping - user has manually scrolled, preserving their position (not from user action)"
            )

            return false
        }

        // The button is hidden before the layout manager check, so it stays hidden even if the
        // scroll aborts.
        scrollToCurrentButton?.visibility = View.GONE

        if (manager == null) {

            if (verboseLogging.get()) {

                Console.log("Scrolling to current item :: No layout manager; aborting")
            }

            return false
        }

        // A pending position from a data update takes priority over the adapter's current item.
        val target = pendingScrollPosition ?: homeAdapter?.getCurrentItemInfo()?.position

        if (target != null && target != -1) {

            if (verboseLogging.get()) {

                Console.log(
                    "Scrolling to current item :: Target pos: $target, firstVisible: " +
                            "${manager.findFirstVisibleItemPosition()}, lastVisible: ${manager.findLastVisibleItemPosition()}"
                )
            }

            val firstVisible = manager.findFirstVisibleItemPosition()
            val lastVisible = manager.findLastVisibleItemPosition()
            val item = HomeVariantsAdapter.getData().getOrNull(target)

            // Story and quiz items are placed below the header
            val offset = if (item is VariantStory || item is QuizItem) {

                // Story and quiz items sit one measured item height plus 8dp below the top; other
                // items align to the top.
                measureItemHeight() + dpToPx(8)

            } else {

                0
            }

            var result = true

            if (target in firstVisible..lastVisible) {

                val view = manager.findViewByPosition(target)

                if (view != null) {

                    val top = view.top

                    // Within 20px counts as already placed. With offset 200 and top 185 the
                    // difference is 15, so no scroll happens.
                    if (abs(top - offset) < 20) {

                        if (verboseLogging.get()) {

                            Console.log(
                                "Scrolling to current item :: Target already visible and properly positioned " +
                                        "(currentTop=$top, expectedOffset=$offset), skipping scroll"
                            )
                        }

                        // The pending target is cleared here too, so a later call falls back to
                        // the adapter's current item.
                        pendingScrollPosition = null
                        recyclerView?.postDelayed({ endDeferredMode() }, 100L)

                        return true
                    }
                }
            }

            try {

                manager.scrollToPositionWithOffset(target, offset)
                // The flags are set and the pending position is cleared only after the scroll call
                // returns. After an IllegalArgumentException the same target is retried on the
                // next call.
                scrollPerformed.set(true)
                scrollGuard.set(true)
                pendingScrollPosition = null

                val activity = this
                // Cold-start completion is reported 300ms after the scroll request.
                recyclerView?.postDelayed({ onColdStartScrollComplete(activity) }, 300L)

            } catch (e: IllegalArgumentException) {

                Console.error(e)
                result = false
            }

            if (verboseLogging.get()) {

                Console.log("Scrolling to current item :: END :: result=$result (offset=$offset)")
            }

            return result
        }

        if (verboseLogging.get()) {

            Console.log("Scrolling to current item :: No valid target position; aborting")
        }

        // Clearing here stops an invalid pending value such as -1 from blocking the adapter
        // fallback next time.
        pendingScrollPosition = null

        return false
    }

    @Throws(InstantiationException::class)
    private fun allStoryQuizzesFinished(item: QuizItem): Boolean {

        Console.log("All story quizzes finished :: START")

        val storyId = item.quiz.storyId

        // A quiz with no story id counts as not finished.
        val completed = if (storyId != null) {

            QuizzesManager.obtain().areAllStoryQuizzesFinished(storyId)

        } else {

            false
        }

        Console.log("All story quizzes finished :: Completed = $completed")

        return completed
    }

    private fun getPreviousProgress(from: String): Progress? {

        // Any throw while starting the fetch is passed to callback.onFailure instead of escaping
        // this call.
        return sync("gePrevProgress(from='$from')") { callback ->

            try {

                (ContentManager.obtain() as ContentManager)
                    .fetchPreviousProgress("gePrevProgress(from='$from')", true, callback)

            } catch (e: Throwable) {

                callback.onFailure(e)
            }
        } as Progress?
    }

    private fun showStreakCalendar(time: Long, days: List<*>, selectedIndex: Int, anchor: View) {

        val calendar = StreakCalendarView(this)
        calendar.bind(time, days, selectedIndex)

        // Old children are removed first, so the card holds only the newly bound calendar.
        calendarCard?.removeAllViews()
        calendarCard?.addView(calendar)

        anchor.isSelected = true
        calendarOverlay?.visibility = View.VISIBLE
    }

    private fun scrollToSavedPositionOnUiThread() {

        onUiThread {

            scrollToSavedPosition(this@MainActivity)
        }
    }

    /**
     * Clears the adapter for the empty state.
     */
    private fun clearAdapterForEmptyState(activity: MainActivity) {

        // An empty list clears all home items before the empty-state background load.
        activity.homeAdapter?.updateVariants(ArrayList<HomeItem>())
        activity.loadInBackground("ScrollAwareDataManager:empty_state")
    }
    
    /**
     * Smart scroll decision: scroll to the current story if it exists in the new category,
     * otherwise scroll to top.
     */
    private fun smartScrollForCategoryChange(variants: List<HomeVariant>) {

        if (verboseLogging.get()) {

            Console.log("smartScrollForCategoryChange :: START - currentCategoryId=$currentCategoryId")
        }
        
        // The view goes to the top when there is no current story, when the story is not in these
        // variants, or when its position is null or negative.
        val currentStoryId = YunoActivity.getCurrentItem()?.storyId

        // If no current story, scroll to top
        if (currentStoryId == null) {

            if (verboseLogging.get()) {

                Console.log("smartScrollForCategoryChange :: No current story, scrolling to top")
            }

            scrollToPosition(0)
            return
        }

        // Check if current story exists in this category
        // If yes, scroll to it (maintaining same story, just category view changed)
        // If no, scroll to top (current story not in this category)
        val detector = OptimizedCurrentItemDetector

        val storyExistsInCategory = detector
            .storyExistsInVariants(currentStoryId, variants, currentCategoryId)

        if (storyExistsInCategory) {

            // Story exists in this category, scroll to its position
            val position = detector.calculatePositionForStory(currentStoryId, variants)

            if (position != null && position >= 0) {

                if (verboseLogging.get()) {

                    Console.log("smartScrollForCategoryChange :: Story exists in new category, scrolling to position $position")
                }

                scrollToPosition(position)
                return
            }

            // Story exists but couldn't calculate position, scroll to top
            if (verboseLogging.get()) {

                Console.log("smartScrollForCategoryChange :: Story exists but position calculation failed, scrolling to top")
            }

            scrollToPosition(0)
            return
        }

        // Current story not in this category, scroll to top
        if (verboseLogging.get()) {

            Console.log("smartScrollForCategoryChange :: Story not in new category, scrolling to top")
        }

        scrollToPosition(0)
    }

    private fun resolveCurrentCategoryIdFromCacheIfNeeded() {

        // A category id that is already set is kept. An empty or non-UUID favorite leaves it null,
        // and lookup failures are recorded instead of thrown.
        if (currentCategoryId == null) {

            try {

                val resolved = UserManager
                    .obtain()
                    .getUser(
                        "resolveCurrentCategoryIdFromCacheIfNeeded",
                        true
                    )?.yunoFavoriteCategory?.takeIf { it.isNotEmpty() }?.let { id ->

                        try {

                            UUID.fromString(id)

                        } catch (_: Exception) {

                            null
                        }
                    }

                if (resolved != null) {

                    currentCategoryId = resolved
                }

            } catch (e: Exception) {

                recordException(e)
            }
        }
    }

    fun startQuiz(storyId: UUID?, from: String) {

        // A null story id is ignored without logging.
        if (storyId == null) {

            return
        }

        val prefix = "Start quiz :: Story ID = $storyId :: From = '$from' ::"

        if (verboseLogging.get()) {

            Console.log("$prefix START")
        }

        val activity = this

        // Quiz state loading is handed to exec instead of running inline.
        exec {

            loadQuizState(storyId, activity, prefix)
        }
    }
}

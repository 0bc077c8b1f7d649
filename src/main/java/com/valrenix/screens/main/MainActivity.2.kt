package com.valrenix.screens.main

import android.content.Intent
import androidx.fragment.app.m_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.reportError
import com.dalrovia.commons.extensions.runAsync
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.content.CurrentItem
import com.valrenix.api.managers.content.HomeRepository
import com.valrenix.api.models.content.Playlist
import com.valrenix.api.models.content.Story
import com.valrenix.core.settings.SettingsManager
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.HomeItem
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.QuizItem
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.ScrollAwareDataManager
import home.HomeVariant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : HomeBaseActivity(), ScrollAwareDataManager.DataListener {

    companion object {

        private const val QUIZ_REQUEST_CODE = 1001

        private val verboseLogging = AtomicBoolean(true)

        private val deferredLoading = AtomicBoolean(false)
        private val batchApplying = AtomicBoolean(false)

        private var autoScrollAllowed = AtomicBoolean(true)
        private var scrollGuard = AtomicBoolean(true)

        private val awaitingBothUpdates = AtomicBoolean(false)

        /**
         * Applies one chunk of the tail per animation frame and reschedules itself until
         * `remaining` is empty. `remaining` is the same mutable list on every call, so each call
         * consumes it from the front. The last call clears both flags, lifts layout suppression,
         * resumes Glide and recomputes the current item.
         */
        private fun applyBatchChunk(
            remaining: MutableList<HomeItem>,
            activity: MainActivity,
            chunkSize: Int,
            immediate: List<HomeItem>,
            fullList: List<HomeItem>,
            onBatchApplied: (List<HomeItem>) -> Unit
        ) {

            if (remaining.isEmpty()) {

                // Flags are cleared before the Glide call, so a Glide failure cannot leave them
                // set.
                activity.conversionInProgress.set(false)
                batchApplying.set(false)
                // Unsuppress layout at the end of chunked processing
                activity.recyclerView?.suppressLayout(false)

                try {

                    Glide.with(activity).resumeRequests()
                    Console.log("PERF :: Glide requests resumed immediately (no delay)")

                } catch (ignored: Throwable) {
                }

                // Determine and cache the current item, updating the UI
                activity.homeAdapter?.determineCurrentItemAsync(true)

            } else {

                val size = minOf(chunkSize, remaining.size)
                // Copied because `subList` is a view, and removing from `remaining` on the next
                // line would invalidate it.
                val chunk = remaining.subList(0, size).toMutableList()

                repeat(chunk.size) { if (remaining.isNotEmpty()) remaining.removeAt(0) }

                val merged = ArrayList<HomeItem>()

                merged.addAll(immediate)
                merged.addAll(fullList.drop(immediate.size + (fullList.size - remaining.size)).take(immediate.size))

                // When the slice of `fullList` holds fewer than head plus chunk items, the
                // callback gets just the head followed by this chunk.
                if (merged.size < immediate.size + chunk.size) {

                    merged.clear()
                    merged.addAll(immediate)
                    merged.addAll(chunk)
                }

                onBatchApplied(merged)

                // Process the next chunk on the next animation frame
                activity.recyclerView?.postOnAnimation {

                    applyBatchChunk(remaining, activity, chunkSize, immediate, fullList, onBatchApplied)
                }
            }
        }

        /**
         * A null playlist or story list is treated as empty, so lookups skip it instead of
         * failing.
         */
        private fun HomeVariant.toItemSequence() = playlists2?.asSequence() ?: emptySequence()

        private fun Playlist.toQuizSequence() = storiesList?.asSequence() ?: emptySequence()

        private fun loadQuizState(quizUuid: UUID, activity: MainActivity, logTag: String) {

            try {

                // Only exceptions thrown while starting the load are caught here. The outcome
                // reaches the activity through `QuizStateLoadHandler`.
                ContentManager.FACTORY.get().loadStoryWithDetailsAsync(quizUuid, QuizStateLoadHandler(activity, quizUuid, logTag))

            } catch (e: Throwable) {

                reportError(e)
            }
        }

        private fun endDeferredMode() {

            Console.log("COLD_START_PERF :: Item already visible, ending deferred mode")
            Console.log("MainActivity :: ULTRA-AGGRESSIVE: Deferring image loading in scroll complete")
        }

        private fun onColdStartScrollComplete(activity: MainActivity) {

            Console.log("COLD_START_PERF :: Cold start scroll complete, ending deferred mode")

            HomeVariantsAdapter.markScrollComplete(activity.homeAdapter)
        }

        private fun onPartialCacheApplied(activity: MainActivity) {

            activity.loadInBackground("ScrollAwareDataManager:partial_cache")
        }

        /**
         * Format stack frame to string.
         */
        private fun formatStackFrame(element: StackTraceElement): String {

            return element.toString()
        }

        private fun handleQuizClick(
            activity: MainActivity,
            quizUuid: UUID,
            logTag: String,
            clickTime: Long,
            quiz: Story
        ) {

            val quizStatus = activity.getQuizById(quizUuid)
            val quizFinished = quizStatus?.isFinished ?: false

            // A failed status lookup is logged and counts as not completed.
            val quizResult = try { ContentManager.FACTORY.get().getQuizStatus(true, quizUuid) } catch (e: Exception) { Console.error(e); null }
            val quizCompleted = quizResult?.isFinished ?: false

            // Navigation counts as deferred whenever `clickTime` is positive, or when the user is
            // premium or the quiz is finished.
            val shouldDelay = shouldDeferNavigation(quizFinished, clickTime)

            if (shouldDelay) {

                try {

                    Executor.UI.execute(
                        Runnable {

                            launchStoryQuizActivity(activity, quizUuid, quiz, quizCompleted, logTag)
                        }
                    )

                } catch (e: Exception) {

                    Console.error(e)
                }

            } else {

                if (verboseLogging.get()) {

                    Console.log("$logTag ELSE")
                }

                // In this branch `clickTime` is always `<= 0`, so a non-deferred click always
                // opens the quiz directly.
                if (clickTime <= 0L) {

                    Executor.UI.execute(
                        Runnable {

                            openQuizWithoutDelay(logTag, activity, quizUuid, quizFinished)
                        }
                    )
                }
            }
        }

        private fun shouldDeferNavigation(quizFinished: Boolean, clickTime: Long): Boolean {

            val shouldDelay = if (clickTime <= 0L) {

                // A missing user counts as non-premium.
                val user = YunoActivity.getCurrentUser()
                val isPremium = user?.isPremium ?: false

                if (isPremium || quizFinished) {

                    true

                } else {

                    false
                }

            } else {

                true
            }

            return shouldDelay
        }

        private fun launchStoryQuizActivity(
            activity: MainActivity,
            quizUuid: UUID,
            quiz: Story,
            quizCompleted: Boolean,
            logTag: String
        ) {

            // The current player is paused before the quiz screen starts, so playback does not
            // continue behind it.
            activity.currentPlayer?.apply {

                if (isPlaying) {

                    pause()
                }
            }

            val intent = Intent(activity, StoryQuizActivity::class.java).apply {

                putExtra("QUIZ_UUID_KEY", quizUuid.toString())
                putExtra("IMAGE_KEY", quiz.getImageValue())
                putExtra("QUIZ_COMPLETED_KEY", quizCompleted)
                putExtra("TITLE_KEY", quiz.getTitle())
                putExtra("SLOGAN_KEY", quiz.getSlogan())
            }

            if (verboseLogging.get()) {

                Console.log("$logTag OPENING ACTIVITY")
            }

            // The outcome comes back through `onActivityResult` with `QUIZ_REQUEST_CODE`.
            activity.startActivityForResult(intent, QUIZ_REQUEST_CODE)
        }

        private fun postAdapterData(activity: MainActivity, fullList: List<HomeItem>) {

            // `View.post` queues the update on the thread that owns the `RecyclerView`, whichever
            // thread the conversion callback ran on.
            activity.recyclerView?.post {

                applyAdapterData(activity, fullList)
            }
        }

        /**
         * Layout is suppressed only for the span of `updateData`. The background load is posted as
         * a separate message, so it starts after this update.
         */
        private fun applyAdapterData(activity: MainActivity, fullList: List<HomeItem>) {

            // Suppress layout during the data update
            activity.recyclerView?.suppressLayout(true)

            activity.homeAdapter?.updateData(fullList = fullList, showProgress = true)

            activity.recyclerView?.suppressLayout(false)

            // After partial cache applied, schedule background load
            activity.recyclerView?.post {

                onPartialCacheApplied(activity = activity)
            }
        }

        private fun applyPartialCache(activity: MainActivity) {

            // Get partial cache for current category
            val cachedVariants = HomeRepository.getVariantsByCategory(activity.currentCategoryId)

            // A null cache and an empty cache are handled the same way. That path shows the empty
            // state and schedules no background load.
            val hasDataInCache = cachedVariants != null && cachedVariants.isNotEmpty()

            if (hasDataInCache) {

                Console.log("MainActivity: Using partial cache with ${cachedVariants.size} items")

                activity.convertToDisplayItemsAsync(cachedVariants) { fullList ->

                    postAdapterData(activity, fullList)
                }

            } else {

                // No partial cache available, show empty state
                activity.showEmptyState()
            }
        }
    }

    private var currentCategoryId: UUID? = null

    // Cached current item
    private var cachedCurrentItem: CurrentItem? = null

    private var recyclerView: RecyclerView? = null

    private var homeAdapter: HomeVariantsAdapter? = null

    private val conversionInProgress = AtomicBoolean()

    private val popupFragments = CopyOnWriteArrayList<m_2>()

    private fun applyDisplayItemsInBatches(
        list: List<HomeItem>,
        onBatchApplied: (List<HomeItem>) -> Unit
    ) {

        Console.log("PERF_VERBOSE :: applyDisplayItemsInBatches START - ${list.size} items")

        val start = System.currentTimeMillis()

        try {

            // These flags live in the companion object, so they are shared by every `MainActivity`
            // instance.
            batchApplying.set(true)
            // Suppress RecyclerView layout during chunked processing
            recyclerView?.suppressLayout(true)

            // Pause Glide while batches are applied
            try {

                Glide.with(this).pauseRequests()
                Console.log("PERF_VERBOSE :: Glide pauseRequests called")

            } catch (ignored: Throwable) {
            }

            // Calculate the visible range
            val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
            // The visible count comes from `last - first + 1`, floored at 0, plus a buffer of 8,
            // capped at the list size. For example, rows 0..5 give 6 + 8 = 14 head items. An empty
            // list with no layout manager gives `last` = -1, so both head and tail are empty.
            val first = layoutManager?.B2() ?: 0
            val last = layoutManager?.E2() ?: (first + 10).coerceAtMost(list.size - 1)
            val visibleCount = (last - first + 1).takeIf { it >= 0 } ?: 0
            val buffer = 8
            val immediateCount = (visibleCount + buffer).coerceAtMost(list.size)

            val immediate = if (immediateCount > 0) list.subList(0, immediateCount).toMutableList() else mutableListOf()
            val tail = if (immediateCount < list.size) list.subList(immediateCount, list.size).toMutableList() else mutableListOf()

            Console.log("PERF_VERBOSE :: applyDisplayItemsInBatches - applying head batch (${immediate.size} items)")
            // The head is applied synchronously. Only the tail waits for later frames.
            onBatchApplied(immediate)

            if (tail.isEmpty()) {

                val t = System.currentTimeMillis() - start
                Console.log("PERF_VERBOSE :: applyDisplayItemsInBatches COMPLETE (no tail) - took ${t}ms")

                conversionInProgress.set(false)
                batchApplying.set(false)
                recyclerView?.suppressLayout(false)

                try {

                    Glide.with(this).resumeRequests()
                    Console.log("PERF :: Glide requests resumed immediately (no delay)")

                } catch (ignored: Throwable) {
                }

                // Determine and cache the current item, updating the UI
                Console.log("PERF_VERBOSE :: Calling determineCurrentItem async")
                homeAdapter?.determineCurrentItemAsync(updateUI = true)

                return
            }

            Console.log("PERF_VERBOSE :: applyDisplayItemsInBatches - has tail (${tail.size} items), starting chunked processing")
            // Process tail in chunks of 24 on next frames
            recyclerView?.postOnAnimation { applyBatchChunk(tail, this@MainActivity, 24, immediate, list, onBatchApplied) }

        } catch (e: Exception) {

            // The error path hands over the whole list at once and resets the same state as normal
            // completion, so the adapter is not left holding only the head.
            conversionInProgress.set(false)
            batchApplying.set(false)
            Console.error("PERF: Failed to apply batches", e)
            reportError(e)
            onBatchApplied(list)
            // Ensure layout unsuppressed on error
            recyclerView?.suppressLayout(false)

            try {

                Glide.with(this).resumeRequests()
                Console.log("PERF :: Glide requests resumed immediately (exception path)")

            } catch (ignored: Throwable) {
            }

            homeAdapter?.determineCurrentItemAsync(updateUI = true)
        }
    }

    /**
     * Walks variants, then playlists, then stories, and returns the first story whose id matches.
     * Any exception during the lookup yields null.
     */
    private fun findItemById(id: UUID): Story? {

        return try {

            val variants = ContentManager.FACTORY.get().getHomepageVariants2(true)
            val allStories = variants.asSequence()
                .flatMap { it.toItemSequence() }
                .flatMap { it.toQuizSequence() }

            allStories.firstOrNull { it.getStoryIdValue() == id }

        } catch (e: Exception) {

            Console.error(e)
            null
        }
    }

    private fun scrollToPosition(position: Int, smooth: Boolean = false) {

        val lm = recyclerView?.layoutManager as? LinearLayoutManager

        if (lm == null) {

            Console.log("scrollToPosition :: No layout manager")
            return
        }

        val itemAtPosition = HomeVariantsAdapter.currentItems.getOrNull(position)
        val isVariantOrQuiz = itemAtPosition is VariantStory || itemAtPosition is QuizItem
        // The offset is the measured item height plus 8dp only for story and quiz rows. For every
        // other row it is 0. The smooth branch does not use it.
        val itemHeight = if (isVariantOrQuiz) measureItemHeight() + dpToPx(8) else 0

        if (smooth) {

            recyclerView?.V1(position)

        } else {

            lm.h3(position, itemHeight)
        }

        // Both flags are re-enabled after every scroll, whichever path was taken.
        autoScrollAllowed.set(true)
        scrollGuard.set(true)

        if (verboseLogging.get()) {

            Console.log("scrollToPosition :: Scrolled to position=$position, offset=$itemHeight, smooth=$smooth")
        }
    }

    private fun cacheCurrentItem(item: CurrentItem?) {

        Console.log("Cache CurrentItem :: Caching item: $item")

        cachedCurrentItem = item

        val settings = SettingsManager.getInstance()

        // Store the current story ID and playlist quiz ID
        settings.putValue(
            "current_story_id",
            item?.getStoryId()?.toString() ?: ""
        )

        settings.putValue(
            "current_playlist_quiz_id",
            item?.getPlaylistQuiz()?.id?.toString() ?: ""
        )
    }

    private fun requestDataLoad() {

        runAsync {

            loadHomeContent(activity = this)
        }
    }
}

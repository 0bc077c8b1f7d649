package com.valrenix.screens.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import androidx.fragment.app.m_2
import async.Callback
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.managers.progress.ProgressRefreshManager
import com.valrenix.api.models.content.QuizStatus
import com.valrenix.api.models.content.StoryStatus
import com.valrenix.player.view.PlayerView
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.ScrollAwareDataManager
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class MainActivity : HomeBaseActivity(), ScrollAwareDataManager.DataListener {

    /**
     * These flags live in the companion, so they are shared by every MainActivity instance and
     * outlive activity recreation.
     */
    companion object {

        // DEBUG: Set to false to disable all MainActivity verbose logging
        private val verboseLogging = AtomicBoolean(true)

        private val backPressed = AtomicBoolean()

        private var startupCacheConsumed = AtomicBoolean(false)

        private var notifyDeferred = AtomicBoolean(false)
        private var refreshScheduled = AtomicBoolean(false)

        private val awaitingBothUpdates = AtomicBoolean(false)

        // Bit 0b01: story statuses arrived, bit 0b10: quiz statuses arrived
        private val activityCount = AtomicInteger(0)
    }

    private var homeAdapter: HomeVariantsAdapter? = null

    private val dataSource = ScrollAwareDataManager()

    private val lastProgressUpdate = AtomicLong()

    private val lastLoadTime = AtomicLong()

    private val autoBatchWindowMs = 2_000L

    private val popupFragments = CopyOnWriteArrayList<m_2>()

    /**
     * This does nothing when the adapter is not yet set or has no story.
     */
    fun refreshCurrentStatus() {

        val firstStory = homeAdapter?.findFirstStory()

        if (firstStory != null) {
            playStory(firstStory, true)
        }
    }

    override fun finish() {
        Console.log("MAIN_ACT :: Finish")

        super.finish()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onReady(uuid: UUID?) {

        super.onReady(uuid)

        notifyAdapterChanged()
    }

    /**
     * Every source refreshes progress. Story and quiz status sources are then batched so the UI
     * updates once when both arrive close together.
     */
    override fun onProgressObtained2(from: String) {

        super.onProgressObtained2(from)

        Console.log("MainActivity :: onProgressObtained :: from='$from'")

        // Always refresh progress
        refreshUserProgress("onProgressObtained(from='$from')")

        // Matching is a case-insensitive substring test on the caller-supplied source.
        // "getStoryQuizStatusesWithException" does not contain "getStoryStatusesWithException", so
        // the two flags stay distinct.
        val isStoryUpdate = from.contains("getStoryStatusesWithException", true)

        val isQuizUpdate = from.contains("getStoryQuizStatusesWithException", true)

        val isPlaylistQuizCompletion = from.contains("PlaylistQuizCompleted", true)

        if (isStoryUpdate || isQuizUpdate) {

            val now = System.currentTimeMillis()

            if (isStoryUpdate) {

                Console.log(
                    message = "CURRENT_ITEM_DEBUG :: Story status broadcast received :: from='$from'"
                )

                activityCount.getAndUpdate { it or 0b01 }

                lastProgressUpdate.set(now)
            }

            if (isQuizUpdate) {

                Console.log(
                    message = "CURRENT_ITEM_DEBUG :: Quiz status broadcast received :: from='$from'"
                )

                activityCount.getAndUpdate { it or 0b10 }

                lastLoadTime.set(now)
            }

            val currentFlags = activityCount.get()

            val hasStoryUpdate = (currentFlags and 0b01) != 0

            val hasQuizUpdate = (currentFlags and 0b10) != 0

            // Wait until both status types arrive, then update UI once
            val isWaitingForBoth = awaitingBothUpdates.get()

            val timeSinceLastProgress = now - lastProgressUpdate.get()

            val timeSinceLastLoad = now - lastLoadTime.get()

            // A story broadcast batches only if a quiz broadcast came within 2 s, and the reverse.
            // A gap of 0 ms does not count, and neither does a zero (never set) timestamp, whose
            // gap is the whole epoch time. Example: quiz at t=1000 and story at t=2500 give a 1500
            // ms gap, so this batches.
            val shouldAutoBatch = if (isStoryUpdate) {
                // Story update: auto-batch if quiz arrived recently
                timeSinceLastLoad < autoBatchWindowMs && timeSinceLastLoad > 0
            } else {
                // Quiz update: auto-batch if story arrived recently
                timeSinceLastProgress < autoBatchWindowMs && timeSinceLastProgress > 0
            }

            // If we're not already waiting for both, start waiting if there was a recent update
            if (shouldAutoBatch && !isWaitingForBoth) {

                val timeSince = if (isStoryUpdate) timeSinceLastLoad else timeSinceLastProgress

                Console.log(
                    message = "CURRENT_ITEM_DEBUG :: AUTO-BATCH detected:" +
                            " Other broadcast ${timeSince}ms ago, waiting for both"
                )

                // Once set, this is cleared only when both bits are present. If the quiz bit was
                // already reset by an earlier immediate update, the UI waits for the next quiz
                // broadcast.
                awaitingBothUpdates.set(true)
            }

            val shouldWaitForBothUpdates = isWaitingForBoth || shouldAutoBatch

            Console.log(
                message = "CURRENT_ITEM_DEBUG :: Status update check ::" +
                        " expectingBoth=$isWaitingForBoth," +
                        " autoBatch=$shouldAutoBatch," +
                        " hasStory=$hasStoryUpdate," +
                        " hasQuiz=$hasQuizUpdate"
            )

            // Only wait for both if either:
            // 1. We explicitly started a sequence (awaitingBothUpdates = true)
            // 2. We detected a recent update (within the auto-batch window)
            // If neither is true, update UI immediately with whatever update arrived
            val shouldUpdateNow = if (shouldWaitForBothUpdates) {
                // We're waiting for both updates - update only when both arrive
                val bothUpdatesReceived = hasStoryUpdate && hasQuizUpdate

                if (bothUpdatesReceived) {
                    Console.log("CURRENT_ITEM_DEBUG :: Both status updates arrived, updating UI")
                    awaitingBothUpdates.set(false)
                } else {
                    Console.log(
                        message = "CURRENT_ITEM_DEBUG :: Waiting for other status update" +
                                " (story=$hasStoryUpdate, quiz=$hasQuizUpdate)"
                    )
                }

                bothUpdatesReceived

            } else {
                // Not waiting for both - update immediately with whatever arrived
                Console.log("CURRENT_ITEM_DEBUG :: Not waiting for both, updating UI immediately")
                true
            }

            if (shouldUpdateNow) {

                // Reset flags
                val updatedFlags = activityCount.getAndSet(0)

                val updatedStory = (updatedFlags and 0b01) != 0

                val updatedQuiz = (updatedFlags and 0b10) != 0

                Console.log(
                    message = "CURRENT_ITEM_DEBUG :: UI update triggered ::" +
                            " story=$updatedStory," +
                            " quiz=$updatedQuiz"
                )

                // Update UI with the data that arrived
                if (updatedStory) {

                    // Each status type has its own try block, so a failed story read still lets
                    // the quiz read run.
                    try {

                        val storyStatuses = ContentManager.FACTORY.get()
                            .getStoryStatusesOrNull(true)

                        Console.log(
                            message = "CURRENT_ITEM_DEBUG :: Story statuses from cache:" +
                                    " ${storyStatuses?.size ?: 0} items"
                        )

                        // A null or empty result leaves the UI unchanged rather than clearing it.
                        if (!storyStatuses.isNullOrEmpty()) {

                            Console.log(
                                message = "CURRENT_ITEM_DEBUG :: Calling onStoryStatusesAvailable" +
                                        " with ${storyStatuses.size} statuses"
                            )

                            onStoryStatusesAvailable(storyStatuses)
                        }

                    } catch (e: Exception) {
                        Console.error("CURRENT_ITEM_DEBUG :: Failed to read cached story statuses", e)
                    }
                }

                // Also check quiz statuses
                if (updatedQuiz) {

                    try {

                        val quizStatuses = ContentManager.FACTORY.get()
                            .getQuizStatusesOrNull(true, false)?.values?.toList()

                        Console.log(
                            message = "CURRENT_ITEM_DEBUG :: Quiz statuses from cache:" +
                                    " ${quizStatuses?.size ?: 0} items"
                        )

                        if (!quizStatuses.isNullOrEmpty()) {

                            Console.log(
                                message = "CURRENT_ITEM_DEBUG :: Calling onQuizStatusesAvailable" +
                                        " with ${quizStatuses.size} statuses"
                            )

                            onQuizStatusesAvailable(quizStatuses)
                        }

                    } catch (e: Exception) {
                        Console.error("CURRENT_ITEM_DEBUG :: Failed to read cached quiz statuses", e)
                    }
                }

                Console.log("CURRENT_ITEM_DEBUG :: UI update completed")
            }
        }

        // Handle playlist quiz completion
        if (isPlaylistQuizCompletion) {
            Console.log("CURRENT_ITEM_DEBUG :: Playlist quiz completed - updating UI")

            // Update UI to reflect changes
            runOnUiThread {
                homeAdapter?.notifyDataSetChanged()
            }

            // Check if playlist is complete and handle auto-replay if needed
            checkAndHandlePlaylistCompletion()
        }

        // For other story or quiz progress updates, still check playlist completion
        if (from.contains("Story", true) || from.contains("Quiz", true)) {
            // The two status sources are left out here because the batching above already handles
            // them.
            val isSpecificUpdate =
                from.contains("getStoryQuizStatusesWithException", true) ||
                        from.contains("getStoryStatusesWithException", true)

            if (!isSpecificUpdate) {
                checkAndHandlePlaylistCompletion()
            }
        }
    }

    override fun onQuizDataSent() {
        super.onQuizDataSent()
        // Progress is reloaded after quiz data is sent, since that data changes it.
        viewModel.loadProgress(true)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onPlaylistQuizStatusesAvailable(statuses: List<QuizStatus>) {

        val startTime = System.currentTimeMillis()

        Console.log("MainActivity :: onPlaylistQuizStatusesAvailable :: ${statuses.size} statuses received")

        // Any null entries are dropped and counted before the list reaches super.
        val validStatuses = statuses.filterNotNull()

        if (validStatuses.size < statuses.size) {
            Console.warning(
                "MainActivity :: Filtered out ${statuses.size - validStatuses.size} null playlist quiz statuses"
            )
        }

        validStatuses.filter { it.isFinished }.forEach { status ->
            Console.log("MainActivity :: Playlist quiz completed: quizId=${status.quizIdValue}")
        }

        super.onPlaylistQuizStatusesAvailable(validStatuses)

        val superTime = System.currentTimeMillis() - startTime

        Console.log("MainActivity :: super.onPlaylistQuizStatusesAvailable took ${superTime}ms")

        homeAdapter?.notifyDataSetChanged()

        val totalTime = System.currentTimeMillis() - startTime

        Console.log("MainActivity :: onPlaylistQuizStatusesAvailable END - ${totalTime}ms total")
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onQuizStatusesAvailable(statuses: List<QuizStatus>) {

        val startTime = System.currentTimeMillis()

        Console.log("MainActivity :: onQuizStatusesAvailable :: ${statuses.size} statuses received")

        // Check first few quiz statuses
        statuses.take(3).forEach { status ->
            if (status.isFinished) {
                Console.log(
                    message = "MainActivity :: Quiz completed:" +
                            " storyId=${status.storyIdValue}, quizId=${status.quizIdValue}"
                )
            }
        }

        super.onQuizStatusesAvailable(statuses)

        val superTime = System.currentTimeMillis() - startTime

        Console.log("MainActivity :: super.onQuizStatusesAvailable took ${superTime}ms")

        // OPTIMISTIC UPDATE: Update badges immediately
        try {

            val cacheStartTime = System.currentTimeMillis()

            // The quiz cache is rebuilt before the adapter is notified so rebound rows read the
            // new state. The "update_state" payload lets rows do a partial bind instead of a full
            // rebind.
            VariantStory.rebuildQuizCache(statuses)

            val cacheTime = System.currentTimeMillis() - cacheStartTime

            Console.log("OPTIMISTIC_UPDATE :: QuizCache rebuilt in ${cacheTime}ms - quiz badges will show instantly")

            val adapter = homeAdapter

            if (null != adapter) {

                // The range covers every item currently in the adapter, and zero items is a no-op.
                adapter.notifyItemRangeChanged(0, adapter.itemCount, "update_state")
            }

            Console.log("OPTIMISTIC_UPDATE :: UI notified - quiz badges updated instantly")

        } catch (e: Exception) {
            Console.error("OPTIMISTIC_UPDATE :: Failed to update quiz badges", e)
        }

        // Pass quiz statuses to the data source
        dataSource.submitStatuses(quizStatuses = statuses)

        val totalTime = System.currentTimeMillis() - startTime

        Console.log("MainActivity :: onQuizStatusesAvailable END - ${totalTime}ms total")
    }

    override fun updateStatuses(storyStatuses: List<StoryStatus>?, quizStatuses: List<QuizStatus>?) {
        Console.log("MainActivity :: onStatusUpdateReady :: storyStatuses=${storyStatuses?.size}, quizStatuses=${quizStatuses?.size}")

        // Step 1: Update status caches for fast lookup
        storyStatuses?.let {
            val startTime = System.currentTimeMillis()
            VariantStory.rebuildStoryCache(it)
            val cacheTime = System.currentTimeMillis() - startTime
            Console.log("MainActivity :: StoryCache rebuilt in ${cacheTime}ms with ${it.size} statuses")
        }

        quizStatuses?.let {
            val startTime = System.currentTimeMillis()
            VariantStory.rebuildQuizCache(it)
            val cacheTime = System.currentTimeMillis() - startTime
            Console.log("MainActivity :: QuizCache rebuilt in ${cacheTime}ms with ${it.size} statuses")
        }

        // Step 2: Notify UI that progress data is ready
        exec {
            notifyStatusUpdate()
        }
    }

    override fun onPrimaryPlayerOpen(view: PlayerView) {

        super.onPrimaryPlayerOpen(view)

        // Close secondary player when primary opens
        secondaryPlayerView?.close()

        // Update scroll buttons when player opens
        updateScrollButtonState()
    }

    override fun onPrimaryPlayerClose(view: PlayerView) {

        super.onPrimaryPlayerClose(view)

        // Open secondary player when primary closes
        secondaryPlayerView?.open()

        // Update the adapter state when player closes
        notifyAdapterChanged()
    }

    override fun onFinishBroadcast(intent: Intent?) {

        Console.log("MAIN_ACT :: Ignoring the finish broadcast")

        // Don't call super - we don't want to finish this activity
    }

    override fun onBack() {

        Console.log("MAIN_ACT :: MAIN_EVT :: onBack")

        val playerView = primaryPlayerView

        // A visible player consumes back. Otherwise the task moves to the background instead of
        // finishing, which keeps this activity alive.
        if (playerView?.isRootVisible == true) {
            primaryPlayerView?.close()

        } else {

            moveTaskToBack(true)
        }

        // The flag is reset on both paths.
        backPressed.set(false)
    }

    fun dispatchPendingFragments() {

        // Pending popups are shown only while stateSaved is unset and the list is non-empty.
        // Otherwise they stay queued in popupFragments.
        if (!stateSaved.get() && popupFragments.isNotEmpty()) {

            exec {
                showPendingFragments()
            }
        }
    }

    // Receive complete data update from ScrollAwareDataManager
    override fun deliverUpdate(update: ScrollAwareDataManager.PendingDataUpdate) {

        Console.log("MainActivity :: onDataUpdateReady - source=${update.source2}, startupCacheConsumed=${startupCacheConsumed.get()}")

        if (verboseLogging.get()) {
            Console.log("MainActivity: Processing data update")
        }

        // If user is scrolling, defer update
        if (HomeVariantsAdapter.isScrolling()) {

            // If user is still scrolling, resubmit and wait
            notifyDeferred.set(true)

            dataSource.submitData(update.items, source2 = "scroll_deferred", update.isCategoryChangeFlag, update.isCacheUpdateFlag, update.completeness)

            return
        }

        // Conversion runs asynchronously, and onDataUpdateReady receives the converted items
        // together with the original update.
        convertToDisplayItemsAsync(update.items) { adapterData ->

            onDataUpdateReady(update, adapterData)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        Console.log("KP_DEBUG :: onActivityResult: requestCode=${requestCode}, resultCode=${resultCode}")

        // All three codes run the scheduled refresh first. Only 1003 with RESULT_OK takes the
        // light reload path, and a cancelled 1003 falls through to the full refresh.
        when (requestCode) {

            // 1003: playlist quiz
            1001,
            1002,
            1003 -> {

                Console.log("KP_DEBUG :: Executing scheduled refresh after quiz activity")

                // Set flag to track that we're executing the scheduled refresh
                refreshScheduled.set(true)

                // Run the scheduled refresh immediately
                ProgressRefreshManager.FACTORY.get().runScheduledRefresh()

                // Special handling for playlist quiz completion
                if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {

                    // Just reload current item to update UI with new progress
                    Console.log("KP_DEBUG :: Playlist quiz completed - background refresh already done, reloading current item")

                    loadCurrentItem(object : Callback<Boolean> {
                        override fun onSuccess(data: Boolean) {
                            Console.log("KP_DEBUG :: Current item reloaded successfully after playlist quiz")

                            // Notify UI
                            this@MainActivity.exec {
                                homeAdapter?.notifyDataSetChanged()
                            }
                        }

                        // The adapter is notified even on failure so already-applied progress is
                        // shown.
                        override fun onError(error: Throwable) {
                            Console.error("KP_DEBUG :: Failed to reload current item: ${error.message}")
                            recordException(error)

                            // Still notify adapter to show optimistic progress update
                            this@MainActivity.exec {
                                homeAdapter?.notifyDataSetChanged()
                            }
                        }
                    })
                } else {

                    Console.log("KP_DEBUG :: Story quiz/challenge or early exit - doing full refresh")

                    // Regular story quiz/challenge - do full refresh

                    refreshProgress(
                        from = "quiz_completed_return",
                        useUiThread = true,
                        isQuizFinished = true
                    )
                }
                Console.log("KP_DEBUG :: Completed consolidated refresh after quiz")
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {

        super.onConfigurationChanged(newConfig)

        Console.log("MainActivity :: Configuration changed ::" + " START")

        try {

            val currentLocale = LocaleManager.FACTORY.get().getLanguageTag()

            // An empty locale list yields null, which falls back to "en". Only the language part
            // is compared, so if getLanguageTag returns "en-US", it differs from "en" and triggers
            // a refresh.
            val newLocale = newConfig.locales?.get(0)?.language ?: "en"

            Console.log(
                message = "MainActivity :: Configuration changed ::" +
                        " Current locale: $currentLocale, System locale: $newLocale"
            )

            // If language has changed, refresh statuses and reload data in current locale
            if (currentLocale != newLocale) {

                Console.log(
                    message = "MainActivity :: Configuration changed ::" +
                            " Language changed from $currentLocale to $newLocale"
                )

                // Reload stories and statuses when language changes
                refreshProgress(
                    from = "language_changed",
                    useUiThread = true,
                    isQuizFinished = true,
                    isQuizExiting = true
                )

            } else {

                Console.log(
                    message = "MainActivity :: Configuration changed ::" +
                            " Language unchanged"
                )
            }

        } catch (e: Exception) {

            // Failures are logged and recorded but never rethrown, so the configuration change
            // still completes.
            Console.error(
                message = "MainActivity :: Configuration changed ::" +
                        " Failed to handle configuration change", tr = e
            )

            recordException(e)
        }

        Console.log("MainActivity :: Configuration changed ::" + " END")
    }
}

package com.valrenix.screens.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.CurrentItem
import com.valrenix.api.models.content.Playlist
import com.valrenix.api.models.content.Story
import com.valrenix.core.playing.PlayableStory
import com.valrenix.core.settings.SettingsManager
import com.valrenix.design.HeartTextView
import com.valrenix.design.HeartsCardView
import com.valrenix.player.PlayerService
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.subscription.SubscriptionActivityV1
import com.valrenix.screens.main.adapter.home.CurrentItemPosition
import com.valrenix.screens.main.adapter.home.HomeItem
import com.valrenix.screens.main.adapter.home.HomeListener
import com.valrenix.screens.main.adapter.home.QuizItem
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.ScrollAwareDataManager
import com.valrenix.screens.main.popup.fragments.MissionCompletedPopup
import com.valrenix.screens.main.popup.fragments.MissionReminderPopup
import com.valrenix.screens.main.popup.fragments.PopupNoHearts
import app.async.Mapper
import app.async.ResultHandler
import kotlin.jvm.internal.Ref
import com.valrenix.screens.main.data.StartupHomeCache
import app.league.CurrentLeague
import app.missions.MonthlyMissions
import popups.PopupFactory
import ui.R
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import com.bumptech.glide.Glide
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.reportError
import com.dalrovia.commons.extensions.runAsync
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.content.HomeRepository
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import home.HomeVariant
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.dalrovia.commons.extensions.AsyncExecutor
import com.shuhart.stickyheader.StickyHeaderItemDecorator
import com.valrenix.image.StoryPreloadProvider
import com.valrenix.screens.main.adapter.home.HeaderItem
import com.valrenix.screens.main.adapter.home.ImagePreloadManager
import app.ui.DevicePerformance
import android.view.animation.AlphaAnimation
import app.playlist.PlaylistStatus
import com.google.android.material.tabs.TabLayout
import com.valrenix.navigation.TabNavigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import app.account.User
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.models.content.Progress
import com.valrenix.screens.main.adapter.home.VariantPlayListQuiz
import com.valrenix.screens.main.popup.fragments.PlaylistPopupFragment
import ui.R as UiR
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import app.account.PaymentPlatform
import android.annotation.SuppressLint
import com.valrenix.api.models.content.DailyStreak
import com.valrenix.design.StreakCalendarView
import com.valrenix.screens.main.adapter.home.SectionItem
import com.valrenix.screens.main.data.Weekday
import com.valrenix.screens.main.popup.fragments.PopupJokerUsed
import androidx.fragment.app.Fragment
import app.resources8.ResourceIds as Resources8Ids
import com.valrenix.api.services.user.UserService
import com.valrenix.screens.main.data.CategoriesProvider
import com.valrenix.screens.main.popup.fragments.PopupFirstYunoStory
import com.valrenix.screens.main.popup.fragments.PopupJokerDialog
import com.valrenix.screens.main.popup.fragments.PopupStreak
import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dalrovia.commons.extensions.onUiThread as c0
import com.dalrovia.commons.extensions.recordException as q0
import com.dalrovia.commons.extensions.execute as w
import com.valrenix.design.LevelProgressView
import unnamed.playStory
import unnamed.playStoryAt
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.screens.main.filter.HomeFiltersActivity
import com.valrenix.screens.main.popup.fragments.StoryQuizOverlayPopupFragment
import com.valrenix.api.managers.achievements.AchievementsManager
import com.valrenix.api.managers.leaderboards.LeaderboardsManager
import com.valrenix.api.managers.user.UserRepository
import com.valrenix.design.ResourceIds
import strings.QuizStringResources
import androidx.activity.result.ActivityResult
import com.valrenix.api.managers.locale.LocaleManager
import com.dalrovia.commons.extensions.sync
import com.valrenix.api.managers.content.OptimizedCurrentItemDetector
import com.valrenix.api.managers.quizes.QuizzesManager
import kotlin.math.abs
import android.view.animation.Animation
import com.dalrovia.commons.extensions.execute
import com.dalrovia.commons.extensions.post
import android.app.Activity
import android.content.res.Configuration
import app.async.Callback
import com.valrenix.api.managers.progress.ProgressRefreshManager
import com.valrenix.api.models.content.QuizStatus
import com.valrenix.api.models.content.StoryStatus
import com.valrenix.player.view.PlayerView
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.dalrovia.commons.extensions.onUI
import com.valrenix.screens.main.data.AppContentCoordinator
import com.valrenix.screens.main.popup.fragments.PopupReferralCode
import app.onboarding.OnboardingCategory
import com.valrenix.design.R as DesignR
import localization.R as StringsR

/**
 * This is the home screen. It fills the variant list from the startup cache, the static adapter
 * items or the content coordinator, and keeps the title in line with the favorite category. It
 * also reacts to broadcasts for missing notification permission, finished progress refresh and
 * onboarding readiness.
 *
 * It takes home data from either the unfiltered load or the
 * category-filtered load, but only the first one accepted reaches the adapter through dataSource.
 * Conversions of variants to
 * display items are coalesced through conversionInProgress and reuse earlier results by data hash.
 * The flags in the companion object are static, so they are shared by every MainActivity instance
 * and keep their values when the activity is recreated.
 *
 * Suppresses the inspection for conditions whose value is fixed at compile time.
 */
@Suppress("KotlinConstantConditions")
class MainActivity: HomeBaseActivity(), ScrollAwareDataManager.DataListener {

    /**
     * State kept here belongs to the class, not the instance, so it survives the activity being
     * destroyed and recreated within the same process.
     */
    companion object {

        const val REQUEST_CODE_STORY = 1001
        const val REQUEST_CODE_QUIZ = 1002
        const val REQUEST_CODE_NOTIFICATIONS = 1003

        private const val AUTO_SCROLL_ENABLED = true

        private var lastOpenedStoryId: UUID? = null
        private var lastRefreshTimestamp: Long = 0L
        private var pendingReason: String? = null
        private var notificationsAllowed: Boolean? = null

        // Offset and position used to restore the list's scroll state
        private var savedScrollOffset = 0f

        private val DEBUG = AtomicBoolean(true)
        private val initialLoadDone = AtomicBoolean()
        private val firstLaunch = AtomicBoolean(true)
        private val refreshing = AtomicBoolean(false)
        private val loading = AtomicBoolean(false)
        private val lastRefreshReason = AtomicReference<String?>(null)
        private val savedScrollPosition = AtomicInteger()

        private var refreshRequired = AtomicBoolean(true)
        private var scrollRequired = AtomicBoolean(true)
        private var dataChanged = AtomicBoolean(false)
        private var restoring = AtomicBoolean(false)
        private var navigating = AtomicBoolean(false)
        private var reloadPending = AtomicBoolean(false)

        private val popupShowing = AtomicBoolean(false)
        private val launchCount = AtomicInteger(0)

        private const val QUIZ_REQUEST_CODE = 1001
        /**
         * These flags live in the companion object, so every MainActivity instance in the process
         * shares them, and they outlive a recreated activity.
         */
        private val verboseLogging = AtomicBoolean(true)

        private val deferredLoading = AtomicBoolean(false)
        private val batchApplying = AtomicBoolean(false)

        private var autoScrollAllowed = AtomicBoolean(true)

        /**
         * Companion state is static, so these flags and cached values are shared by every
         * MainActivity instance in the process.
         */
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

                merged.addAll(fullList.subList(0, fullList.size - remaining.size))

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
        private fun HomeVariant.toItemSequence() = playlists?.asSequence() ?: emptySequence()

        private fun Playlist.toQuizSequence() = storiesList?.asSequence() ?: emptySequence()

        /**
         * Opens the story quiz once the story and its details are loaded; a failed load is
         * reported and opens nothing.
         */
        private class QuizStateLoadHandler(
            private val activity: MainActivity,
            private val quizUuid: UUID,
            private val logTag: String
        ) : ResultHandler<Story> {

            override fun onSuccess(result: Story?) {

                val story = result ?: return onError(IllegalStateException("No story for quiz: $quizUuid"))
                val completed = ContentManager.supply().isStoryQuizCompleted(quizUuid)

                activity.runOnUiThread { launchStoryQuizActivity(activity, quizUuid, story, completed, logTag) }
            }

            override fun onError(error: Throwable) {

                Console.error("$logTag Loading the story FAILED", error)
                reportError(error)
            }
        }

        private fun loadQuizState(quizUuid: UUID, activity: MainActivity, logTag: String) {

            try {

                // Only exceptions thrown while starting the load are caught here. The outcome
                // reaches the activity through `QuizStateLoadHandler`.
                ContentManager.FACTORY.get().obtainStoryWithDetails(quizUuid, QuizStateLoadHandler(activity, quizUuid, logTag))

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

            HomeVariantsAdapter.endColdStartAndLoadImages(activity.homeAdapter)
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
            val quizFinished = quizStatus?.isFinished() ?: false

            // A failed status lookup is logged and counts as not completed.
            val quizResult = try { ContentManager.FACTORY.get().getQuizStatus(true, quizUuid) } catch (e: Exception) { Console.error(e); null }
            val quizCompleted = quizResult?.isFinished() ?: false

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
                val isPremium = user?.isPremium() ?: false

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
                putExtra("IMAGE_KEY", quiz.image)
                putExtra("QUIZ_COMPLETED_KEY", quizCompleted)
                putExtra("TITLE_KEY", quiz.title)
                putExtra("SLOGAN_KEY", quiz.slogan)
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

            activity.homeAdapter?.setData(fullList)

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


        // When true, a deferred adapter notification is processed once scrolling stops
        private var notifyDeferred = AtomicBoolean(false)

        /**
         * Shows the refill hearts popup fragment.
         */
        private fun showRefillPopup(
            tag: String,
            activity: MainActivity,
            storyId: UUID,
            lessonCompleted: Boolean
        ) {
            if (verboseLogging.get()) {
                Console.log("$tag REFILL HEARTS NEEDED")
            }

            // The fragment is kept on the activity so it can be referenced after it is shown.
            activity.popupFragment = PopupNoHearts.newInstance(

                false,
                activity.canRefillFree(),

                RefillCallback(

                    activity,
                    storyId,
                    lessonCompleted
                )
            )

            activity.popupFragment?.show(

                activity.supportFragmentManager,
                "RefillHearts"
            )
        }

        fun getNotifyDeferred(): AtomicBoolean{

            return notifyDeferred
        }
        private fun resetHeaderViews(activity: MainActivity) {
            activity.titleView?.isSelected = false
            activity.heartCountView?.isSelected = false
            activity.durationView?.isSelected = false

            // INVISIBLE keeps the overlay's layout space, unlike GONE.
            activity.balloonOverlay?.visibility = View.INVISIBLE
        }

        fun getAutoScrollAllowed(): AtomicBoolean{

            return autoScrollAllowed
        }
        private fun playlistsOf(it: HomeVariant): Sequence<Playlist> {

            // A null playlist collection becomes an empty sequence, so callers never receive null.
            return it.playlists?.asSequence()
                ?: emptySequence()
        }
        /**
         * Companion state is shared by every MainActivity instance and outlives any single one of
         * them.
         */
        private val adapterPosition = AtomicInteger()
        private var adapterScrollY = 0f

        /**
         * This is the same AtomicBoolean instance as scrollGuard, so a write through either name
         * is seen through the other.
         */
        val backendUpdateAllowed: AtomicBoolean
            get() = MainActivity.scrollGuard

        private fun formatStackElement(element: StackTraceElement): CharSequence {
            val text = element.toString()
            return text
        }

        private fun postLayoutUpdate(activity: MainActivity) {
            activity.fetchAchievements { refreshTopBar(activity) }
        }

        /**
         * The runnable always runs after logging, so the caller's continuation still proceeds when
         * the popup fails.
         */
        private fun logPopupError(prefix: String, runnable: Runnable, err: Throwable) {
            Console.error("$prefix ERROR: ${err.message}")
            recordException(err)
            runnable.run()
        }

        private fun getStoryItemAt(position: Int): VariantStory? =
            HomeVariantsAdapter.getItems().getOrNull(position) as? VariantStory

        private fun updateCategoryCache(activity: MainActivity) {
            // Once the user has changed category this session, the favorite category is not
            // fetched from the backend, so the local choice is kept.
            if (!activity.categoryChangedThisSession) {
                activity.loadOnboardingAsync(activity.getFavoriteCategoriesCallback())
            } else {
                Console.log("[Category] Skipping backend cache update: user changed category this session")
            }
        }

        private fun closeMainPlayer(activity: MainActivity) {
            val view = activity.primaryPlayerView

            if (view != null) {
                val player = activity.currentPlayer

                // The player is closed only when it exists and is not playing. If playback has
                // restarted, or there is no player, the view stays open.
                if (player != null && player.isPlaying().not()) {
                    Console.log("MainActivity :: Closing main player after story ended")
                    view.close()
                    return
                }

                Console.log("MainActivity :: Skipping main player close - playback restarted")
            }
        }

        private fun saveScrollPosition(activity: MainActivity) {
            val recyclerView = activity.recyclerView
            val layoutManager =
                recyclerView?.layoutManager as LinearLayoutManager?

            layoutManager?.findFirstVisibleItemPosition()?.let { position ->
                val firstVisible: View? = layoutManager.findViewByPosition(position)
                // Position and y offset are saved together, and only when the view for that
                // position is found. Otherwise both keep their previous values.
                if (firstVisible != null) {
                    adapterPosition.set(position)
                    adapterScrollY = firstVisible.y
                    Console.log("Adapter y position is: $adapterScrollY")
                    Console.log("Adapter current position is: ${adapterPosition.get()}")
                }
            }
        }

        private fun postScrollUpdate(activity: MainActivity) {
            activity.fetchLeaderboard { postLayoutUpdate(activity) }
        }

        private fun hideOverlayIfIdle(activity: MainActivity) {
            // The bar stays visible while checkingActive is set. clearCheckingActive releases it.
            if (activity.checkingActive.get()) return

            activity.bottomBar?.visibility =
                View.GONE
        }

        /**
         * Returns 160 x 160 whatever the tag, width and height.
         */
        private fun getDefaultImageSize(tag: String, width: Int, height: Int): IntArray {
            return intArrayOf(160, 160)
        }

        private var lastHeartsText: String? = null

        private var lastHeartsFlag: Boolean? = null

        // Bit 0b01: story statuses arrived, bit 0b10: quiz statuses arrived
        private val activityCount = AtomicInteger(0)

        private fun showPlaylistFinishedPopup(
            storyId: UUID,
            tag: String,
            task: Runnable,
            activity: MainActivity
        ) {

            // Every path ends in task.run(): a found playlist, a null playlist, or an exception.
            // Only the exception path also calls dispatchPendingFragments().
            try {
                val playlistManager = ContentManager.FACTORY.supply()
                val playlist = playlistManager.getPlaylist(storyId, true)

                if (playlist != null) {

                    Console.log("$tag Obtained the playlist: ${playlist.id}")

                    // Stays -1 when the story is not in the playlist. With several matches it
                    // takes the index that indexOf gives for the last match.
                    var indexToSkip = -1

                    playlist.stories?.forEach {

                        if (it.storyId == storyId) {

                            indexToSkip = playlist.stories?.indexOf(it) ?: -1
                        }
                    }

                    Console.log("$tag Skip index: $indexToSkip")
                    val finished = activity.allStoriesListened(playlist, tag, indexToSkip)
                    val shouldShowPopup = activity.shouldShowPlaylistCompleted(
                        playlist, tag, indexToSkip
                    )

                    Console.log("$tag Popup condition: Finished = $finished, Should show = $shouldShowPopup")

                    if (finished && shouldShowPopup) {

                        Console.log("$tag Instantiating popup")

                        val hasPopup = activity.popupFragments.any {

                            it is PlaylistPopupFragment
                        }

                        // At most one PlaylistPopupFragment is queued, so repeated completions of
                        // the same playlist add no duplicates.
                        if (hasPopup.not()) {

                            val popup =
                                PlaylistPopupFragment.newInstance(playlist.id.toString(), 2, 50)

                            activity.popupFragments.add(popup)
                        }

                        activity.fetchAchievements {

                            Console.log("$tag Monthly missions fetched")
                        }
                    }

                    Console.log("$tag END")

                    task.run()
                }

                if (playlist == null) {

                    Console.error("$tag ERROR: Null playlist")

                    task.run()
                }

            } catch (e: Exception) {

                AsyncExecutor.logError(e)

                task.run()

                activity.dispatchPendingFragments()
            }
        }

        private fun withBitSet(mask: Int): Int {

            // Sets only the lowest bit. Mask 4 gives 5, and mask 5 stays 5.
            return mask or (1 shl 0)
        }

        private fun refreshTopBar(activity: MainActivity) {

            activity.showLeaderboardsPopup()
        }

        private fun updateScrollButtonState(activity: MainActivity, tag: String) {
            val t = tag

            val player = activity.primaryPlayerView
            // While the player root is visible the button stays hidden, and the method returns
            // before the END log.
            if (player?.isRootVisible == true) {
                activity.actionButton?.visibility = View.GONE
                return
            }

            val layoutManager = activity.recyclerView?.layoutManager as LinearLayoutManager?
            if (layoutManager != null) {

                val firstIndexInt = layoutManager.findFirstVisibleItemPosition()
                val lastIndexInt = layoutManager.findLastVisibleItemPosition()

                val currentPosition = activity.homeAdapter?.getCurrentPosition()?.position
                // A null position falls back to index 0 only for the visibility check. The
                // viewport checks below are skipped entirely.
                val currentStoryCheck = currentPosition ?: 0
                val fullData = HomeVariantsAdapter.fullData
                val itemAtIndex = if (fullData.size > currentStoryCheck) fullData[currentStoryCheck] else null
                val currentIsVisible = if (itemAtIndex != null) {
                    when (itemAtIndex.type()) {
                        1, 2 -> {

                            false
                        }
                        3 -> {

                            val playing = YunoActivity.currentItem
                            // The casts rely on type() matching the item class. Type 3 must be a
                            // VariantPlayListQuiz and any other type except 1 or 2 must be a
                            // VariantStory, or the cast throws.
                            val quizItem = itemAtIndex as VariantPlayListQuiz
                            if (playing != null) playing.playlistQuiz?.id == quizItem.quiz.id else false
                        }
                        else -> {
                            val playing = YunoActivity.currentItem
                            val storyItem = itemAtIndex as VariantStory
                            if (playing != null) playing.storyId == storyItem.story.storyId else false
                        }
                    }
                } else {
                    false
                }

                if (currentPosition != null) {
                    // Both ends are inclusive. With first 3 and last 7, position 7 counts as
                    // inside and position 10 is outside, below the viewport.
                    val insideViewport = currentPosition >= firstIndexInt && currentPosition <= lastIndexInt
                    if (insideViewport) {

                        activity.actionButton?.visibility = View.GONE
                    } else {
                        // The arrow points towards the side where the current item lies
                        if (currentPosition > lastIndexInt) {
                            activity.actionButton?.setImageResource(R.drawable.h8)
                        } else {
                            activity.actionButton?.setImageResource(R.drawable.i8)
                        }

                        val hasScrolledFirstTime = autoScrollAllowed.get()

                        if (currentIsVisible) {
                            if (activity.categoryChanged.get()) {

                                Console.log("$t Calling scrollToCurrentItem from updateScrollButtonState - categoryChanged=true")
                                Console.log("SCROLL_DEBUG :: [11] updateScrollButtonState triggering scrollToCurrentItem - categoryChanged=true")
                                activity.scrollToCurrentItem()
                            } else {

                                if (!hasScrolledFirstTime) {

                                    Console.log("$t First time scroll - hasScrolledFirstTime=$hasScrolledFirstTime, visible=$currentIsVisible")
                                    // Set before scrolling, so the first-time automatic scroll
                                    // happens once per process. Later calls show the button
                                    // instead.
                                    autoScrollAllowed.set(true)
                                    scrollGuard.set(true)
                                    Console.log("$t Calling scrollToCurrentItem from updateScrollButtonState - first time scroll")
                                    activity.scrollToCurrentItem(noAnimation = true)
                                } else {
                                    Console.log("$t Showing scroll button - categoryChanged=false, hasScrolled=true")
                                    activity.actionButton?.visibility = View.VISIBLE
                                }
                            }
                        } else {

                            activity.actionButton?.visibility = View.GONE
                        }
                    }
                }

                if (currentPosition != null) {
                    // Position 0 always hides the button, even if the branch above just made it
                    // visible.
                    if (currentPosition == 0) {

                        activity.actionButton?.visibility = View.GONE
                    }
                }
            }
            if (layoutManager == null) {
                activity.actionButton?.visibility = View.GONE
            }

            Console.log("$t END")
        }

        private fun applyProgress(
            activity: MainActivity,
            tag: String,
            progress: Progress
        ) {

            // The previous progress is read on the calling thread before the UI hop, so the
            // completion compares against the value at call time.
            val previous = activity.getPreviousProgress("onProgress(from='$tag')")

            AsyncExecutor.onUiThread(activity) {

                activity.startProgressCompletion(tag, progress, previous)
            }
        }

        private fun bindHearts(activity: MainActivity, hearts: Long) {

            var user = YunoActivity.user
            if (user == null) {

                // The user lookup runs off the UI thread. Only the view binding is posted to the
                // UI thread.
                YunoActivity.user = UserManager.FACTORY.supply().getUser("initTopBar")
                user = YunoActivity.user
            }

            AsyncExecutor.onUiThread(activity) {

                initHeartsView(activity, user, hearts)
            }
        }

        private fun initHeartsView(activity: MainActivity, user: User?, hearts: Long) {

            activity.heartCountView = activity.findViewById(R.id.Ab)

            val premium = user?.isPremium() == true
            val heartsText = hearts.toString()

            // Clearing the cached hearts values means the next comparison against them cannot
            // match stale data.
            lastHeartsText = null
            lastHeartsFlag = null

            activity.heartCountView?.update2("initTopBar", premium, heartsText, R.drawable.p8)

            // The heart click listener is attached only once. The overlay listener below is
            // replaced on every call.
            if (activity.heartCountView?.hasOnClickListeners() != true) {

                activity.heartCountView?.setOnClickListener { view ->

                    activity.requestHeartBalloon(view)
                }
            }

            activity.titleView2 = activity.findViewById(DesignR.id.subtitle)

            val overlay: RelativeLayout? = activity.findViewById(UiR.id.N1)
            overlay?.setOnClickListener { view ->

                onReloadClicked(activity, view)
            }
            activity.balloonOverlay = overlay

            activity.balloonContainer = activity.findViewById(UiR.id.O1)
        }

        @JvmStatic
        fun preload() {

            // The current item is cleared synchronously. The home cache is cleared asynchronously,
            // so it may still be populated right after this returns.
            clearCurrentItem()

            AsyncExecutor.runAsync(
                task = {

                    HomeRepository.clearVariantsCache()
                },
                estimatedExecutionTime = 0L
            )
        }

        // Data hash of the most recently requested conversion
        private val cachedCategoryKey = AtomicReference<String?>(null)

        private fun refreshAdapterAfterQuiz(activity: MainActivity) {

            // Refresh errors are logged and swallowed, so quiz completion never throws from here.
            try {

                activity.homeAdapter?.notifyDataSetChanged()

                Console.log(message = "CURRENT_ITEM_DEBUG :: Adapter refreshed for playlist quiz completion")

            } catch (e: Exception) {

                Console.error(message = "CURRENT_ITEM_DEBUG :: Failed to refresh adapter", error = e)
            }
        }

        private fun dismissPopup(activity: MainActivity) {

            activity.popupDialog?.let { popup ->

                if (popup.isShowing) {

                    popup.dismiss()
                }
            }

            // Cleared even when the dialog was not showing, so no stale dialog reference remains.
            activity.popupDialog = null
        }

        private fun onReloadClicked(activity: MainActivity, view: View) {

            activity.requestDataLoad()
        }

        // Queues the joker popup if needed, then refreshes the top bar with the current hearts
        private fun onProgressComplete(tag: String, activity: MainActivity, from: String, progress: Progress?) {

            val function = "$tag COMPLETE ::"
            Console.log(message = "$function START")

            // Skips adding a second PopupJokerUsed if one is already queued.
            if (activity.shouldShowJokerUsedPopup(progress)) {

                var hasJokerPopup = false

                activity.popupFragments.forEach { fragment ->

                    if (fragment is PopupJokerUsed) {

                        hasJokerPopup = true
                    }
                }

                if (!hasJokerPopup) {

                    activity.popupFragments.add(PopupJokerUsed())
                }
            }

            // A hearts failure is recorded and treated as 0 hearts, so the top bar and pending
            // popups still update.
            getHearts(object : ResultHandler<Long> {

                override fun onError(error: Throwable) {

                    error.recordException()
                    handleHeartsComplete(progress, activity, from, 0L)
                }

                override fun onSuccess(result: Long) {

                    handleHeartsComplete(progress, activity, from, result)
                }
            })
        }

        // Helper to refresh the hearts top bar
        @SuppressLint("NotifyDataSetChanged")
        private fun handleHeartsComplete(data: Progress?, activity: MainActivity, callback: String, hearts: Long) {

            data?.
                let { progress ->

                    activity.initTopBar2(
                        "onProgress(from='$callback').complete.onHearts",
                        progress,
                        hearts
                    )

                } ?: run {

                    Console.log(
                        message = "KP_DEBUG_UI :: initTopBar skipped: progress is null in onProgress.complete.onHearts"
                    )
                }

            // Pending popups are dispatched even when progress is null and the top bar was
            // skipped.
            activity.dispatchPendingFragments()
        }

        @JvmStatic
        fun getVerboseLogging(): AtomicBoolean = verboseLogging

        /**
         * Companion flags are shared by every instance in the process. Once firstFrameReady is
         * true, a recreated MainActivity skips the first-frame positioning and the delayed reveal.
         */
        private val firstFrameReady = AtomicBoolean(false)

        private var startupCacheConsumed: AtomicBoolean = AtomicBoolean(false)

        var scrollUnlockPending = AtomicBoolean(false)
        /**
         * Kept in the companion, so these outlive any single MainActivity instance. resetState
         * does not clear categoryChangeTime or the hearts cache.
         */
        private var categoryChangeTime = 0L

        private var userScrolled = AtomicBoolean(false)

        // Companion state is shared by every MainActivity instance and outlives activity
        // recreation, so a recreated activity sees the flags left by the previous one.
        private var currentStoryId: UUID? = null

        fun isDataReady(activity: MainActivity): Boolean {
            return activity.shouldNotProceed()
        }

        /**
         * This only acts while firstFrameReady is false, so it changes nothing once
         * scrollAndShowList has run.
         */
        private fun forceFirstFrameReady(activity: MainActivity) {
            if (!firstFrameReady.get()) {
                Console.log("SPLASH_DEBUG :: Safety timeout - forcing FIRST_FRAME_READY=true and making RecyclerView visible")
                // Still make RecyclerView visible even on timeout
                activity.recyclerView?.visibility = View.VISIBLE
                firstFrameReady.set(true)
            }
        }

        fun onItemClick(activity: MainActivity, user: User, view: View, id: Long) {
            showBalloonOnUi(activity, user, view, id)
        }

        fun onContentClick(
            activity: MainActivity,
            levelProgressView: LevelProgressView,
            targetView: View,
            progress: Progress
        ) {
            activity.updateKpBalloon(levelProgressView, targetView, progress, activity)
        }


        private fun scrollAndShowList(
            layoutManager: LinearLayoutManager?,
            centerPos: Int,
            offset: Int,
            activity: MainActivity
        ) {
            // The list is scrolled before it is made visible, so it first appears at centerPos.
            layoutManager?.scrollToPositionWithOffset(centerPos, offset)

            Console.log("MainActivity :: onCreate - scrolled to position $centerPos with offset $offset")

            // ✅ Preload initial visible images around current position
            activity.preloadImages(centerPos, 1, 4)

            activity.recyclerView?.visibility = View.VISIBLE

            Console.log("MainActivity :: onCreate - RecyclerView now visible at correct position")

            // ✅ SPLASH TIMING: Set first frame ready after RecyclerView is visible
            firstFrameReady.set(true)
            HomeVariantsAdapter.beginProgressiveLoad()
            Console.log("SPLASH_DEBUG :: FIRST_FRAME_READY set to TRUE")
        }

        private fun setHeaderText(activity: MainActivity, title: String) {
            activity.titleView2?.let {
                // An empty title falls back to default_header_title. Nothing happens when
                // titleView2 is null.
                val finalTitle = title.ifEmpty { activity.getString(localization.R.string.default_header_title) }
                it.text = finalTitle
            }
        }

        fun refreshMain(activity: MainActivity) {
            // Just show the playlist quiz dialog - no scrolling or RecyclerView manipulation
            activity.showPlayListQuizDialog()
        }

        private fun onCurrentItemClick(activity: MainActivity, view: View) {
            activity.scrollToCurrentItem(fromUserAction = true)
        }

        fun handleStoryCompleted(activity: MainActivity, variantId: UUID?) {
            onStoryCompleted(activity, variantId)
        }

        private fun onStoryCompleted(activity: MainActivity, variantId: UUID?) {
            var isFullyFinished = false
            // If reading the onboarding state throws IllegalStateException, isFullyFinished stays
            // false and the quiz and playlist path runs.
            try {
                isFullyFinished = OnboardingManager.isCompleted()
            } catch (e: IllegalStateException) {
                q0(e)
            }
            val completedStory = variantId?.let { activity.findItemById(it) }

            activity.refreshProgress("story_completed", true, false, false)
            
            if (!isFullyFinished) {

                var playlist: Playlist? = null
                if (completedStory != null) {
                    // A null question count counts as zero, so such stories queue no quiz popup.
                    val numberOfQuizQuestions = completedStory.numberOfStoryQuizQuestions ?: 0L
                    if (numberOfQuizQuestions > 0L) {
                        val storyId = completedStory.storyId
                        if (storyId != null) {
                            val quizStatus = activity.getQuizById(storyId)
                            // A story with no quiz status yet counts as unfinished, so its quiz
                            // popup is queued.
                            val quizNotFullyFinished = if (quizStatus != null) {
                                !quizStatus.isFinished()
                            } else {
                                true
                            }
                            if (quizNotFullyFinished) {
                                // Queue the quiz popup to be shown later
                                activity.popupFragments.add(
                                    StoryQuizOverlayPopupFragment.newInstance(
                                        completedStory
                                    )
                                )
                            }
                        }
                    }
                    playlist = activity.findVariantByCategoryId(completedStory.storyId)
                }

                // currentProgress is only replaced when a playlist was found; otherwise the
                // previous value stays.
                playlist?.also {
                    activity.currentProgress = it
                }

                // Before onboarding is finished, dismissing the popups leads to reloadContent;
                // afterwards it leads to refreshContent.
                activity.checkAndShowPlaylistFinishedPopup(variantId) {
                    // Reload content after dismissing popups
                    reloadContent(activity)
                }
            } else {
                // Still check for playlist completion even if onboarding is finished
                activity.checkAndShowPlaylistFinishedPopup(variantId) {
                    // Refresh content after dismissing popups
                    refreshContent(activity)
                }
            }
        }

        private fun showPendingFragment(activity: MainActivity) {

            if (activity
                    .supportFragmentManager
                    .isStateSaved()
            ) {
                return
            }

            try {
                if (activity.popupFragments.isNotEmpty()) {
                    val frag = activity.popupFragments.get(0)
                    // The fragment leaves the queue before the stateSaved check, so one dropped
                    // because state was already saved is not retried.
                    activity.popupFragments.remove(frag)
                    if (activity.stateSaved
                            .get()
                    ) {
                        return // too late; avoid crash
                    }

                    // Identity check: skip if a fragment of the same class is already visible
                    val fragClass = frag.javaClass
                    // The tag comes from the class name, for example
                    // "d.fragment.StoryQuizOverlayPopupFragment", so all popups of one class share
                    // a tag.
                    val tag =
                        "d.fragment." + frag::class.simpleName


                    // Only one fragment of a class is shown at a time. A duplicate is removed from
                    // the queue, not put back.
                    val alreadyShown =
                        activity
                            .supportFragmentManager
                            .fragments
                            .any { it.javaClass == fragClass && it.isVisible() }

                    if (alreadyShown) {
                        Console.warning("${fragClass.kotlin.simpleName} :: SKIPPING :: Already visible")
                    } else {
                        frag.show(
                            activity
                                .supportFragmentManager, tag
                        )
                    }
                }
            } catch (e: Exception) {
                Console.error(e)
            }
        }

        fun updateTitle(activity: MainActivity, text: String) {
            activity.loadInBackground(text)
        }

        private fun initOnboarding() {
            try {
                OnboardingManager.FACTORY.obtain().getOnboardingCategories2()
            } catch (ex: Exception) {
            }
        }

        private fun enableTopBarFilterAsync(activity: MainActivity) {
            activity.titleView2?.let { title2 ->
                title2.setOnClickListener { view -> openFilters(activity, view) }
                title2.setTextColor(activity.getColor(com.valrenix.design.R.color.filter_title_enabled))
                title2.setEnabled(true)
            }
        }

        private fun openFilters(activity: MainActivity, view: View) {
            val intent = Intent(activity, HomeFiltersActivity::class.java)
            activity.activityLauncher.launch(intent)
            activity.actionButton?.visibility = View.GONE
        }

        private fun recoverPlayerService(activity: MainActivity, messagePrefix: String) {
            // Recovery is only tried when no service is held. A failure is logged and the caller
            // carries on.
            if (!PlayerService.hasService()) {
                try {
                    PlayerService.recoverService(activity)
                } catch (ex: Exception) {
                    Console.error("$messagePrefix PlayerService recovery failed", ex)
                }
            }
        }

        private fun showInfoDialog(activity: MainActivity) {
            val builder = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            val view = inflater.inflate(com.valrenix.design.R.layout.dialog_info, null)
            builder.setView(view)

            // Set background
            val backgroundRes = com.valrenix.design.R.drawable.bg_dialog
            val okButton = view.findViewById<LinearLayout>(com.valrenix.design.R.id.dialog_button)
            val titleView = view.findViewById<TextView>(com.valrenix.design.R.id.dialog_text)
            titleView?.text = activity.getString(localization.R.string.info_dialog_text)

            activity.popupDialog = builder.create()

            activity.popupDialog?.also {
                it.window?.decorView?.setBackgroundResource(backgroundRes)
                it.show()
            }

            okButton?.also {
                it.setBackgroundResource(com.valrenix.design.R.drawable.bg_dialog_button)
                it.setOnClickListener {
                    dismissDialog(activity, it)
                }
            }
        }

        private fun dismissDialog(activity: MainActivity, view: View) {
            activity.popupDialog?.dismiss()
        }

        @JvmStatic
        fun resetState() {
            HomeVariantsAdapter.resetCounters()
            autoScrollAllowed.set(true)
            firstFrameReady.set(false)
            userScrolled.set(false)
            expectBothStatusUpdates()
        }

        /**
         * A null progress is ignored. The top bar update is posted to the UI thread because the
         * observer may fire on another thread.
         */
        private fun observeProgress(activity: MainActivity, progress: Progress?) {
            Console.log("KP_DEBUG_LIFECYCLE :: LiveData observer: MainActivity.hashCode=${activity.hashCode()}, viewModel.hashCode=${activity.viewModel.hashCode()}")
            Console.log("KP_DEBUG_TRACE :: LiveData observer: KP=${progress?.knowledgePoints}")
            Console.log("KP_DEBUG :: LiveData observer triggered: progress=$progress")
            progress?.let { p ->
                val hearts = p.getHeartsCount()
                Console.log("KP_DEBUG_UI :: Observer: KP=${p.knowledgePoints}, hearts=$hearts, streak=${p.daysInStreak}")
                activity.runOnUiThread { updateTopBar(activity, p, hearts) }
            }
        }

        /**
         * The category change flags are cleared on every load, whichever branch runs afterwards.
         */
        private fun processLoadedData(activity: MainActivity, dashboardData: List<HomeVariant>) {
            // Must be read before the flags are cleared below, or the category change branch could
            // never be taken.
            val wasCategoryChange = activity.categoryChangeMode

            // Clear category change flags regardless of whether scrolling occurs
            activity.categoryChangeInProgress = false
            activity.categoryChangePending = false
            activity.categoryChangeMode = false
            activity.categoryChanged.set(false)
            Console.log("CATEGORY_DEBUG :: processLoadedData :: Category change mode cleared, wasCategoryChange=$wasCategoryChange")

            if (wasCategoryChange) {
                // Category change: use smart scroll strategy
                Console.log("CATEGORY_DEBUG :: processLoadedData :: Using smart scroll for category change")
                // Posted to the RecyclerView's queue so it runs on the main thread after the
                // current message. If there is no RecyclerView, nothing is applied.
                activity.recyclerView?.post {
                    applyCategoryItems(activity, dashboardData)
                }
            } else {
                // For auto-scroll, check if user has manually scrolled or too much time has elapsed
                val timeSinceCategoryChange = System.currentTimeMillis() - categoryChangeTime
                // Use shorter window if adapter already has data
                val hasExistingData = activity.homeAdapter?.itemCount?.let { it > 0 } ?: false
                // The window is 800 ms when the adapter already has items and 1500 ms when it is
                // empty. For example, a change 1000 ms ago with items present is skipped, but with
                // an empty adapter it scrolls. If categoryChangeTime is still 0, the elapsed time
                // is the whole epoch, so it never scrolls.
                val timeWindow = if (hasExistingData) 800L else 1500L // 800ms vs 1500ms

                val recentCategoryChange = timeSinceCategoryChange < timeWindow
                // Both time checks are the same, so this reduces to: the user has not scrolled by
                // hand and the change is inside the window.
                val allowAutoScroll = !userScrolled.get() && (recentCategoryChange || timeSinceCategoryChange < timeWindow)

                Console.log("CATEGORY_DEBUG :: processLoadedData :: timeSinceCategoryChange=${timeSinceCategoryChange}ms, hasExistingData=$hasExistingData, timeWindow=${timeWindow}ms, allowAutoScroll=$allowAutoScroll")

                if (allowAutoScroll) {
                    // Reset scroll flags for the upcoming scroll operation
                    scrollGuard.set(false)
                    autoScrollAllowed.set(false)

                    Console.log("CATEGORY_DEBUG :: processLoadedData :: Scroll flags reset to allow current item positioning")

                    // A null category id means all categories are shown.
                    val shouldScrollAfterReset = if (activity.currentCategoryId == null) {
                        // All categories selected - always scroll to current item
                        true
                    } else {
                        // Specific category selected - only scroll if it contains the current item
                        activity.isCurrentStoryInAdapter()
                    }

                    if (shouldScrollAfterReset) {
                        Console.log("CATEGORY_DEBUG :: processLoadedData :: ${if (activity.currentCategoryId == null) "All categories" else "category with current item"} - scrolling to current item after flag reset")
                        // Post the scroll, preserving category context
                        activity.recyclerView?.let { rv ->
                            val contextLabel = if (activity.currentCategoryId == null) "All categories" else "category with current item"
                            rv.post { refreshAfterCategoryChange(activity, contextLabel) }
                        }
                    } else {
                        Console.log("CATEGORY_DEBUG :: processLoadedData :: Category ${activity.currentCategoryId} does not contain current item - not scrolling after flag reset")
                    }
                } else if (userScrolled.get()) {
                    Console.log("CATEGORY_DEBUG :: processLoadedData :: User has manually scrolled - skipping auto-scroll to preserve user position")
                } else {
                    Console.log("CATEGORY_DEBUG :: processLoadedData :: Too much time elapsed (${timeSinceCategoryChange}ms) - skipping auto-scroll to preserve user position")
                }
            }
        }

        private fun applyCategoryItems(activity: MainActivity, rawItems: List<HomeVariant>) {
            // Use smart scroll strategy for category changes
            activity.smartScrollForCategoryChange(rawItems)
        }

        private fun refreshAfterCategoryChange(activity: MainActivity, contextLabel: String) {
            activity.ensureCurrentItemVisible("processLoadedData:$contextLabel", false)
        }

        // Shows the bottom bar unless a check is still running
        private fun showBottomBarIfIdle(activity: MainActivity) {
            // While a check is running, the bottom bar is left as it is.
            if (activity.checkingActive.get()) {
                return
            }
            activity.bottomBar?.visibility = View.VISIBLE
        }

        private fun runReload(activity: MainActivity) {
            activity.reloadContent()
        }

        private fun runReloadAgain(activity: MainActivity) {
            activity.reloadContent()
        }

        private fun onTopBarKpClick(activity: MainActivity, textView: TextView, view: View) {
            activity.showKpBalloon(textView)
        }

        private fun onTopBarHeartClick(activity: MainActivity, heartTextView: HeartTextView, view: View) {
            activity.requestHeartBalloon(heartTextView)
        }

        /**
         * Each view is written only when its text differs, so repeated observer calls don't cause
         * needless invalidate and layout passes. A null KP or streak is shown as "0".
         */
        private fun updateTopBar(activity: MainActivity, progress: Progress, heartsForTop: Long) {
            Console.log("KP_DEBUG_UI :: topBarKpTv: visibility=${activity.titleView?.visibility}, attached=${activity.titleView?.isAttachedToWindow}")
            Console.log("KP_DEBUG_UI :: topBarHeartTv: visibility=${activity.heartCountView?.visibility}, attached=${activity.heartCountView?.isAttachedToWindow}")
            Console.log("KP_DEBUG_UI :: topBarStrikeTv: visibility=${activity.durationView?.visibility}, attached=${activity.durationView?.isAttachedToWindow}")

            activity.titleView?.let { kpTv ->
                val kp = progress.knowledgePoints ?: 0L
                val oldKpText = kpTv.text?.toString()
                val newText = "$kp"
                if (oldKpText != newText) {
                    kpTv.text = newText
                    kpTv.invalidate()
                    kpTv.requestLayout()
                }
                // The listener is attached only once, so repeated updates do not replace it.
                if (!kpTv.hasOnClickListeners()) {
                    kpTv.setOnClickListener { view -> onTopBarKpClick(activity, kpTv, view) }
                }
            }

            activity.heartCountView?.let { h ->
                val premium = YunoActivity.getUser()?.isPremium() == true
                val newHeartsText = "$heartsForTop"

                // Only update if the data has actually changed
                if (lastHeartsText != newHeartsText || lastHeartsFlag != premium) {
                    h.update2("LiveDataObserver", premium, newHeartsText, ResourceIds.DrawableResources.heartIcon)
                    h.invalidate(); h.requestLayout()
                    lastHeartsText = newHeartsText
                    lastHeartsFlag = premium
                }

                if (!h.hasOnClickListeners()) {
                    h.setOnClickListener { view -> onTopBarHeartClick(activity, h, view) }
                }
            }

            activity.durationView?.let { s ->
                val streak = progress.daysInStreak ?: 0L
                val oldStreakText = s.text?.toString()
                val newStreakText = "$streak"
                if (oldStreakText != newStreakText) {
                    s.text = newStreakText
                    s.invalidate()
                    s.requestLayout()
                }
                if (!s.hasOnClickListeners()) {
                    s.setOnClickListener { view -> activity.handleStrikeClick(s) }
                }
            }
        }
        const val RECOMMENDED_ID = "RECOMMENDED_UUID"
        private const val DEFAULT_LANGUAGE_TAG = "en"
        private const val FAVORITE_CATEGORY_ID_PREFIX = "favorite_category_id_"
        private const val FAVORITE_CATEGORY_TITLE_PREFIX = "favorite_category_title_"

        /**
         * Companion fields are shared by every MainActivity instance in the process, so these
         * flags outlive any single activity.
         */
        val activityAlive = AtomicBoolean(true)

        /**
         * Companion state is shared by every MainActivity instance and outlives activity
         * recreation, so the cached story id and scroll flags carry over to the next instance.
         */
        private var cachedCurrentStoryId: UUID? = null

        val sessionFlag = AtomicBoolean()

        private var scrollPerformed = AtomicBoolean(true)

        private var userScrolledManually = AtomicBoolean(false)
        private var refreshScheduled = AtomicBoolean(false)

        private val backPressed = AtomicBoolean()

        val broadcastFlagA = AtomicBoolean(true)

        val broadcastFlagB = AtomicBoolean(false)

        val broadcastFlagC = AtomicBoolean(false)

        val broadcastFlagD = AtomicBoolean(true)

        @JvmStatic
        fun expectBothStatusUpdates() {

            Console.log("MainActivity :: expectBothStatusUpdates :: Setting flag to wait for both status broadcasts")

            awaitingBothUpdates.set(true)

            activityCount.set(0)
        }

        @JvmStatic
        @Throws(InstantiationException::class)
        fun clearCurrentItem() {

            if (verboseLogging.get()) {

                Console.log(
                    "Clear CurrentItem :: Clearing all current item data from memory and cache"
                )
            }

            // Clears the in-memory item, the adapter's state and position, and both persisted ids,
            // so nothing from the previous item is restored later.
            YunoActivity.setCurrentItem(null)

            HomeVariantsAdapter.resetState()

            HomeVariantsAdapter.resetCurrentPosition()

            // Backend updates are re-enabled here, so a cleared item never leaves them blocked.
            backendUpdateAllowed.set(true)
            backendUpdateAllowed.set(true)

            SettingsManager.supply().putValue("current_story_id", "")
            SettingsManager.supply().putValue("current_playlist_quiz_id", "")

            if (verboseLogging.get()) {

                Console.log(
                    "Clear CurrentItem :: Current item data cleared successfully"
                )
            }
        }

        // skipCache defaults to true, so callers get fresh progress unless they pass false.
        fun getProgress(from: String, callback: ResultHandler<Progress>, skipCache: Boolean = true) {

            // Any exception from supply() or the request goes to callback.onError instead of being
            // thrown, so callers handle failure only through the callback.
            try {

                val contentManager = ContentManager.supply()

                contentManager.takeProgress(
                    "MainActivity.Companion.getProgress(" +
                            "from='$from',sync=$skipCache)",
                    !skipCache,
                    callback
                )

            } catch (e: Throwable) {

                callback.onError(e)
            }
        }

        fun getHearts(callback: ResultHandler<Long>) {

            try {

                val contentManager = ContentManager.supply()

                // The result is forwarded through a wrapper, so a throw from getHearts itself and
                // an async error both reach the same callback.onError.
                contentManager.getHearts(object : ResultHandler<Long> {

                    override fun onError(error: Throwable) {

                        callback.onError(error)
                    }

                    override fun onSuccess(value: Long?) {

                        callback.onSuccess(value)
                    }
                })

            } catch (e: Throwable) {

                callback.onError(e)
            }
        }

        fun setHearts(from: String, hearts: Long, callback: ResultHandler<Long>) {

            try {

                val contentManager = ContentManager.supply()

                contentManager.setHearts(
                    "MainActivity.Companion.setHearts(" +
                            "from='$from')", hearts, callback
                )

            } catch (e: Throwable) {

                callback.onError(e)
            }
        }

        // Set false by the splash screen before it starts this screen; true once home data reached
        // the list.
        val DATA_READY = AtomicBoolean(false)

        val FIRST_FRAME_READY: AtomicBoolean
            get() = firstFrameReady

        val active: AtomicBoolean
            get() = activityAlive

        @JvmStatic
        fun isAlive(): AtomicBoolean = activityAlive

        @JvmStatic
        fun isActive(): AtomicBoolean = activityAlive

        val loggingEnabled: AtomicBoolean
            get() = verboseLogging

        val batchingLoad: AtomicBoolean
            get() = batchApplying

        // Flags other screens set or read; the home screen keeps them for the process.
        val splashDismissed = AtomicBoolean(false)
        val preloadInitialVisibleImagesDisabled = AtomicBoolean(false)
        val syncInProgress = AtomicBoolean(false)
        val running = AtomicBoolean(false)
        val destinationIsHome = AtomicBoolean(false)
        private val storyQuizOverlay = AtomicBoolean(false)
        private val skipLearnScreen = AtomicBoolean(false)
        private val learnAnswers = AtomicBoolean(false)

        @JvmStatic
        fun storyQuizOverlayFlag(): AtomicBoolean = storyQuizOverlay

        @JvmStatic
        fun skipLearnScreenOnQuit(): AtomicBoolean = skipLearnScreen

        @JvmStatic
        fun learnAnswersPending(): AtomicBoolean = learnAnswers

        // The hearts count, under the names the quiz and popup screens use.
        @JvmStatic
        fun obtainHearts(callback: ResultHandler<Long>) = getHearts(callback)

        @JvmStatic
        fun runOnBackground(callback: ResultHandler<Long>) = getHearts(callback)

        @JvmStatic
        fun checkHearts(callback: ResultHandler<Long>) = getHearts(callback)

        @JvmStatic
        fun query(callback: ResultHandler<Long>) = getHearts(callback)

        @JvmStatic
        fun fetchHearts(callback: ResultHandler<Long>) = getHearts(callback)

        @JvmStatic
        fun requestHeartsCount(callback: ResultHandler<Long>) = getHearts(callback)

        /**
         * The value a quiz start waits on is the hearts count: with a positive count the quiz
         * opens, with 0 only premium users or finished quizzes open it.
         */
        @JvmStatic
        fun fetchDelay(callback: ResultHandler<Long>) = getHearts(callback)

        @JvmStatic
        fun getProgressDelay(callback: ResultHandler<Long>) = getHearts(callback)

        // After a refill the quiz starts when it was forced or hearts are available again.
        @JvmStatic
        fun isWithinTimeWindow(forceRefill: Boolean, timeDiff: Long): Boolean = forceRefill || timeDiff > 0

        @JvmStatic
        fun applyProgressDelay(activity: MainActivity, user: User?, view: View, hearts: Long) {

            showBalloonOnUi(activity, user, view, hearts)
        }

        /**
         * The hearts balloon: premium users see the unlimited state, others the hearts they have
         * left and the way to the subscription screen.
         */
        private fun showBalloonOnUi(activity: MainActivity, user: User?, view: View, hearts: Long) {

            AsyncExecutor.onUiThread(activity) {

                val card = HeartsCardView(activity)

                if (user?.isPremium() == true) {

                    card.setUnlimited("showBalloonOnUi")

                } else {

                    card.showRating(hearts.toInt()) {

                        activity.startActivity(Intent(activity, SubscriptionActivityV1::class.java))
                    }
                }

                activity.balloonContainer?.removeAllViews()
                activity.balloonContainer?.addView(card)

                view.isSelected = true
                activity.balloonOverlay?.visibility = View.VISIBLE
            }
        }

        @JvmStatic
        fun fetchProgress(from: String, callback: ResultHandler<Progress>) = getProgress(from, callback)

        @JvmStatic
        fun onContentLoaded(activity: MainActivity, uuid: UUID, source: String, hearts: Long, story: Story) {

            handleQuizClick(activity, uuid, source, hearts, story)
        }

        @JvmStatic
        fun refreshFromCache(activity: MainActivity, source: String, progress: Progress?, cached: Progress?) {

            progress ?: return

            AsyncExecutor.onUiThread(activity) {

                activity.startProgressCompletion(source, progress, cached ?: progress)
            }
        }

        @JvmStatic
        fun getCurrentCategoryId(activity: MainActivity): UUID? = activity.currentCategoryId

        @JvmStatic
        fun setCategoryId(activity: MainActivity, id: UUID?) = activity.setCategoryId(id)

        @JvmStatic
        fun onRefreshRequested(activity: MainActivity) {

            activity.runOnUiThread { activity.reloadHomepageForCurrentCategory2() }
        }

        @JvmStatic
        fun getTitleView(activity: MainActivity): TextView? = activity.titleView

        @JvmStatic
        fun loadPlaylistData(activity: MainActivity, uuid: UUID, fromCache: Boolean, callback: (List<HomeVariant>) -> Unit) {

            activity.loadHomepageVariantFiltered(uuid, fromCache, callback)
        }

        // Logging out clears the home state along with the current item.
        @JvmStatic
        fun reset() {

            resetState()
            clearCurrentItem()
        }

        /**
         * A click that is not deferred has no hearts left on a quiz that is not finished, so the
         * refill popup is offered; a finished quiz reopens directly.
         */
        private fun openQuizWithoutDelay(logTag: String, activity: MainActivity, quizUuid: UUID, quizFinished: Boolean) {

            if (quizFinished) {

                activity.findItemById(quizUuid)?.let { launchStoryQuizActivity(activity, quizUuid, it, true, logTag) }

            } else {

                showRefillPopup(logTag, activity, quizUuid, false)
            }
        }

        private fun reloadContent(activity: MainActivity) = activity.reloadContent("reloadContent")

        private fun refreshContent(activity: MainActivity) = activity.reloadDataFrom("refreshContent", false, false, null)

        private fun showLoadingView(activity: MainActivity) = activity.notifyAdapterChanged()

        // The league check only queues popups; they are shown once the list has settled.
        private fun postDeferredRun(activity: MainActivity) {

            activity.recyclerView?.post { activity.processPopups() }
        }

        private fun onProgressUpdated(activity: MainActivity, from: String, progress: Progress?) {

            progress?.let { applyProgress(activity, from, it) }
        }
    }

    private var pendingStory: VariantStory? = null
    private var pendingPosition: Int? = null

    private var currentItem: CurrentItem? = null
    private var playerConnected = false
    private var receiversRegistered = false
    private var sections: List<HomeVariant>? = null
    private var firstVisiblePosition = 0
    private var lastVisiblePosition = 0
    private var lastScrollTime = 0L

    private var scrollButton: View? = null
    private var scrollButtonVisible = false
    private var titleText: TextView? = null
    private var headerCard: CardView? = null
    private var subtitleText: TextView? = null
    private var counterText: TextView? = null
    private var detailText: TextView? = null

    private var actionButton: ImageButton? = null
    private var headerLayout: LinearLayout? = null
    private var heartsView: HeartTextView? = null

    internal var homeAdapter: HomeVariantsAdapter? = null
    private var contentLayout: RelativeLayout? = null
    private var homeItems: List<HomeItem>? = null
    private var lastLoadReason: String? = null
    private var permissionsDialog: AlertDialog? = null

    internal var recyclerView: RecyclerView? = null
    private var currentStory: Story? = null
    private var noHeartsPopup: PopupNoHearts? = null
    private var currentPlaylist: Playlist? = null

    private val tag = "Main activity ::"
    private val dataManager = ScrollAwareDataManager()

    private val loadInProgress = AtomicBoolean(false)
    private val lastLoadTime = AtomicLong(0L)
    private val lastClickTime = AtomicLong(0L)
    private val clickInterval = 500L
    private val destroyed = AtomicBoolean()
    /**
     * CopyOnWriteArrayList iterates over a snapshot, so adds from handler callbacks during a
     * forEach do not throw.
     */
    private val pendingPopups = CopyOnWriteArrayList<DialogFragment>()
    private val firstResume = AtomicBoolean(true)

    // Cached measured height of a list item, -1 until measured
    private var itemHeight = -1

    private val popupInProgress = AtomicBoolean(false)

    private var contentShown = false

    private var selectedStoryId: UUID? = null
    private var storyOpening = false
    private var quizOpening = false
    private var popupVisible = false
    private var paused = false
    private var restored = false
    private var refreshQueued = false
    private var scrollQueued = false
    private var playingStoryId: UUID? = null

    private val loadCounter = AtomicInteger(0)

    /**
     * Shows the notifications-permission dialog at most once per saved settings. The settings read
     * and write run in the background via exec; only the dialog itself is built on the UI thread.
     */
    private val noNotificationsPermissionsBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            when (intent?.action) {

                "playerService.action.no_notifications_permissions" -> {

                    exec {

                        try {

                            val settings = SettingsManager.obtain().obtain()

                            // The check is `!= true`, so null settings or a null flag also count
                            // as "not shown yet".
                            if (settings?.notificationsDisabledWarning != true) {

                                // The flag is set and saved before the dialog appears, so repeated
                                // broadcasts do not stack dialogs. When settings are null the
                                // dialog still shows but nothing is saved.
                                settings?.notificationsDisabledWarning = true

                                settings?.let {

                                    SettingsManager.obtain().commit(it)
                                }

                                onUiThread(this@MainActivity) {

                                    val builder = AlertDialog.Builder(this@MainActivity)

                                    val l = layoutInflater
                                    val layoutId = R.layout.dialog_notifications_permissions
                                    val dialogLayout = l.inflate(layoutId, null)
                                    builder.setView(dialogLayout)

                                    val resId = com.valrenix.design.R.drawable.bg_dialog

                                    val desiredId = com.valrenix.design.R.id.button_positive
                                    val undesiredId = com.valrenix.design.R.id.button_negative
                                    val desired = dialogLayout.findViewById<View>(desiredId)
                                    val undesired = dialogLayout.findViewById<View>(undesiredId)

                                    permissionsDialog = builder.create()

                                    // The background is applied after create() and before show(),
                                    // once the dialog window exists.
                                    permissionsDialog?.window?.decorView?.setBackgroundResource(resId)
                                    permissionsDialog?.show()

                                    desired?.apply {

                                        desired.setBackgroundResource(com.valrenix.design.R.drawable.bg_button_positive)

                                        desired.setOnClickListener {

                                            val intent = Intent()
                                            intent.action =
                                                "android.settings.APP_NOTIFICATION_SETTINGS"
                                            intent.putExtra(
                                                "android.provider.extra.APP_PACKAGE",
                                                PlayerService.getContext().packageName
                                            )

                                            // startActivity can throw when no activity handles the
                                            // settings action. The exception is recorded and the
                                            // dialog is still dismissed below.
                                            try {

                                                this@MainActivity.startActivity(intent)

                                                // Playback is stopped only once the settings screen
                                                // has been launched without throwing.
                                                if (currentPlayer?.isPlaying() == true) {

                                                    currentPlayer?.stop()
                                                }

                                            } catch (e: Exception) {

                                                recordException(e)
                                            }

                                            permissionsDialog?.dismiss()
                                            // The reference is cleared so a later broadcast starts
                                            // from a fresh dialog.
                                            permissionsDialog = null
                                        }
                                    }

                                    undesired?.apply {

                                        undesired.setBackgroundResource(com.valrenix.design.R.drawable.bg_button_negative)

                                        undesired.setOnClickListener {

                                            permissionsDialog?.dismiss()
                                            permissionsDialog = null
                                        }
                                    }
                                }

                            } else if (DEBUG.get()) {

                                Console.log(
                                    "No notifications permissions broadcast received"
                                )
                            }

                        } catch (e: Exception) {

                            Console.error(e)
                        }
                    }
                }
            }
        }
    }

    private val progressRefreshBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            when (intent?.action) {

                "UserProgressRefreshManager.Progress.Refresh.Completed" -> {

                    // A missing reason extra is logged and passed on as "unknown".
                    val reason =
                        intent?.getStringExtra("UserProgressRefreshManager.Progress.Refresh.Reason") ?: "unknown"

                    if (DEBUG.get()) {

                        Console.log("Progress refresh broadcast received :: Reason = '$reason'")
                    }

                    reloadContent("progressRefreshBroadcastReceiver(reason='$reason')")
                }
            }
        }
    }

    /**
     * A main-looper handler, so hideRunnable always runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideDelay = 5000L
    private val hideRunnable = Runnable {

        hideScrollButton()
    }

    /**
     * registerForActivityResult must be called before the activity reaches STARTED, which is why
     * it is a property initializer.
     */
    private val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

            onFilterResult(result)
        }

    private val popupsEnabled = true
    /**
     * Read once, when the activity object is constructed.
     */
    private val production = BaseApplication.takeContext().isProduction()
    private val staging = BaseApplication.takeContext().isStaging()

    /**
     * Queues at most one MissionCompletedPopup and one MissionReminderPopup, then hands the queue
     * to processPopups.
     */
    private val missionsHandler: ResultHandler<MonthlyMissions> = object : ResultHandler<MonthlyMissions> {

        override fun onSuccess(item: MonthlyMissions?) {

            item?.apply {

                if (hasNewMission(item)) {

                    var found = false

                    pendingPopups.forEach { current ->

                        if (current is MissionCompletedPopup) {

                            found = true
                        }
                    }

                    if (!found) {

                        pendingPopups.add(
                            MissionCompletedPopup.newInstance(month?.toString(), imageUrl, title)
                        )
                    }
                }

                if (shouldShowMissionReminder()) {
                    // Null XP values count as 0. For example, a goal of 500 and progress 320 give
                    // notGainedXpCount 180. An unknown month falls back to 1.
                    val totalXp = goal?.toInt() ?: 0
                    val alreadyGained = progress?.toInt() ?: 0
                    val notGainedXpCount = totalXp - alreadyGained

                    var found = false

                    pendingPopups.forEach { current ->

                        if (current is MissionReminderPopup) {

                            found = true
                        }
                    }

                    if (!found) {

                        pendingPopups.add(
                            MissionReminderPopup.newInstance(
                                month?.toString(),
                                imageUrl,
                                title,
                                notGainedXpCount,
                                month?.toLong() ?: 1L
                            )
                        )
                    }
                }

                processPopups()
            }
        }

        override fun onError(error: Throwable) {

            // IOExceptions are dropped silently. Every other error is recorded.
            if (error !is IOException) {

                recordException(error)
            }
        }
    }

    private val homeListener = object : HomeListener {

        override fun onSectionClick(story: VariantStory) {

            openStory(story)
        }

        override fun onItemClick(quiz: QuizItem) {

            openQuiz(
                quiz,
                StoryQuizStarter(this@MainActivity, quiz, "onPlayListQuizItemClick ::")
            )
        }
    }

    private val userCallback = UserCallback()

    /**
     * Only queues the popup, skipping it if one of the same class is already pending. It does not
     * call processPopups itself.
     */
    private val leagueHandler = object : ResultHandler<CurrentLeague> {

        override fun onSuccess(item: CurrentLeague?) {

            item?.let {

                val popup = PopupFactory.create(it, YunoActivity.currentScreen())

                popup?.let {

                    pendingPopups.forEach { current ->

                        if (current.javaClass == it.javaClass) {

                            // Because forEach is inline, this return leaves onSuccess entirely, so
                            // the add below is skipped.
                            return
                        }
                    }

                    pendingPopups.add(it)
                }
            }
        }

        override fun onError(error: Throwable) {

            Console.error(error)
        }
    }

    private val popupsProcessing: AtomicBoolean = AtomicBoolean()

    private var positionHandler: ResultHandler<CurrentItemPosition?> =
        object : ResultHandler<CurrentItemPosition?> {

            // Scrolling runs on every position update. The scroll button state is refreshed only
            // while no scroll has happened yet for the current data.
            override fun onSuccess(item: CurrentItemPosition?) {

                Console.log("onCurrentPositionSet :: position: ${item?.position}, hasScrolledForCurrentData: ${hasScrolledForCurrentData().get()}")

                // Position updates may come from a background thread (a logout resets them).
                runOnUiThread {

                    scrollToCurrentItem()

                    if (false == hasScrolledForCurrentData().get()) {

                        updateScrollButtonState()
                    } else {

                        Console.log("onCurrentPositionSet :: Skipping updateScrollButtonState - already scrolled for current data")
                    }
                }
            }

            override fun onError(error: Throwable) {

                Console.error(error)
            }
        }

    /**
     * True only when playback is active and the story's id matches either the player's current
     * PlayableStory or the current item's storyId. A story with a null id is never playing.
     */
    private val playingCheck = object : Mapper<Boolean, VariantStory> {

        override fun map(param: VariantStory): Boolean {

            val id = param.story.id ?: return false

            // Falls back to the service's player when currentPlayer() is null. A failure to get it
            // is logged and treated as no player.
            var player = currentPlayer

            if (player == null) {

                val service = PlayerService.getServiceOrNull()

                player = if (service != null) {

                    try {

                        service.getOrCreatePlayer()

                    } catch (e: Exception) {

                        Console.error("playingCheck :: Failed to obtain player from service", e)
                        null
                    }

                } else {

                    null
                }
            }

            // A missing or idle player is not decisive. If the service reports playing, the id
            // checks below still run.
            if (player == null || !player.isPlaying()) {

                val service = PlayerService.getServiceOrNull()

                if (service == null || !service.getOrCreatePlayer().isPlaying()) {

                    return false
                }
            }

            // Null when there is no player; the check then rests only on the current item below.
            val playable = player?.current()

            if (playable is PlayableStory && playable.story.id == id) {

                return true
            }

            if (YunoActivity.currentItem?.storyId == id) {

                return true
            }

            return false
        }
    }
    val viewModel: UserProgressViewModel by viewModels()

    /**
     * No-op while the recycler or its layout manager is null. The cast fails for a non-linear
     * layout manager. The float offset is truncated to whole pixels.
     */
    private fun restoreScrollPosition() {

        val manager = recyclerView?.layoutManager as LinearLayoutManager?
        manager?.scrollToPositionWithOffset(savedScrollPosition.get(), savedScrollOffset.toInt())
    }

    /**
     * Inflates and measures one story item once, then returns the cached height.
     */
    private fun measureItemHeight(): Int {

        val cached = itemHeight

        if (cached >= 0) {

            return cached
        }

        // Returns 0 without caching when there is no recycler, so a later call measures again.
        val recycler = recyclerView ?: return 0

        val view = LayoutInflater.from(recycler.context)
            .inflate(com.valrenix.design.R.layout.item_home_story, recycler, false)

        // Width is 0 before the first layout pass. Measuring then falls back to the screen width.
        val width = recycler.width.takeIf { it > 0 }

        // Exact width with unspecified height yields the item's natural height for that width.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(
                width ?: recycler.resources.displayMetrics.widthPixels,
                View.MeasureSpec.EXACTLY
            ),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        itemHeight = view.measuredHeight

        return itemHeight.coerceAtLeast(0)
    }

    private fun stackTraceLine(element: StackTraceElement): CharSequence {

        return element.toString()
    }

    private fun indentedStackTraceLine(element: StackTraceElement): CharSequence {

        return "  at $element"
    }

    private var currentCategoryId: UUID? = null

    // Cached current item
    private var cachedCurrentItem: CurrentItem? = null

    private val conversionInProgress = AtomicBoolean(false)
    /**
     * Queued popups are taken from the front, one per showPendingFragment call, so they show
     * oldest first.
     */
    private val popupFragments = CopyOnWriteArrayList<DialogFragment>()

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
            val first = layoutManager?.findFirstVisibleItemPosition() ?: 0
            val last = layoutManager?.findLastVisibleItemPosition() ?: (first + 10).coerceAtMost(list.size - 1)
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
                homeAdapter?.determineCurrentItemAsync(shouldPostToUi = true)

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

            homeAdapter?.determineCurrentItemAsync(shouldPostToUi = true)
        }
    }

    /**
     * Walks variants, then playlists, then stories, and returns the first story whose id matches.
     * Any exception during the lookup yields null.
     */
    private fun findItemById(id: UUID): Story? {

        return try {

            val variants = ContentManager.FACTORY.get().getHomepageVariants(true)
            val allStories = variants.asSequence()
                .flatMap { it.toItemSequence() }
                .flatMap { it.toQuizSequence() }

            allStories.firstOrNull { it.storyId == id }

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

        val itemAtPosition = HomeVariantsAdapter.currentItems().getOrNull(position)
        val isVariantOrQuiz = itemAtPosition is VariantStory || itemAtPosition is QuizItem
        // The offset is the measured item height plus 8dp only for story and quiz rows. For every
        // other row it is 0. The smooth branch does not use it.
        val itemHeight = if (isVariantOrQuiz) measureItemHeight() + dpToPx(8) else 0

        if (smooth) {

            recyclerView?.smoothScrollToPosition(position)

        } else {

            lm.scrollToPositionWithOffset(position, itemHeight)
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
            item?.storyId?.toString() ?: ""
        )

        settings.putValue(
            "current_playlist_quiz_id",
            item?.playlistQuiz?.id?.toString() ?: ""
        )
    }

    private fun requestDataLoad() {

        runAsync {

            loadHomeContent(activity = this)
        }
    }

    // === UI References ===
    private var titleView: TextView? = null

    private var heartCountView: HeartTextView? = null

    private var durationView: TextView? = null
    private var balloonOverlay: RelativeLayout? = null

    private var cachedItems: List<HomeItem>? = null
    private var cachedDataHash: String? = null
    internal var popupFragment: PopupNoHearts? = null
    private val homeClickListener = homeListener
    private var positionCallback = positionHandler

    private fun setupAdapter() {

        Console.log("Setup adapter :: START")

        // Optimize RecyclerView for smooth scrolling
        recyclerView = findViewById(R.id.recycler_view)

        val linearLayoutManager = LinearLayoutManager(this@MainActivity)

        linearLayoutManager.setItemPrefetchEnabled(false)
        linearLayoutManager.setInitialPrefetchItemCount(0)

        // Reset scrolling state
        HomeVariantsAdapter.updateScrollingState(false)

        recyclerView?.layoutManager = linearLayoutManager

        // Increase view cache
        recyclerView?.setItemViewCacheSize(20)

        recyclerView?.setHasFixedSize(true)

        // Optimize RecyclerView internal scrolling
        recyclerView?.recycledViewPool?.let { pool ->
            pool.setMaxRecycledViews(0, 20)
            // Caps per view type 0 to 3; any other view type keeps the RecyclerView default cap of
            // 5.
            pool.setMaxRecycledViews(1, 5)
            pool.setMaxRecycledViews(2, 3)
            pool.setMaxRecycledViews(3, 3)
        }
        // With no item animator, the frequent range-changed updates during scrolling run no change
        // animations.
        recyclerView?.itemAnimator = null

        // The position listener is registered statically before the adapter is created.
        HomeVariantsAdapter.setCurrentPositionListener(positionCallback)

        homeAdapter = HomeVariantsAdapter(
            homeClickListener,
            playingCheck
        )

        HomeVariantsAdapter.setDetermineCurrentItemEnabled(true)

        recyclerView?.adapter = homeAdapter

        // Attach sticky header decorator after adapter is set for correct positioning
        homeAdapter?.let {
            StickyHeaderItemDecorator(it).attachToRecyclerView(recyclerView)
            Console.log("Sticky header decorator attached immediately for correct positioning")
        }

        // Scroll listener for image loading and scroll state handling
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(

                recyclerView: RecyclerView,

                dx: Int,
                dy: Int

            ) {

                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                var firstVisible = layoutManager?.findFirstVisibleItemPosition() ?: -1
                val lastVisible = layoutManager?.findLastVisibleItemPosition() ?: -1
                // Skips the pass when no position is reported (-1) or the range is inverted, so
                // nothing is rebound before layout has placed any rows.
                if (firstVisible != -1 && lastVisible >= firstVisible) {
                    while (firstVisible <= lastVisible) {
                        val holder = recyclerView.findViewHolderForAdapterPosition(firstVisible)
                        if (holder is HomeVariantsAdapter.StoryViewHolder) {
                            // Items come from the shared list on HomeVariantsAdapter, indexed by
                            // adapter position. getOrNull yields null instead of throwing when
                            // that list is shorter than the laid-out range.
                            val item = HomeVariantsAdapter.getItems().getOrNull(firstVisible)
                            if (item is VariantStory) {
                                // Only images are rebound here, so a full bind does not run for
                                // every visible row on each scroll event.
                                holder.bindImagesOnly(item, firstVisible)
                            }
                        }
                        firstVisible++
                    }
                }
                ImagePreloadManager.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(

                recyclerView: RecyclerView,

                newState: Int

            ) {

                when (newState) {

                    RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {

                        if (loggingEnabled.get()) {

                            Console.log(
                                "PERF: Scrolling - memoryMb=" +
                                        (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576
                            )
                        }

                        HomeVariantsAdapter.updateScrollingState(true)

                        // Hide top bar button while scrolling
                        actionButton?.visibility = View.GONE

                        // Prevent auto-scroll from overriding a manual scroll
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            userScrolled.set(true)
                            Console.log("CATEGORY_DEBUG :: User manually scrolled - preventing auto-scroll override")
                        }

                        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager

                        val firstVisible = layoutManager?.findFirstVisibleItemPosition() ?: -1
                        val lastVisible = layoutManager?.findLastVisibleItemPosition() ?: -1

                        if (firstVisible != -1 && lastVisible >= firstVisible) {

                            // Count is inclusive of both ends: first 3 and last 7 give 5 rows. The
                            // "load_images" payload reaches the adapter's payload bind, so it can
                            // refresh images without a full rebind.
                            homeAdapter?.notifyItemRangeChanged(

                                firstVisible,
                                lastVisible - firstVisible + 1,

                                "load_images"

                            )
                        }

                        // Delegate image preloading to ImagePreloadManager
                        ImagePreloadManager.onScrollStateChanged(

                            this@MainActivity,
                            recyclerView,
                            newState

                        ) {

                            // The lambda is evaluated by ImagePreloadManager, so it sees the item
                            // list current at that time.
                            HomeVariantsAdapter.getItems()
                        }
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {

                        Console.log(
                            "PERF: Scroll IDLE - memoryMb=" +
                                    (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576
                        )

                        // The scrolling flag is cleared before progressive loading starts and the
                        // data source hears that scrolling stopped.
                        HomeVariantsAdapter.updateScrollingState(false)
                        HomeVariantsAdapter.beginProgressiveLoad()
                        dataSource.onScrollStopped()

                        // Process any deferred notifyDataSetChanged after scrolling stops
                        if (notifyDeferred.getAndSet(false)) {
                            val startTime = System.nanoTime()
                            Console.log("PERF: Processing deferred adapter notification after scroll stop")
                            homeAdapter?.notifyDataSetChanged()
                            // Nanoseconds to milliseconds: 2_500_000 ns gives 2.50 ms.
                            val duration = (System.nanoTime() - startTime) / 1_000_000.0
                            Console.log("PERF: notifyDataSetChanged took ${String.format("%.2f", duration)}ms")
                        }

                        // Load all uncached images in visible viewport after scroll stop
                        recyclerView.postDelayed({

                            val firstVisible =

                                linearLayoutManager.findFirstVisibleItemPosition()

                            val lastVisible =

                                linearLayoutManager.findLastVisibleItemPosition()

                            if (firstVisible != -1 && lastVisible >= firstVisible) {

                                homeAdapter?.notifyItemRangeChanged(

                                    firstVisible,
                                    lastVisible - firstVisible + 1,

                                    "load_images"
                                )
                            }
                        }, 50)

                        // Delegate image preloading to ImagePreloadManager
                        ImagePreloadManager.onScrollStateChanged(

                            this@MainActivity,
                            recyclerView,
                            newState

                        ) {

                            HomeVariantsAdapter.getItems()
                        }

                        // Category refresh runs last, after scrolling state, deferred
                        // notifications and preloading have been handled.
                        refreshAfterCategoryChange(this@MainActivity, "onScrollStateChanged")
                    }
                }
            }
        })

        Console.log("Refresh adapter :: START")

        // Refresh the adapter
        notifyAdapterChanged()
    }

    /**
     * Checks if we can reuse existing display items instead of rebuilding.
     */
    private fun canReuseExistingItems(

        variants: List<HomeVariant>,
        existingItems: List<HomeItem>

    ): Boolean {

        // No existing items means we must build
        if (existingItems.isEmpty()) {

            return false
        }

        // Check if data has changed by comparing hash
        val currentHash = buildVariantsHash(variants)
        // Both fields are read once into locals, so the check and the log use the same values.
        val cachedHash = cachedDataHash
        val cachedItemsSnapshot = cachedItems

        // A null snapshot means nothing was cached yet, so an equal hash alone is not enough and
        // the structural check below runs.
        if (cachedItemsSnapshot != null && cachedHash == currentHash) {

            // Data signature matches what we processed before -> reuse display items directly.
            if (verboseLogging.get()) {

                Console.log("PERF: Reusing cached display items - hash=$currentHash, items=${cachedItemsSnapshot.size}")
            }

            return true
        }

        // Validate existing display items still match the source data.
        val variantCount = variants.size
        // Assumes one HeaderItem per variant; other item types are not counted.
        val existingVariantCount = existingItems.count { it is HeaderItem }

        // If variant counts don't match, can't reuse
        if (variantCount != existingVariantCount) {

            return false
        }

        // Quick check: verify headers match variants (by title as a simple validation)
        val existingHeaders =

            existingItems.filterIsInstance<HeaderItem>()
        // zip stops at the shorter list, but the counts are equal here, so every variant is paired
        // with the header at the same index. If there are no variants and no headers, all() over
        // the empty pairing returns true.
        val headersMatch =

            variants.zip(existingHeaders).all { (variant, header) ->

                variant.title == header.subtitle
            }

        if (verboseLogging.get()) {

            Console.log("PERF: canReuseExistingItems check - variantCount=$variantCount, existingVariantCount=$existingVariantCount, existingItems.size=${existingItems.size}, titlesMatch=$headersMatch, canReuse=$headersMatch, currentHash=$currentHash")

        }

        return headersMatch
    }

    private fun initImagePreloader(linearLayoutManager: LinearLayoutManager) {
        // Any exception is logged and swallowed. The screen keeps working without Glide
        // preloading.
        try {
            DevicePerformance.getTier(this)
            // Glide preloads images for up to 8 items ahead of the visible range.
            val preloadCount = 8

            // Create image provider that resolves VariantStory images from adapter items
            val modelProvider = StoryPreloadProvider(

                this
            ) { index ->

                getStoryItemAt(index)
            }

            val FIXED_SIZE = 160

            // Size provider
            val sizeProvider = ListPreloader.PreloadSizeProvider<String> { url, adapterPosition, itemPosition ->
                    getDefaultImageSize(url, adapterPosition, itemPosition)
                }

            // Create the RecyclerViewPreloader with maxPreload
            val recyclerViewPreloader = RecyclerViewPreloader(

                Glide.with(this),
                modelProvider,
                sizeProvider,
                preloadCount
            )

            // Attach to RecyclerView
            recyclerView?.addOnScrollListener(recyclerViewPreloader)

            Console.log("Image preloader: attached with size $FIXED_SIZE and maxPreload=$preloadCount")

        } catch (e: Exception) {

            Console.error("Failed to setup image preloader", e)
        }
    }

    private fun preloadHomeData() {
        val activity = this
        // saveScrollPosition runs on AsyncExecutor instead of on the calling thread.
        AsyncExecutor.execute {
            saveScrollPosition(activity)
        }
    }

    private val adapterCallback = LanguageChangeCallback(this)
    private val checkingActive = AtomicBoolean()

    private var bottomBar: LinearLayout? = null

    private var coverView: View? = null
    private var firstStory: Story? = null

    private var categoryChangedThisSession = false

    private fun checkAndHandlePlaylistCompletion() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Console.log("MainActivity :: checkAndHandlePlaylistCompletion :: START")

                // Load the playlist statuses on the main thread and wait for the result
                val latch = CountDownLatch(1)
                val result = Ref.ObjectRef<List<PlaylistStatus>?>()

                // The latch may count down after this block returns, so it is awaited afterwards on
                // the IO thread rather than blocking the main thread.
                withContext(Dispatchers.Main) {
                    loadPlaylistStatusesCoroutine(result, latch)
                }

                // Waits at most 10 seconds, and the result of the wait is ignored. If the result is
                // not set by then, statuses stays null and the check ends below as if none existed.
                latch.await(10, TimeUnit.SECONDS)

                val statuses: List<PlaylistStatus>? = result.element

                if (statuses == null) {
                    Console.log("MainActivity :: No playlist statuses available")
                    return@launch
                }

                // Find ALL unfinished playlists
                val unfinished = statuses!!.filter { it.finishedAt == null }
                Console.log("MainActivity :: Found ${unfinished.size} unfinished playlists")

                // Check each unfinished playlist for completion
                var foundCompleted = false
                for (status in unfinished) {
                    val pid = status.playlistId
                    val contentManager = ContentManager.FACTORY.supply() as ContentManager
                    val playlist = contentManager.obtainPlaylistDetails(pid, false)

                    if (playlist == null) {
                        Console.log("MainActivity :: Playlist details not found: $pid")
                        continue
                    }

                    val stories = playlist.stories?.size ?: 0
                    // A missing finishedCount counts as 0, so that playlist can only match an
                    // empty one, which the check below rejects.
                    val finished = status.finishedStories?.toInt() ?: 0

                    // The stories > 0 guard keeps an empty playlist from counting as complete,
                    // since 0 finished == 0 stories. For example, 5 of 5 counts as complete, while
                    // 4 of 5 and 0 of 0 do not.
                    if (stories > 0 && finished == stories) {
                        // Double-check: verify quiz is also completed
                        val p = contentManager.getPlaylistById(pid)
                        val quizId = p?.quiz?.id

                        // With no quiz id, completion rests on the story count alone.
                        if (quizId != null) {
                            val quizStatus = contentManager.getPlaylistQuizStatus(
                                quizId,
                                true
                            )
                            // A null quiz status counts as unfinished, so the playlist is skipped
                            // unless the quiz is positively finished.
                            if (quizStatus?.isFinished() != true) {
                                Console.log("MainActivity :: Playlist $pid: All stories done ($finished/$stories) BUT quiz incomplete - backend data mismatch, skipping")
                                continue // This playlist is not truly completed
                            }
                        }

                        Console.log("MainActivity :: Playlist COMPLETED: $pid ($stories stories)")
                        foundCompleted = true

                        // Force refresh ALL relevant data
                        contentManager.getStoryStatuses(
                            "",
                            StoryStatusesRefreshCallback()
                        )
                        contentManager.getProgress(
                            "PlaylistCompleted",
                            ProgressRefreshCallback(),
                            true
                        )

                        // Check if this is the CURRENT playlist
                        val currentPlaylist = contentManager.obtainCurrentPlaylist(true)
                        val currentId = currentPlaylist?.playlist?.id

                        if (currentId == pid) {
                            Console.log("MainActivity :: Completed playlist is CURRENT - refreshing")

                            // Refresh on the main thread
                            withContext(Dispatchers.Main) {
                                playlistCompletedCoroutine(
                                    this@MainActivity
                                )
                            }
                        } else {
                            Console.log("MainActivity :: Completed playlist is NOT current, just refreshing data")

                            // Refresh data on the main thread
                            withContext(Dispatchers.Main) {
                                playlistCompletedBackgroundCoroutine(
                                    this@MainActivity
                                )
                            }
                        }
                        // Only the first completed playlist is handled per run. Any others wait
                        // for a later call.
                        break
                    }
                }

                if (foundCompleted.not()) {
                    Console.log("MainActivity :: No newly completed playlists found")
                }

                Console.log("MainActivity :: checkAndHandlePlaylistCompletion :: END")

            } catch (err: Exception) {
                Console.error("Error in checkAndHandlePlaylistCompletion", err)
                recordException(err)
            }
        }
    }

    private fun clearCheckingActive() {
        checkingActive.set(false)
    }

    private fun checkAndShowFirstStory(from: String) {

        val prefix = "First story :: Check and show :: From '$from' ::"
        Console.log("$prefix START")

        val firstStory = (HomeVariantsAdapter.getItems()
            .firstOrNull { it is VariantStory } as VariantStory?)?.story

        if (firstStory == null) {

            Console.warning("$prefix END :: No first story found in adapter data")

            return
        }

        // Kept in the field for later use; it is replaced only when the adapter holds a story.
        this.firstStory = firstStory

        Console.log("$prefix First story found: ${firstStory.storyId}")

        if (shouldShowFirstStory(true)) {

            Console.debug("$prefix To show popup :: Story id = '${firstStory.storyId}'")

            showFirstStoryPopup(firstStory)

            Console.log("$prefix END :: Popup shown")

        } else {

            Console.log("$prefix END :: Do not show popup")

        }
    }

    private fun hideScrollButton() {

        AlphaAnimation(1f, 0f).apply {

            duration = 100

            coverView?.startAnimation(this)
        }

        coverView?.visibility = View.GONE
    }

    private fun isCurrentStoryInAdapter(): Boolean {

        val currentItem = YunoActivity.getCurrentItem() ?: return false

        val storyId = currentItem.storyId ?: return false

        val variants = HomeVariantsAdapter.getItems()

        if (variants.isEmpty()) {
            return false
        }

        return variants.any { item ->
            item is VariantStory && item.story.storyId == storyId
        }
    }

    private fun updateScrollButtonState() {

        // When verbose logging is on, also logs the top five stack frames to show who triggered
        // the update.
        if (verboseLogging.get()) {

            Console.log("Update scroll button state :: START")

            Console.log(
                "Update scroll button state :: Stack trace: ${
                    Thread.currentThread().stackTrace.take(5)
                        .joinToString("\n") { line ->
                            formatStackElement(line)
                        }
                }"
            )
        }

        val activity = this@MainActivity

        // The view update is posted to the UI thread, so this method may be called from any
        // thread.
        activity.onUiThread {

            updateScrollButtonState(activity, "Update scroll button state ::")
        }
    }

    /**
     * Every failure path, including a null id, still runs the runnable.
     */
    private fun checkAndShowPlaylistFinishedPopup(playlistId: UUID?, runnable: Runnable) {

        if (playlistId == null) {
            Console.error("Check and show popup playlist finished popup :: Story id is null")
            runnable.run()
            return
        }

        Console.log("Check and show popup playlist finished popup :: START")

        try {
            Console.log("Check and show popup playlist finished popup :: Obtaining the playlist")

            val activity = this@MainActivity

            exec(
                { err ->
                    logPopupError(
                        "Check and show popup playlist finished popup ::",
                        runnable,
                        err
                    )
                }
            ) {
                showPlaylistFinishedPopup(
                    playlistId,
                    "Check and show popup playlist finished popup ::",
                    runnable,
                    activity
                )
            }

        } catch (err: Exception) {
            Console.error("Check and show popup playlist finished popup :: ERROR: ${err.message}")
            recordException(err)
            runnable.run()
            this.dispatchPendingFragments()
        }
    }

    private fun setupTabLayout() {

        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)

        // Throws if the layout has no tab_layout view.
        TabNavigator.setupTabNavigation(0, tabLayout!!, this@MainActivity)
    }

    private var balloonContainer: CardView? = null

    private var titleView2: TextView? = null
    private val callback: ResultHandler<com.dalrovia.commons.media.player.base.PlayerBase>? = null

    private fun checkPopupCondition(new: CurrentLeague): Boolean {

        return hasLeagueChanged(new)
    }

    private fun scheduleUiUpdate() {

        runOnUiThread {
            dismissPopup(this)
        }
    }

    private fun shouldShowJokerEarnedPopup(old: Progress?, new: Progress?): Boolean {

        val t = "Should show joker earned popup ::"
        Console.log("$t START")

        // LocalDate.now() uses the system default time zone, so "today" changes at local midnight.
        val today = DateTimeFormatter
            .ofPattern("yyyy-MM-dd")
            .format(LocalDate.now())

        val settingsFactory = SettingsManager.FACTORY
        val shownDateEarned = settingsFactory.supply().getString("JOKER_SHOWN_DATE_KEY.EARNED", "")
        Console.info("$t Last popup shown: $shownDateEarned")

        // Shows at most once per calendar day. The date is stored only when the popup is actually
        // shown.
        if (today == shownDateEarned) {

            Console.log("$t END: NO SHOW")
            return false
        }

        // A missing old progress or a null jokersCount never shows. New progress with null jokers
        // never shows either.
        if (old != null) {

            val oldJokers = old.jokers
            val newJokers = new?.jokers

            Console.info("$t Old jokers = $oldJokers, New jokers = $newJokers")

            // Guard: "Uninitialized" field (old value undefined)
            if (oldJokers == null) {

                Console.log("$t END: NO SHOW (uninitialized previous value)")
                return false
            }

            // REAL INCREASE ONLY
            if (newJokers != null && newJokers > oldJokers) {

                settingsFactory.supply().putString("JOKER_SHOWN_DATE_KEY.EARNED", today)

                Console.log("$t END: SHOW (real increase: $oldJokers → $newJokers)")
                return true
            }
        }

        Console.log("$t END: NO SHOW")
        return false
    }

    private fun initTopBar2(tag: String, progress: Progress, hearts: Long) {

        val message =
            "KP_DEBUG_UI :: initTopBar($tag): KP=${progress.knowledgePoints}, hearts=$hearts, streak=${progress.daysInStreak}"

        Console.log(message)

        Console.log("Init top bar :: LIFE :: HEARTS :: Hearts = $hearts, From = $tag")

        // bindHearts runs later via post, not inline, so the top bar values are applied after this
        // method returns.
        AsyncExecutor.post {

            bindHearts(this, hearts)
        }
    }

    private fun shouldShowJokerUsedPopup(progress: Progress?): Boolean {

        Console.log("Joker used popup :: START")

        val today = DateTimeFormatter
            .ofPattern("yyyy-MM-dd")
            .format(LocalDate.now())

        val shownDateUsed = SettingsManager.FACTORY.supply().getString("JOKER_SHOWN_DATE_KEY.USED", "")

        Console.info("Joker used popup :: Last popup shown: '$shownDateUsed'")

        if (today == shownDateUsed) {

            Console.log("Joker used popup :: END: NO SHOW")
            return false
        }

        val hasProgress = progress?.dailyStreaks?.any {

            it.date == today && it.hasStreak == true
        } == true

        Console.info("Joker used popup :: Has progress today: $hasProgress")

        // When today's streak already exists, the method returns without storing the date, so it
        // is checked again later the same day.
        if (hasProgress) {

            Console.log("Joker used popup :: END: NO SHOW")
            return false
        }

        val yesterday = LocalDate.now().minusDays(1)
        val formattedDate = DateTimeFormatter.ofPattern("yyyy-MM-dd").format(yesterday)
        // Looks at the streak entry for the previous calendar day only.
        val hasJokerUsed = progress?.dailyStreaks?.any {

            it.date == formattedDate && it.jokerUsed == true
        } == true

        Console.info("Joker used popup :: Joker used: $hasJokerUsed")

        // The date is stored whether or not a joker was used, so past this point the check runs at
        // most once per day.
        SettingsManager.FACTORY.supply().putString("JOKER_SHOWN_DATE_KEY.USED", today)

        Console.log("Joker used popup :: END: SHOW: $hasJokerUsed")
        return hasJokerUsed
    }

    private fun shouldShowLeaderboardUnlocked(): Boolean {

        Console.log("Should show leaderboard unlocked :: START")

        val user = YunoActivity.user
        // A null user counts as having no leaderboards.
        val hasLeaderboards = user?.let {

            hasLeaderboards(it)
        }?.also {

            Console.log("Should show leaderboard unlocked :: Show: $it")

        } ?: false

        val settingsFactory = SettingsManager.FACTORY
        // Read before the write below, so the result is true only on the first call after
        // leaderboards become available. Every later call returns false.
        val isShowed = settingsFactory.supply().getBoolean("Popup.Lead.Unlocked", false)

        Console.log("Should show leaderboard unlocked :: Is showed: $isShowed")

        if (hasLeaderboards) {

            val result = settingsFactory.supply().putBoolean("Popup.Lead.Unlocked", true)

            Console.log("Should show leaderboard unlocked :: Is showed (set to): $result")
        }

        val show = hasLeaderboards && !isShowed

        Console.log("Should show leaderboard unlocked :: END: $show")

        return show
    }

    /**
     * The server id is stored whenever the status matches, so a second call with the same id
     * returns false. A new mission is reported once.
     */
    private fun hasNewMission(mission: MonthlyMissions): Boolean {

        var result = false

        if (mission.status == mission.requiredStatus) {

            val serverLast = mission.missionId
            val storedLast = SettingsManager.obtain().getValue(
                "LAST_MISSION_ID_KEY",
                ""
            )

            SettingsManager.obtain().putValue("LAST_MISSION_ID_KEY", serverLast)

            result = serverLast != storedLast
        }

        return result
    }

    /**
     * No cached item and a null new item means nothing to redraw (false). Any other null on either
     * side counts as a change. Otherwise only the story id or the playlist quiz id decides.
     */
    private fun hasStateChanged(
        newVariant: CurrentItem?
    ): Boolean {

        var result = true

        cachedCurrentItem?.let { old ->

            newVariant?.let { new ->

                val oldItemChange = old.storyId != new.storyId
                val oldQuizChange = old.playlistQuiz?.id != new.playlistQuiz?.id

                result = oldItemChange || oldQuizChange

            } ?: run {

                // Content disappeared
                result = true
            }

        } ?: run {

            if (newVariant == null) {

                // Still nothing cached so do not redraw
                result = false
            }
        }

        return result
    }

    /**
     * Sets bit value 2 and keeps the other bits, e.g. 5 becomes 7, and 2 stays 2.
     */
    private fun withFlagSet(flags: Int): Int = flags or 2
    private var popupDialog: AlertDialog? = null
    private val dataSource = ScrollAwareDataManager()
    private var cacheReuseBlocked: Boolean = false

    private val categoryGeneration = AtomicInteger(0)

    internal fun buildDisplayItems(variants: List<HomeVariant>): List<HomeItem> {
        return convertToDisplayItemsInternal(variants, true)
    }

    /**
     * True only when the feature is both supported and unlocked for the user.
     */
    private fun hasLeaderboards(
        user: User
    ): Boolean {

        var result = false

        val showLeaderboard =
            user.supportedFeatures?.find { it.supportedFeatureName == "leaderboards" }
        val leaderboard =
            user.unlockedFeatures?.find { it.unlockedFeatureName == "leaderboards" }

        showLeaderboard?.let {

            result = leaderboard != null
        }

        return result
    }

    private fun loadInBackground(category: String) {

        // showContent is posted to the UI thread.
        onUiThread {

            showContent(this, category)
        }
    }

    private fun convertToDisplayItemsAsync(
        variants: List<HomeVariant>,
        callback: (List<HomeItem>) -> Unit
    ) {

        Console.log(
            message = "DEBUG_TEST :: MainActivity.convertToDisplayItemsAsync() - called with ${variants.size} variants"
        )
        val runtime = Runtime.getRuntime()
        val start = System.nanoTime()
        // Used heap in whole MiB, e.g. 52,428,800 bytes in use gives 50.
        val usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L)

        // The category and generation are captured before the background hop, so the conversion
        // result can be checked against the category that was current when it was requested.
        val snapshotCategoryId = currentCategoryId
        val snapshotGeneration = categoryGeneration.get()
        Console.log(message = "CATEGORY_DEBUG :: convertToDisplayItemsAsync :: CAPTURED" +
            " currentCategoryId=${snapshotCategoryId}, generation=$snapshotGeneration" +
            " for ${variants.size} variants")

        if (variants.size == 45 && snapshotCategoryId != null) {

            Console.log(
                message = "CATEGORY_DEBUG :: convertToDisplayItemsAsync ::" +
                    " UNEXPECTED 45 variants with category=$snapshotCategoryId"
            )

            val stackTrace = Thread.currentThread().stackTrace

            Console.log(
                message = "CATEGORY_DEBUG :: convertToDisplayItemsAsync ::" +
                    " Stack trace: ${stackTrace.take(10).joinToString("\n") { element -> formatStackTraceElement2(element) }}"
            )
        }

        Console.log(message = "PERF_VERBOSE :: convertToDisplayItemsAsync START - variants=${variants.size}")
        val variantsDataHash = buildVariantsHash(variants)
        cachedCategoryKey.set(variantsDataHash)

        // Only one conversion runs at a time. A request that arrives meanwhile is tried again on
        // the next animation frame, and its hash has already been stored in cachedCategoryKey
        // above, so the latest request stays recorded.
        if (!conversionInProgress.compareAndSet(false, true)) {
            if (verboseLogging.get()) {
                Console.log(
                    message = "PERF: Coalescing request - in progress; latestRequestedDataHash=$variantsDataHash")
            }

            Console.log(
                message = "CATEGORY_DEBUG :: convertToDisplayItemsAsync ::" +
                    " COALESCED - conversion already in progress, retrying on next frame"
            )

            recyclerView?.postOnAnimation { convertToDisplayItemsAsync(variants, callback) }
            return
        }
        Console.log(message = "PERF_VERBOSE :: convertToDisplayItemsAsync - processing started")
        try {

            // When cacheReuseBlocked is set, both shortcuts below are bypassed and a full
            // conversion always runs.
            if (!cacheReuseBlocked) {
                if (cachedItems != null && cachedDataHash == variantsDataHash) {
                    if (verboseLogging.get()) {
                        Console.log(
                            message = "PERF: Skipping conversion entirely - using cached items (${cachedItems!!.size})")
                    }
                    conversionInProgress.set(false)
                    onUiThread {
                        invokeWithAdapterItems(callback, this@MainActivity)
                    }
                    return
                }

                val adapterItems = HomeVariantsAdapter.getItems()

                // Shared adapter items are reused only when there are some and they still match
                // these variants. An empty shared list always falls through to conversion.
                if (adapterItems.isNotEmpty() && variantsMatchItems(variants, adapterItems)) {
                    if (verboseLogging.get()) {
                        Console.log(
                            message = "PERF: Skipping conversion entirely - reusing existing ${adapterItems.size} items")
                    }
                    conversionInProgress.set(false)
                    onUiThread {
                        invokeWithList(callback, adapterItems)
                    }
                    return
                }

            } else {

                Console.log(
                    message = "CATEGORY_DEBUG :: convertToDisplayItemsAsync ::" +
                        " Skipping cache reuse - skipCacheReuse=true")
            }

            exec {
                convertVariantsInBackground(variants, this@MainActivity, runtime, start, usedMemory, variantsDataHash, snapshotCategoryId, snapshotGeneration, callback)
            }
        } catch (e: Exception) {

            // Clears the flag before rethrowing, so a failed start does not leave later requests
            // coalesced behind it.
            conversionInProgress.set(false)
            throw e
        }
    }

    /**
     * A null league id returns false and leaves storage untouched. The first id ever seen is
     * stored and reported as unchanged.
     */
    @Throws(InstantiationException::class)
    private fun hasLeagueChanged(
        league: CurrentLeague
    ): Boolean {

        var result = false

        league.id?.let {

            val storedId = SettingsManager.obtain().getValue("LAST_LEAGUE_ID_KEY", "")

            // Very first time
            if (storedId.isEmpty()) {

                result = false

                SettingsManager.obtain().putValue("LAST_LEAGUE_ID_KEY", it)

            } else {

                result = storedId != league.id

                if (result) {

                    SettingsManager.obtain().putValue("LAST_LEAGUE_ID_KEY", it)
                }
            }
        }

        return result
    }

    private fun shouldNotProceed() = !isMissionReminderShownToday()

    /**
     * Lists of different size always differ. Items are compared pairwise by type-specific fields,
     * and a type mismatch at any index counts as a difference. Two empty lists are equal.
     */
    private fun areItemsDifferent(
        oldList: List<HomeItem>,
        newList: List<HomeItem>
    ): Boolean {

        var result = false

        if (oldList.size == newList.size) {

            for (index in oldList.indices) {

                val oldItem = oldList.getOrNull(index)
                val newItem = newList.getOrNull(index)

                if (oldItem == null || newItem == null) {

                    result = true
                    break
                }

                if (oldItem is HeaderItem && newItem is HeaderItem) {

                    if (oldItem.subtitle != newItem.subtitle || oldItem.title != newItem.title) {

                        result = true
                        break

                    }

                } else if (oldItem is SectionItem && newItem is SectionItem) {

                    if (oldItem.subtitle != newItem.subtitle || oldItem.title != newItem.title) {

                        result = true
                        break
                    }

                } else if (oldItem is VariantStory && newItem is VariantStory) {

                    if (oldItem.story.id != newItem.story.id ||
                        oldItem.story.title != newItem.story.title ||
                        oldItem.story.image != newItem.story.image
                    ) {

                        result = true
                        break
                    }

                } else if (oldItem is QuizItem && newItem is QuizItem) {

                    if (oldItem.quiz.id != newItem.quiz.id ||
                        oldItem.quiz.numberOfQuestions != newItem.quiz.numberOfQuestions
                    ) {

                        result = true
                        break
                    }

                } else {

                    result = true
                    break
                }
            }

        } else {

            result = true
        }

        return result
    }

    /**
     * One-shot flag: reading it as true also clears it, so only the first caller sees true.
     */
    private fun consumeUnlimitedHeartsFlag(): Boolean {

        val flag = SettingsManager.obtain().getValue("Show.Unlimited.Hearts", false)
        if (flag) {

            SettingsManager.obtain().putValue("Show.Unlimited.Hearts", false)
        }

        return flag
    }

    private fun toDisplayModels(list: List<DailyStreak>): List<StreakCalendarView.StreakDaily> {

        return list.map { streak ->

            StreakCalendarView.StreakDaily(
                streak.date,
                getString(Weekday.parseDay(streak.dayOfWeek ?: "").getResourceKey()),
                streak.hasStreak,
                streak.jokerUsed
            )
        }
    }

    /**
     * The stored flag is cleared only when showPopup is true, and it is cleared even if the user
     * turns out to be null. A Stripe user on a Stripe-enabled build gets true regardless of the
     * flag.
     */
    private fun shouldShowFirstStory(showPopup: Boolean): Boolean {

        Console.log(message = "First story :: Should show :: START")

        val show = SettingsManager.obtain().getValue(
            "SHOULD_SHOW_FIRST_STORY",
            false
        )
        Console.log(message = "First story :: Should show :: Obtained: $show")

        if (show && showPopup) {

            SettingsManager.obtain().putValue("SHOULD_SHOW_FIRST_STORY", false)

            Console.log(message = "First story :: Should show :: Set to off")
        }

        val user = YunoActivity.getUser()

        if (user == null) {

            Console.warning(
                message = "First story :: Should show :: END :: User is null, cannot determine if should show popup"
            )

            return false
        }

        val paymentPlatform = user.getPaymentPlatform()?.platform

        val platformAvailable =
            paymentPlatform == PaymentPlatform.STRIPE.platform &&
                    BaseApplication.getContext().isStripeEnabled()

        val doShow = (show && YunoActivity.getUser()?.isNewlyRegistered() == true) || platformAvailable

        Console.log(
            message = "First story :: Should show ::" +
                    " END :: Show = $show, Payment platform = '$paymentPlatform', Do show = $doShow"
        )

        return doShow
    }

    private fun startProgressCompletion(
        callback: String, data: Progress, previousData: Progress?
    ) {

        val function = "On progress :: From='$callback'"
        Console.log(message = "$function START")

        showStreakPopup(function, this, callback, previousData, data)
    }


    private var pendingScrollPosition: Int? = null

    // Listener passed to the background reload of the current user
    private val reloadListener: ResultHandler<User?> = object : ResultHandler<User?> {

        override fun onSuccess(result: User?) = YunoActivity.updateUser(result ?: YunoActivity.user)

        override fun onError(error: Throwable) = Console.error("MainActivity :: Reload user :: FAILED", error)
    }

    private fun showContent(activity: MainActivity, s: String) {
        // A missing adapter counts as ready, so the loading state is cleared and content shown
        // even when no adapter has been attached yet.
        val adapterReady = activity.homeAdapter?.hasDisplayableItems() ?: true
        activity.showLoading(!adapterReady, "showContent <- from: $s")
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
            try { activity.findViewById<View>(Resources8Ids.Id.ac)?.visibility = View.GONE } catch (_: Throwable) {}
        } else {
            // No data yet: hide the list
            activity.recyclerView?.visibility = View.GONE
            try { activity.findViewById<View>(Resources8Ids.Id.ac)?.visibility = View.GONE } catch (_: Throwable) {}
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
            val jokerCount = newProgress?.jokers
            if (jokerCount != null) {
                val count = jokerCount.toLong()

                // Check if we already have a JokerDialog for this count
                val existingIndex = activity.popupFragments.indexOfFirst { 
                    it is PopupJokerDialog && it.jokerCount.toLong() == count 
                }
                
                if (existingIndex == -1) {
                    // Create new instance only if it doesn't exist
                    val jokerPopup = PopupJokerDialog.newInstance(count.toInt())
                    activity.popupFragments.add(jokerPopup)
                }
            }
        }

        // Completion runs whether or not a popup was queued.
        onProgressComplete(tag, activity, source, newProgress)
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
            val currentStreak = newProgress.daysInStreak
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
                    applyAdapterData(this, adapterData)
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
            val oldStreak = oldProgress.daysInStreak ?: 0L
            val newStreak = newProgress?.daysInStreak ?: 0L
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
        activityTag: UUID?,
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
            applyCachedCategoryData(initialCategoryId, activity, cachedData)
        }
        // Reload the current user
        UserManager.supply().getMe2("onReloadCompleted", activity.reloadListener, false)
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
        if (activity.stateSaved.get()) {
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

    private var categoryChangeInProgress = false
    private var categoryChangePending = false

    private var categoryChangeMode = false
    private var pendingPermissionRequest: VariantStory? = null

    private var forceFresh = false

    private fun showKpBalloon(c: View) {

        requestDataLoad()

        alignArrowToView(c)

        val b = LevelProgressView(this)

        Console.log("KP_DEBUG_TRACE :: showKpBalloon.getProgress called")

        getProgress("showKpBalloon", object : ResultHandler<Progress> {

            override fun onError(error: Throwable) {

                q0(error)
                updateKpBalloon(b_ = b, view = c, s_ = null, activity = this@MainActivity)
            }

            override fun onSuccess(data: Progress?) {

                updateKpBalloon(b_ = b, view = c, s_ = data, activity = this@MainActivity)
            }
        })
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun notifyAdapterChanged() {

        // While the adapter is scrolling, the refresh is not dropped: notifyDeferred is set so
        // that a later pass can apply it. A completed refresh clears the flag.
        if (verboseLogging.get()) {

            Console.log("Notify adapter: START")
        }

        c0 {

            if (verboseLogging.get()) {

                Console.log("Notify adapter: adapter=${homeAdapter?.hashCode()}")
            }

            if (HomeVariantsAdapter.isScrolling()) {

                if (verboseLogging.get()) {

                    Console.log("Notify adapter: User is scrolling - deferring notification")
                }

                notifyDeferred.set(true)

            } else {

                homeAdapter?.notifyDataSetChanged()
                notifyDeferred.set(false)

                if (verboseLogging.get()) {

                    Console.log("Notify adapter: DONE")
                }
            }
        }
    }

    private fun playStory(c: VariantStory, b: Boolean = false) {

        c.story.let { story ->

            val topic = "Play story :: ${story.storyId} ::"

            Console.log("$topic START")

            // Playback starts only when FOREGROUND_SERVICE is granted. Otherwise the story is
            // parked in pendingPermissionRequest and a permission request is made.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.FOREGROUND_SERVICE
                ) == PackageManager.PERMISSION_GRANTED
            ) {

                Console.log("$topic Cover Image = ${story.image}, Gallery image = ${story.galleryImage}")

                val storyId = story.storyId

                storyId?.let { id ->

                    val newCurrentItem = CurrentItem(storyId = id)

                    // Local state is set first: current item, cache, scroll target, adapter
                    // refresh. The backend playlist update comes after it.
                    YunoActivity.setCurrentItem(newCurrentItem)
                    cacheCurrentItem(newCurrentItem)

                    val caOnView = indexOfCurrentCategory(HomeVariantsAdapter.getItems())

                    pendingScrollPosition = caOnView

                    notifyAdapterChanged()
                    ensureCurrentItemVisible("playStory:localUpdate")

                    w {

                        updatePlayStoryBackend(storyId = id, topic = topic)
                    }
                }

                // A null isTrailer counts as not a trailer and records started_first_story_at.
                if (story.isTrailer == true) {

                    saveTimestamp("started_trailer_at")

                } else {

                    saveTimestamp("started_first_story_at")
                }

                val callback = object : ResultHandler<com.dalrovia.commons.media.player.base.PlayerBase> {

                    override fun onError(error: Throwable) {

                        q0(error)
                    }

                    override fun onSuccess(data: com.dalrovia.commons.media.player.base.PlayerBase) {

                        setCurrentPlayer(data)

                        // When isPlaying() returns true, the player is stopped before the new story is
                        // started on it.
                        var started = data.isPlaying()

                        if (started) {

                            data.stop()
                        }

                        com.dalrovia.commons.execution.TaskExecutor.MAIN.execute(Runnable {

                            // A true b plays the story from position 0 through playStoryAt;
                            // otherwise playStory picks the start.
                            val s2 = if (b) {

                                data.playStoryAt(c.story, 0)

                            } else {

                                data.playStory(c.story)
                            }

                            started = s2

                            if (s2) {

                                Console.log("$topic OK")

                            } else {

                                Console.error("$topic FAILED")
                            }
                        })
                    }
                }

                // The view is revealed before startInit. If startInit throws, the exception is
                // passed to q0 and no playback begins.
                primaryPlayerView?.revealView()

                try {

                    primaryPlayerView?.startInit(callback)

                } catch (e: Exception) {

                    q0(e)
                }

            } else {

                Console.warning("$topic No foreground service permission available")

                // The story is stored even when storyIdValue is null, but a permission request is
                // only made when an id exists. The id's hashCode serves as the request code.
                pendingPermissionRequest = c

                story.storyId?.let { id ->

                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.FOREGROUND_SERVICE),
                        id.hashCode()
                    )
                }
            }
        }
    }

    private fun showLeaderboardsPopup() {

        Console.info("showLeaderboardsPopup :: Logic delegated to LeaguePopupManager")
    }

    private fun processDebouncedData(
        categoryAtStart: UUID?,
        activity: MainActivity,
        freshAdapterData: List<HomeItem>
    ) {

        Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: Processing complete dataset: ${freshAdapterData.size} items")

        // Results fetched for a category the user has since left are dropped. The in-progress and
        // pending flags are cleared, but categoryChangeMode and categoryChanged stay as they are.
        if (categoryAtStart != activity.currentCategoryId) {

            Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: DISCARDED after conversion - category changed from $categoryAtStart to ${activity.currentCategoryId}")

            activity.categoryChangeInProgress = false
            activity.categoryChangePending = false
            return
        }

        val currentItems = HomeVariantsAdapter.getItems()
        val hasChanges = activity.areItemsDifferent(currentItems, freshAdapterData)

        if (hasChanges) {

            Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: Changes detected, updating data")

            c0 {

                applyDataToAdapter(categoryAtStart, activity, freshAdapterData)
            }

        } else {

            Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: No changes detected, skipping update")
        }

        // This is scheduled whether or not the data changed, so the category-change flags are
        // always cleared after a kept result.
        c0 {

            finishCategoryChange(activity)
        }
    }

    private fun applyDataToAdapter(
        categoryAtStart: UUID?,
        activity: MainActivity,
        freshAdapterData: List<HomeItem>
    ) {

        // The category is checked again at the point the data is applied, because
        // currentCategoryId can change between the first check and this one.
        if (categoryAtStart != activity.currentCategoryId) {

            Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: DISCARDED on UI thread - category changed from $categoryAtStart to ${activity.currentCategoryId}")

            activity.categoryChangeInProgress = false
            activity.categoryChangePending = false
            return
        }

        // Layout stays suppressed and current-item detection stays off for the whole replaceData
        // call. Both are switched back on right after it.
        activity.recyclerView?.suppressLayout(true)

        System.gc()

        Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: Setting determineCurrentItemEnabled=false before setData")

        HomeVariantsAdapter.setDetermineCurrentItemEnabled(false)

        activity.homeAdapter?.let {

            it.setData(freshAdapterData)
        }

        Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: Setting determineCurrentItemEnabled=true after setData")

        HomeVariantsAdapter.setDetermineCurrentItemEnabled(true)

        activity.recyclerView?.suppressLayout(false)

        val layoutManager =
            activity.recyclerView?.layoutManager as? LinearLayoutManager
        val firstVisible = layoutManager?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
        val lastVisible = layoutManager?.findLastVisibleItemPosition() ?: RecyclerView.NO_POSITION

        // Only on-screen rows are rebound, with the "update_complete_dataset" payload. With
        // positions 3 and 7 the count is 7 - 3 + 1 = 5. No rebind happens when there is no
        // LinearLayoutManager or no visible position.
        if (firstVisible != RecyclerView.NO_POSITION && lastVisible >= firstVisible) {

            activity.homeAdapter?.notifyItemRangeChanged(
                firstVisible,
                lastVisible - firstVisible + 1,
                "update_complete_dataset"
            )

            Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: Updated visible items $firstVisible-$lastVisible")
        }
    }

    private fun finishCategoryChange(activity: MainActivity) {

        activity.categoryChangeInProgress = false
        activity.categoryChangePending = false
        activity.categoryChangeMode = false
        activity.categoryChanged.set(false)

        Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: Category change mode cleared")

        val timeSinceCategoryChange = System.currentTimeMillis() - categoryChangeTime

        val hasExistingData = (activity.homeAdapter?.itemCount ?: 0) > 0
        // Auto-scroll happens only when the user has not scrolled and the adapter is empty.
        // Elapsed time plays no part; the last branch is reached when items already exist.
        val allowAutoScroll = !userScrolled.get() && (!hasExistingData)

        Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: timeSinceCategoryChange=${timeSinceCategoryChange}ms, hasExistingData=$hasExistingData, allowAutoScroll=$allowAutoScroll")

        if (allowAutoScroll) {

            // Both scroll flags are cleared before ensureCurrentItemVisible is posted, so that
            // call is not blocked by them.
            scrollGuard.set(false)
            autoScrollAllowed.set(false)

            Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: Scroll flags reset to allow current item positioning")

            // With a category filter, the list scrolls only if the current story is in that
            // category. With no category (all items) it always scrolls.
            if (activity.currentCategoryId != null) {

                val isCurrentStoryInAdapter = activity.isCurrentStoryInAdapter()

                if (isCurrentStoryInAdapter) {

                    Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: category with current item - scrolling to current item after flag reset")

                    // View.post defers the scroll until after work already queued on the view's
                    // thread. With a null recyclerView no scroll happens.
                    activity.recyclerView?.post {

                        activity.ensureCurrentItemVisible("debouncedDataRunnable:category with current item", false)
                    }

                } else {

                    Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: Category ${activity.currentCategoryId} does not contain current item - not scrolling after flag reset")
                }

            } else {

                Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: All categories - scrolling to current item after flag reset")

                activity.recyclerView?.post {

                    activity.ensureCurrentItemVisible("debouncedDataRunnable:All categories", false)
                }
            }

        } else if (userScrolled.get()) {

            Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: User has manually scrolled - skipping auto-scroll to preserve user position")

        } else {

            Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: Too much time elapsed (${timeSinceCategoryChange}ms) - skipping auto-scroll to preserve user position")
        }
    }

    private fun dpToPx(dp: Int): Int {

        // The result is truncated, not rounded. For example, 10dp at density 2.75 gives 27.5,
        // which becomes 27.
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun bindKpBalloon(
        b_: LevelProgressView,
        kp: Long,
        total: Long,
        toNext: Long,
        earnedToday: Long,
        start: Int,
        levelTotal: Int,
        activity: MainActivity,
        view: View
    ) {

        b_.showProgress(
            kp.toString(),
            total.toString(),
            toNext.toString(),
            earnedToday.toString(),
            start,
            levelTotal
        )

        activity.balloonContainer?.removeAllViews()
        activity.balloonContainer?.addView(b_)

        view.isSelected = true
        activity.balloonOverlay?.visibility = View.VISIBLE
    }

    private fun updateKpBalloon(
        b_: LevelProgressView,
        view: View,
        s_: Progress?,
        activity: MainActivity
    ) {

        Console.log("KP_DEBUG_TRACE :: showKpBalloon.onCurrent: KP=${s_?.knowledgePoints}")

        val kp = s_?.knowledgePoints ?: 0L
        val levelId = s_?.knowledgePointsLevel ?: 0L
        // A null Progress makes every value 0. Example: kp=1250, levelFrom=1000, levelTo=1500
        // gives toNextLevel=250, kpEarnedToday=1250-1000=250 and
        // effectiveLevelTotal=1500-1000=500.
        val nextLevelId = s_?.knowledgePointsLevel?.let { it + 1L } ?: 0L
        val toNextLevel = s_?.levelPointsTo?.let { it - kp } ?: 0L
        val startKp = s_?.levelPointsFrom ?: 0L
        val toNextLevelInt = s_?.levelPointsTo?.toInt() ?: 0

        // Long.toInt keeps the low 32 bits, so values above Int.MAX_VALUE wrap.
        val startKpInt = startKp.toInt()
        val kpInt = kp.toInt()
        val kpEarnedToday = kpInt - startKpInt
        val effectiveLevelTotal = toNextLevelInt - startKpInt

        c0 {

            // Arguments are matched to bindKpBalloon by position, not by the local names.
            bindKpBalloon(
                b_,
                kp,
                levelId,
                toNextLevel,
                nextLevelId,
                kpEarnedToday,
                effectiveLevelTotal,
                activity,
                view
            )
        }

        // Progress is saved only when a non-null value was received.
        s_?.let {

            Console.log("KP_DEBUG_TRACE :: showKpBalloon.setProgress: KP=${s_.knowledgePoints}")

            activity.viewModel.saveProgress(it)
        }
    }

    private fun updatePlayStoryBackend(storyId: UUID, topic: String) {

        try {

            val n_ = ContentManager.FACTORY.supply().getPlaylist(storyId, true)
            val playlistId = n_?.id

            // When the story has no playlist, nothing is changed on the backend. Exceptions are
            // logged and not rethrown.
            if (playlistId != null) {

                ContentManager.FACTORY.supply().selectCurrentPlaylist(playlistId)

                ContentManager.FACTORY.supply().setPlaylistStory(
                    playlistId,
                    storyId,
                    StoryUpdateCallback(topic, storyId)
                )
            }

        } catch (e: Exception) {

            Console.error("$topic Error in playStory backend update", e)
        }
    }

    private fun shouldKeepSplashOnScreen(): Boolean {

        // Keep splash screen visible until the first frame is ready

        val keepVisible = !firstFrameReady.get()

        if (verboseLogging.get()) {

            Console.log("SPLASH_DEBUG :: setKeepOnScreenCondition called - keepVisible=$keepVisible, FIRST_FRAME_READY=${firstFrameReady.get()}")
        }

        return keepVisible
    }

    private fun enableTopBarFilter(s1: String) {

        Console.log("Enable top bar filter :: From = '$s1'")

        // The filter view is looked up lazily here if it was not bound earlier.
        if (titleView2 == null) {

            Console.warning("Enable top bar filter :: From = '$s1', View is null")

            titleView2 = findViewById<TextView>(com.valrenix.design.R.id.top_bar_filter)
        }

        c0 {

            enableTopBarFilterAsync(this)
        }
    }

    private fun showPlayListQuizDialog() {

        Console.log("showPlayListQuizDialog ::" + " START")

        c0 {

            showInfoDialog(this)
        }
    }

    private fun runShowLeaderboards(activity: MainActivity) {
        activity.showLeaderboardsPopup()
    }

    @Throws(InstantiationException::class)
    private fun loadUnifiedHomepageData(
        categoryId: UUID?,
        useCache: Boolean = true,
        callback: (List<HomeVariant>?) -> Unit
    ) {

        Console.log("DEBUG_TEST :: MainActivity.loadUnifiedHomepageData() - categoryId: $categoryId, useCache: $useCache")

        // A null category loads the unfiltered homepage, and useCache is not used in that branch.
        // Only filtered loads take useCache.
        if (categoryId == null) {

            Console.log("DEBUG_TEST :: MainActivity.loadUnifiedHomepageData() - loading unfiltered data")

            ContentManager.FACTORY.supply().obtainHomepageVariantFiltered(
                null,
                HomepageDataCallback(callback)
            )

        } else {

            loadHomepageVariantFiltered(categoryId, useCache, callback)
        }
    }

    private lateinit var filtersLauncher: ActivityResultLauncher<Intent>
    private var currentProgress: Playlist? = null

    private var scrollInProgress = false

    private var requestedCategoryId: UUID? = null

    private fun alignArrowToView(target: View) {
        val arrow = findViewById<ImageView>(app.R.id.scroll_arrow)
        val location = IntArray(2)
        target.getLocationOnScreen(location)
        // This centres the arrow on target. For a target at x=100 with width 80 and an arrow of
        // width 20: 100 + 40 - 10 = 130.
        arrow.x = location[0] + (target.width / 2f) - (arrow.width / 2f)
    }

    /**
     * Nothing is preloaded when the adapter list is empty. Failures are logged, not thrown.
     */
    private fun preloadImages(centerPos: Int, before: Int = 1, after: Int = 4) {
        try {
            val itemList = HomeVariantsAdapter.items
            if (itemList.isNotEmpty()) {
                ImagePreloadManager.preloadInitialRange(this, centerPos, itemList, before, after)
                Console.log("STARTUP :: Preloading initial images around $centerPos (before=$before, after=$after)")
            }
        } catch (e: Exception) {
            Console.error("Failed to preload initial visible images", e)
        }
    }

    private fun ensureCurrentItemVisible(log: String, smoothScroll: Boolean = false) {
        // Don't scroll if data hasn't actually changed - this preserves user position
        if (scrollGuard.get()) {
            if (verboseLogging.get()) {
                Console.log("ensureCurrentItemVisible :: Skipping - already scrolled for current data (from=$log)")
            }
            pendingScrollPosition = null
            return
        }

        // Additional check: If we have a current story ID from StartupHomeCache,
        // we should have already scrolled during initial setup, regardless of scrollGuard
        if (currentStoryId != null && autoScrollAllowed.get()) {
            Console.log("MainActivity :: ensureCurrentItemVisible :: Skipping - already scrolled via StartupHomeCache to story=$currentStoryId (from=$log)")
            scrollGuard.set(true) // Ensure future calls also skip
            pendingScrollPosition = null
            return
        }

        // Don't auto-scroll if user has manually scrolled to preserve their position
        if (userScrolled.get()) {
            Console.log("MainActivity :: ensureCurrentItemVisible :: Skipping - user has manually scrolled, preserving their position (from=$log)")
            scrollGuard.set(true)
            pendingScrollPosition = null
            return
        }

        // Don't start new scroll if one is already in progress
        if (scrollInProgress) {
            if (verboseLogging.get()) {
                Console.log("ensureCurrentItemVisible :: Skipping - scroll operation already in progress (from=$log)")
            }
            return
        }

        // pendingScrollPosition wins over the adapter's current item. Every early return clears it
        // except the in-progress one, so a position requested during a running scroll is kept for
        // the next call.
        val target = pendingScrollPosition ?: homeAdapter?.getCurrentPosition()?.position
        if (target == null || target == RecyclerView.NO_POSITION) {
            if (verboseLogging.get()) {
                Console.log("ensureCurrentItemVisible :: Current item not found in list (position=$target) from=$log")
            }
            pendingScrollPosition = null
            return
        }

        val manager = recyclerView?.layoutManager as? LinearLayoutManager
        val first = manager?.findFirstVisibleItemPosition() ?: -1
        val last = manager?.findLastVisibleItemPosition() ?: -1
        // Visible positions are only trusted once the first frame is ready. Before that a scroll
        // is posted even if the target falls inside first..last.
        val alreadyVisible = firstFrameReady.get() && first != -1 && target in first..last
        if (alreadyVisible) {
            if (verboseLogging.get()) {
                Console.log("ensureCurrentItemVisible :: Target already visible (pos=$target, visible=$first-$last); skipping (from=$log)")
            }
            pendingScrollPosition = null
            return
        }

        if (verboseLogging.get()) {
            Console.log("ensureCurrentItemVisible :: Scroll to $target (from=$log, immediate=$smoothScroll)")
        }

        // This is set before posting and cleared in executeScrollToCurrent, so calls that arrive
        // before the posted scroll runs are skipped.
        scrollInProgress = true
        recyclerView?.post {
            executeScrollToCurrent(log)
        }
    }

    private fun processLoadedData(result: List<HomeVariant>) {
        Console.log("CATEGORY_DEBUG :: processLoadedData :: Processing ${result.size} items immediately")

        // This local copy of the category is taken before conversion starts. Both later checks
        // compare it with currentCategoryId, so results for a category the user has since left are
        // dropped.
        val requestedCategoryId = requestedCategoryId
        Console.log("CATEGORY_DEBUG :: processLoadedData :: Processing for category: $requestedCategoryId")

        // Convert raw items to display items asynchronously
        convertToDisplayItemsAsync(result) { freshAdapterData ->
            Console.log("CATEGORY_DEBUG :: processLoadedData :: Converted to ${freshAdapterData.size} display items")

            // Check if category changed during processing
            if (requestedCategoryId != currentCategoryId) {
                Console.log("CATEGORY_DEBUG :: processLoadedData :: DISCARDED - category changed from $requestedCategoryId to $currentCategoryId during conversion")
                // Both flags are cleared even when the result is discarded, so the abandoned load
                // does not leave a category change marked as in progress.
                categoryChangeInProgress = false
                categoryChangePending = false
                return@convertToDisplayItemsAsync
            }

            val entirelyDifferent = areItemsDifferent(HomeVariantsAdapter.items, freshAdapterData)
            if (entirelyDifferent) {
                Console.log("CATEGORY_DEBUG :: processLoadedData :: Changes detected, updating data")
                c0 {
                    // Final sanity check before updating data
                    if (requestedCategoryId != currentCategoryId) {
                        // The category is checked again inside the c0 block because
                        // currentCategoryId can change between the conversion callback and this
                        // block running.
                        Console.log("CATEGORY_DEBUG :: processLoadedData :: DISCARDED on UI thread - category changed from $requestedCategoryId to $currentCategoryId")
                        categoryChangeInProgress = false
                        categoryChangePending = false
                        return@c0
                    }

                    // Layout stays suppressed across setData and the flag toggles, and is released
                    // only after determineCurrentItem is switched back on.
                    recyclerView?.suppressLayout(true)

                    // Request GC before the dataset swap
                    System.gc()

                    // Disable determineCurrentItem while setData runs
                    Console.log("CATEGORY_DEBUG :: processLoadedData :: Setting determineCurrentItemEnabled=false before setData")
                    // Every path through this block pairs this false with the true after setData.
                    HomeVariantsAdapter.setDetermineCurrentItemEnabled(false)
                    homeAdapter?.setData(freshAdapterData, true)
                    Console.log("CATEGORY_DEBUG :: processLoadedData :: Setting determineCurrentItemEnabled=true after setData")
                    HomeVariantsAdapter.setDetermineCurrentItemEnabled(true)
                    recyclerView?.suppressLayout(false)

                    val lm = recyclerView?.layoutManager as? LinearLayoutManager
                    val first = lm?.findFirstVisibleItemPosition() ?: -1
                    val last = lm?.findLastVisibleItemPosition() ?: -1
                    // first is -1 when no rows are laid out. The count is inclusive: first=2 and
                    // last=5 refresh 4 rows. The payload string reaches onBindViewHolder's payload
                    // list for those rows.
                    if (first != -1 && last >= first) {
                        homeAdapter?.notifyItemRangeChanged(first, last - first + 1, "update_complete_dataset")
                        Console.log("CATEGORY_DEBUG :: processLoadedData :: Updated visible items $first-$last")
                    }
                }
            } else {
                Console.log("CATEGORY_DEBUG :: processLoadedData :: No changes detected, skipping update")
            }

            // This runs whether or not the data changed, but not when the result was discarded
            // because the category changed.
            c0 {
                processLoadedData(this@MainActivity, result)
            }
        }
    }

    private fun showPostPlayPopups(storyId: UUID?) {
        try {
            ContentManager.obtain().getProgress(
                "showPostPlayPopups",
                object : ResultHandler<Progress> {

                    // A failed progress load still runs the story-completed flow.
                    override fun onError(error: Throwable) {
                        q0(error)
                        handleStoryCompleted(this@MainActivity, storyId)
                    }

                    override fun onSuccess(success: Progress?) {
                        // A null Progress skips both onProgressLoaded and handleStoryCompleted.
                        success?.let {
                            this@MainActivity.onProgressLoaded(
                                "MainActivity.showPostPlayPopups.ContentManager.getProgress",
                                it
                            )
                            handleStoryCompleted(this@MainActivity, storyId)
                        }
                    }
                },
                false
            )
        } catch (e: Exception) {
            q0(e)
        }
    }

    private fun executeScrollToCurrent(log: String) {
        if (verboseLogging.get()) {
            Console.log("ensureCurrentItemVisible :: Executing scroll via scrollToCurrentItem (from=$log)")
        }

        // The guards are set only when scrollToCurrentItem reports success. After a failure
        // scrollGuard keeps its previous value.
        if (scrollToCurrentItem(true)) {
            autoScrollAllowed.set(true)
            scrollGuard.set(true)

            // The button state is read 100 ms later, after the scroll has been applied.
            recyclerView?.postDelayed({
                updateScrollButtonState()
            }, 100)
        }

        // This is cleared on both outcomes, so a failed scroll does not block later requests.
        scrollInProgress = false
    }

    /**
     * b runs exactly once, after the listener, on both success and error.
     */
    private fun fetchLeaderboard(b: Runnable) {
        Console.info("Fetching the leaderboard")
        val leagueCallback = object : ResultHandler<CurrentLeague> {
            override fun onError(error: Throwable) {
                leagueHandler.onError(error)
                b.run()
            }

            override fun onSuccess(result: CurrentLeague?) {
                leagueHandler.onSuccess(result)
                b.run()
            }
        }
        LeaderboardsManager.obtain().fetchCurrentLeague(leagueCallback)
    }

    private fun fetchAchievements(b: Runnable) {
        // If fetchMonthlyMissions throws before taking the callback, the catch still runs b, so
        // the caller is not left waiting.
        try {
            val missionsCallback = object : ResultHandler<MonthlyMissions> {
                override fun onError(error: Throwable) {
                    missionsHandler.onError(error)
                    b.run()
                }

                override fun onSuccess(result: MonthlyMissions?) {
                    missionsHandler.onSuccess(result)
                    b.run()
                }
            }

            AchievementsManager.obtain().fetchMonthlyMissions(missionsCallback)
        } catch (e: Exception) {
            q0(e)
            b.run()
        }
    }

    private fun refreshProgress(caller: String) {
        // Runs on the IO dispatcher in a new scope of its own.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val freshProgress: Progress? = UserRepository.getUserProgress()

                val _progress = getPreviousProgress("onProgress(from='$caller')")

                // Save final progress to ViewModel
                try {
                    // A failure while saving is swallowed here. The outer catch only reports
                    // failures from fetching the progress.
                    viewModel.saveProgress(freshProgress)
                } catch (e: Exception) {}

                withContext(Dispatchers.Main) {
                }
            } catch (e: Exception) {
                q0(e)
            }
        }
    }

    private fun showProgressDialog(element: VariantStory) {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView: View =
            layoutInflater.inflate(ResourceIds.StringIds.storyDialogLayout, null)
        dialogBuilder.setView(dialogView)
        // The dialog is built before its views are filled in. popupDialog always holds the most
        // recent one.
        popupDialog = dialogBuilder.create()
        val descriptionTextView =
            dialogView.findViewById<TextView>(ResourceIds.ValueResources.storyDescription)
        descriptionTextView.text = element.story.slogan


        val durationOfStory: Long? = element.story.duration
        // Divided by 60 with integer division: 150 gives 2 and 45 gives 0. A null duration stays
        // null.
        val _durationInMinutes = durationOfStory?.let { it / 60 }
        // A nonzero duration under 60 would show as 0 minutes, so 0 is raised to 1.
        val durationInMinutes = if (_durationInMinutes != null && _durationInMinutes == 0L) 1L else _durationInMinutes

        dialogView.findViewById<TextView>(ResourceIds.ValueResources.storyInfo).text = getString(
            QuizStringResources.QuizStringKeys.storyDurationAndQuestions,
            durationInMinutes,
            element.story.numberOfStoryQuizQuestions
        )

        val listenableButton = dialogView.findViewById<LinearLayout>(ResourceIds.ValueResources.listenButton)
        listenableButton?.apply {

            // Cached content gets a different background so the user can see it is available.
            setBackgroundResource(if (element.isStoryCached()) ResourceIds.DrawableResources.cachedButtonBackground else ResourceIds.DrawableResources.defaultButtonBackground)
            setOnClickListener { view ->

                onStoryClicked(element, view)
            }
        }

        val quizButton = dialogView.findViewById<LinearLayout>(ResourceIds.ValueResources.quizButton)
        quizButton?.apply {

            setBackgroundResource(if (element.isQuizCached()) ResourceIds.DrawableResources.cachedButtonBackground else ResourceIds.DrawableResources.defaultButtonBackground)
            setOnClickListener { view ->
                onStoryDialogClicked(element, view)
            }
        }

        val listenText = dialogView.findViewById<TextView>(ResourceIds.ValueResources.listenText)
        listenText?.apply {
            text =
                if (element.isStoryCached()) getString(QuizStringResources.QuizStringKeys.listenCachedLabel) else getString(
                    QuizStringResources.QuizStringKeys.listenLabel
                )
            isAllCaps = true
        }

        val quizText = dialogView.findViewById<TextView>(ResourceIds.ValueResources.quizText)
        quizText?.apply {
            text =
                if (element.isQuizCached()) getString(QuizStringResources.QuizStringKeys.quizCachedLabel) else getString(
                    QuizStringResources.QuizStringKeys.quizLabel
                )
            isAllCaps = true
        }

        // This runs after the quiz button was set up above, and it decides whether the button is
        // shown at all. It looks up the same view as quizButton.
        if (element.hasDuration()) {
            val qz = dialogView.findViewById<LinearLayout>(ResourceIds.ValueResources.quizButton)
            qz?.visibility = View.VISIBLE
        } else {
            val qz = dialogView.findViewById<LinearLayout>(ResourceIds.ValueResources.quizButton)
            qz?.visibility = View.GONE
        }


        // The window background is set before show so the dialog first appears with it.
        popupDialog?.window?.decorView?.apply {

            setBackgroundResource(ResourceIds.DrawableResources.dialogBackground)
        }
        popupDialog?.show()
    }

    private val debounceHandler = Handler(Looper.getMainLooper())

    // Applies the freshly loaded sections once the debounce window has passed
    private val debounceRunnable = Runnable {
        // This runs only when fresh sections are both stored and marked complete. A delayed post
        // that fires before the load finishes does nothing.
        val sections = homeSections
        if (dataLoadComplete && sections != null) {
            processLoadedData(sections)
        }
    }

    /**
     * This returns the index of the first item matching the current story or quiz id. It returns
     * null when nothing is current or no item matches, and items without an id never match.
     */
    private fun indexOfCurrentCategory(list: List<HomeItem>): Int? {
        val current = YunoActivity.getCurrentItem() ?: return null
        list.forEachIndexed { index, item ->
            when (item) {
                is VariantStory -> {
                    val id = item.story.storyId
                    if (id != null && id == current.storyId) return index
                }
                is QuizItem -> {
                    val id = item.quiz.id
                    if (id != null && id == current.playlistQuiz?.id) return index
                }
            }
        }
        return null
    }
    private var homeSections: List<HomeVariant>? = null

    private var dataChangeTimeMs = 0L
    private var dataLoadComplete = false

    private fun handleStrikeClick(view: TextView) {
        showStrikeBalloon(view)
    }

    private fun reloadHomepageForCurrentCategory2() {
        Console.log("reloadHomepageForCurrentCategory START - currentCategoryId: $currentCategoryId, forceFresh: $forceFresh")

        Console.log("DEBUG_TEST :: MainActivity.reloadHomepageForCurrentCategory() - START - currentCategoryId: $currentCategoryId, forceFresh: $forceFresh")

        // Only one category reload runs at a time. Every path that abandons a reload clears this
        // flag first, so its follow-up call is not rejected here.
        if (categoryChangeInProgress) {
            Console.log("reloadHomepageForCurrentCategory" + " SKIP - reload already in progress")
            Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: BLOCKED - categoryReloadInProgress=true")
            return
        }

        Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Starting reload, setting categoryReloadInProgress=true")

        categoryChangeInProgress = true

        // The id is captured before the async load so the callback can compare it with
        // currentCategoryId and discard results for a category that has since been replaced.
        val categoryId = currentCategoryId
        requestedCategoryId = categoryId
        Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Captured requestedCategoryId=$categoryId")

        try {
            System.gc()

            if (forceFresh) {
                Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Loading fresh data - using debouncing")

                // Any pending apply is cancelled and the data marked incomplete before the request
                // starts. A runnable that fires early then sees dataLoadComplete false and skips.
                // The 1000 ms post is replaced by an immediate one once matching fresh data
                // arrives.
                debounceHandler.removeCallbacks(debounceRunnable)
                dataChangeTimeMs = System.currentTimeMillis()
                dataLoadComplete = false
                debounceHandler.postDelayed(debounceRunnable, 1000L)

                loadUnifiedHomepageData(categoryId, false) { freshVariants ->
                    applyFreshCategoryData(categoryId, this, freshVariants ?: emptyList())
                }
            } else {
                Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Loading from cache - processing immediately")

                loadUnifiedHomepageData(categoryId, true) { cachedVariants ->
                    applyCachedCategoryData(categoryId, this, cachedVariants ?: emptyList())
                }
            }

            // This is reset once the load has started, so later reloads read from cache unless a
            // filter result sets it again.
            forceFresh = false
        } catch (ex: Exception) {
            // The reload state is reset so the fallback and any later category change are not
            // blocked by the guard.
            categoryChangeInProgress = false
            requestedCategoryId = null
            q0(ex)
            Console.log("reloadHomepageForCurrentCategory Exception: ${ex.message}")
            c0 {
                reloadHomepage(true, "reloadHomepageForCurrentCategory - exception")
            }
        }
    }

    private fun onStoryClicked(story: VariantStory, view: View) {
        // Cached stories are played with the flag set to true; others use playStory's default.
        if (story.isStoryCached()) {
            playStory(story, true)
        } else {
            playStory(story)
        }

        scheduleUiUpdate()
    }

    /**
     * This finds the first playlist in the homepage variants that contains a story whose id equals
     * categoryId. Load failures are reported and yield null.
     */
    private fun findVariantByCategoryId(categoryId: UUID?): Playlist? {
        if (categoryId == null) return null
        return try {
            val variants = ContentManager.FACTORY.supply().getHomepageVariants(true)
            variants.firstNotNullOfOrNull { variant ->
                variant.playlists?.firstOrNull { playlist ->
                    playlist?.stories?.any { it.storyId == categoryId } == true
                }
            }
        } catch (e: Exception) {
            q0(e)
            null
        }
    }

    private fun hideLoading() {
        viewModel.setLoading(false)
    }

    private fun applyCachedCategoryData(requestedCategoryId: UUID?, activity: MainActivity, cachedVariants: List<HomeVariant>) {

        if (requestedCategoryId == activity.currentCategoryId) {

            Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Cache data loaded: ${cachedVariants.size} items - category still matches")

            activity.processLoadedData(cachedVariants)
        } else {

            Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Cache data loaded but DISCARDED - category changed from $requestedCategoryId to ${activity.currentCategoryId} - triggering reload for new category")

            // This is cleared before calling the reload again. Otherwise the in-progress guard
            // would return at once and the new category would never load.
            activity.categoryChangeInProgress = false

            activity.requestedCategoryId = null

            activity.reloadHomepageForCurrentCategory2()
        }
    }

    private fun onStoryDialogClicked(story: VariantStory, view: View) {
        startQuiz(story.story.storyId, "Story dialog")

        scheduleUiUpdate()
    }

    private fun onFilterResult(result: ActivityResult) {

        if (result.resultCode == RESULT_OK && result.data != null) {

            val selectedCategoryId = result.data?.getStringExtra("CATEGORY_KEY")

            val selectedCategoryTitle = result.data?.getStringExtra("CATEGORY_TITLE_KEY")

            // This holds the string extra when present, otherwise false. It is only logged.
            val reloadCurrentItem: Any = result.data?.getStringExtra(
                "RELOAD_CURRENT_ITEM"
            ) ?: false

            val categoryChanged = result.data?.getBooleanExtra("CATEGORY_CHANGED", false) == true

            this.categoryChanged.set(categoryChanged)

            if (categoryChanged) {

                forceFresh = true

                autoScrollAllowed.set(true)
                scrollGuard.set(true)

                if (verboseLogging.get()) {
                    Console.log("SCROLL_DEBUG :: [FILTER-ACTIVITY] Category changed, set flags to prevent premature scroll")
                }
            }

            Console.info(
                "On filter selected :: " +
                        "Id = $selectedCategoryId, " +
                        "Title = $selectedCategoryTitle, " +
                        "Reload curr. item = $reloadCurrentItem, " +
                        "Category changed = ${this.categoryChanged.get()}"
            )

            c0 { persistFavoriteCategory(selectedCategoryTitle, selectedCategoryId) }

            categoryChangedThisSession = true

            // RECOMMENDED_ID maps to a null category. Any other value must be a non-null UUID
            // string, since UUID.fromString throws otherwise.
            currentCategoryId = if (selectedCategoryId == RECOMMENDED_ID) {
                null
            } else {
                UUID.fromString(selectedCategoryId)
            }

            categoryGeneration.incrementAndGet()
            Console.log("CATEGORY_DEBUG :: activityResultLauncher :: Category generation incremented to ${categoryGeneration.get()}")

            userScrolled.set(false)
            categoryChangeTime = System.currentTimeMillis()

            try {
                HomeRepository.clearVariantsCache()
                Console.log("Category changed - cache invalidated for: $currentCategoryId")

                Console.log("CATEGORY_DEBUG :: activityResultLauncher :: Cache invalidated, currentCategoryId=$currentCategoryId")
            } catch (e: Exception) {
                q0(e)
            }

            // The lines below reset state from the previous category. Caches are emptied so old
            // items cannot be reused, and categoryChangeInProgress is cleared so the reload call
            // below is not rejected by its guard.
            forceFresh = true
            categoryChangeInProgress = false
            conversionInProgress.set(false)
            cachedCategoryKey.set(null)
            cachedDataHash = null
            cachedItems = null
            HomeVariantsAdapter.resetState()
            VariantStory.clearCaches()
            cacheReuseBlocked = true
            scrollGuard.set(true)
            autoScrollAllowed.set(true)
            categoryChangeMode = true

            Console.log("CATEGORY_DEBUG :: activityResultLauncher :: Cleared processing flags and cache, set scroll flags to prevent auto-scroll")

            Console.log("CATEGORY_DEBUG :: activityResultLauncher :: About to call reloadHomepageForCurrentCategory(), currentCategoryId=$currentCategoryId")

            // This runs after currentCategoryId is updated, so the reload captures the newly
            // selected id.
            reloadHomepageForCurrentCategory2()

            Console.log("CATEGORY_DEBUG :: activityResultLauncher :: Called reloadHomepageForCurrentCategory()")

            w {
                restoreCategorySelection(selectedCategoryId)
            }
        }
    }

    private fun buildVariantsHash(variants: List<HomeVariant>): String {
        val builder = StringBuilder()
        for (variant in variants) {
            builder.append(variant.title).append("|")
            for (playlist in variant.playlists.orEmpty()) {
                builder.append(playlist.title).append("|")
                playlist.stories?.forEach { story ->
                    builder.append(story.storyId).append("|")
                }
                playlist.quiz?.let { quiz ->
                    builder.append(quiz.id).append("|")
                }
            }
        }
        // The digest is order-sensitive. One variant titled A with playlist P holding story id S
        // builds "A|P|S|" before hashing. Null values append as "null", an empty list hashes to
        // "0", and different contents can share a hash.
        return builder.toString().hashCode().toString()
    }

    private fun scrollToPositionIfHidden(manager: LinearLayoutManager?, tag: String, targetPos: Int) {
        // With no layout manager the visible range is 0..0, so target 0 counts as visible and
        // nothing scrolls.
        val firstVisible = manager?.findFirstVisibleItemPosition() ?: 0
        val lastVisible = manager?.findLastVisibleItemPosition() ?: 0
        Console.log("$tag Final check - targetPos=$targetPos, visible=$firstVisible-$lastVisible")
        Console.log(tag + " Is target visible? " + (targetPos in firstVisible..lastVisible))
        // The scroll is also skipped while another scroll is running.
        if (targetPos in firstVisible..lastVisible || scrollInProgress) {
            Console.log("$tag Target position already visible or scroll in progress, skipping scroll")
            return
        }
        Console.log("$tag Scrolling to new position: $targetPos")
        scrollToCurrentItem(false)
    }

    private fun applyFreshCategoryData(requestedCategoryId: UUID?, activity: MainActivity, freshVariants: List<HomeVariant>) {

        if (requestedCategoryId == activity.currentCategoryId) {

            activity.homeSections = freshVariants

            activity.dataLoadComplete = true

            Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Fresh data loaded: ${freshVariants.size} items - category still matches")

            // The 1000 ms delayed post is replaced with an immediate one now that the sections are
            // stored and marked complete.
            activity.debounceHandler.removeCallbacks(activity.debounceRunnable)

            activity.debounceHandler.post(activity.debounceRunnable)
        } else {

            Console.log("CATEGORY_DEBUG :: reloadHomepageForCurrentCategory :: Fresh data loaded but DISCARDED - category changed from $requestedCategoryId to ${activity.currentCategoryId} - triggering reload for new category")

            // This is cleared before the reload below for the same reason as in the cached path:
            // the guard would otherwise reject it.
            activity.categoryChangeInProgress = false

            activity.requestedCategoryId = null

            // The pending delayed apply is dropped so it cannot push sections stored for the
            // previous category.
            activity.debounceHandler.removeCallbacks(activity.debounceRunnable)

            activity.reloadHomepageForCurrentCategory2()
        }
    }

    private fun showStrikeBalloon(view: View) {
        view.isSelected = true
        requestDataLoad()

        alignArrowToView(view)

        fetchProgress("showStrikeBalloon", object : ResultHandler<Progress> {
            override fun onSuccess(progress: Progress?) {
                onStrikeDataLoaded(view, progress)
            }

            override fun onError(error: Throwable) {
                onStrikeDataLoaded(view, null)
            }
        })
    }

    private fun persistFavoriteCategory(
        selectedCategoryTitle: String?,
        selectedCategoryId: String?
    ) {
        // Items of the previous category are cleared before the new title is shown.
        homeAdapter?.setData(emptyList())

        pendingScrollPosition = null

        titleView2?.text = selectedCategoryTitle

        if (verboseLogging.get()) {
            Console.log("Updating cache: ID = $selectedCategoryId, Title = $selectedCategoryTitle")
        }

        // The recommended choice and a missing id are both stored as an empty string.
        val saveCategoryId = if (selectedCategoryId == RECOMMENDED_ID || selectedCategoryId == null) {
            ""
        } else {
            selectedCategoryId
        }

        // Settings keys are per language, e.g. favorite_category_id_en. A null tag or a failing
        // LocaleManager falls back to en.
        val language = try {
            LocaleManager.FACTORY.supply().getLanguageTag() ?: DEFAULT_LANGUAGE_TAG
        } catch (_: Exception) {
            DEFAULT_LANGUAGE_TAG
        }

        SettingsManager.FACTORY.supply().putValue(
            "$FAVORITE_CATEGORY_ID_PREFIX$language",
            saveCategoryId
        )

        SettingsManager.FACTORY.supply().putValue(
            "$FAVORITE_CATEGORY_TITLE_PREFIX$language",
            selectedCategoryTitle ?: ""
        )

        onSourceChanged("activityResultLauncher")
    }

    private fun loadHomepageVariantFiltered(
        categoryId: UUID?,
        useCache: Boolean = true,
        onDataLoaded: (List<HomeVariant>) -> Unit
    ) {
        Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - categoryId: $categoryId, useCache: $useCache")

        // A null id means all categories. This path returns an empty list instead of fetching.
        if (categoryId == null) {
            Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - categoryId is null, this shouldn't be called for 'all categories'")
            onDataLoaded(emptyList())
            return
        }

        // A non-empty cache hit is delivered synchronously, before this method returns.
        if (useCache) {
            val cached = HomeRepository.getVariantsByCategory(categoryId)
            if (!cached.isNullOrEmpty()) {
                Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - using cached filtered data: ${cached.size} items")
                onDataLoaded(cached)
                return
            }
        }

        Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - calling ContentManager.getHomepageVariantFiltered")
        ContentManager.FACTORY.supply().obtainHomepageVariantFiltered(
            categoryId,
            object : ResultHandler<List<HomeVariant>> {
                override fun onSuccess(variants: List<HomeVariant>?) {
                    val loaded = variants ?: emptyList()
                    // An empty result while caching was allowed triggers exactly one more fetch
                    // with caching off. An empty second result is delivered as is.
                    if (loaded.isEmpty() && useCache) {
                        if (verboseLogging.get()) {
                            Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - no cached filtered data, trying network")
                        }
                        ContentManager.FACTORY.supply().obtainHomepageVariantFiltered(
                            categoryId,
                            object : ResultHandler<List<HomeVariant>> {
                                override fun onSuccess(networkVariants: List<HomeVariant>?) {
                                    val networkLoaded = networkVariants ?: emptyList()
                                    if (verboseLogging.get()) {
                                        Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - network filtered data loaded: ${networkLoaded.size} items")
                                    }
                                    onDataLoaded(networkLoaded)
                                }

                                override fun onError(error: Throwable) {
                                    if (verboseLogging.get()) {
                                        Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - network filtered failed: ${error.message}")
                                    }
                                    onDataLoaded(emptyList())
                                }
                            },
                            false
                        )
                    } else {
                        if (verboseLogging.get()) {
                            Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - filtered data loaded: ${loaded.size} items")
                        }
                        onDataLoaded(loaded)
                    }
                }

                // Failures are delivered as an empty list, so onDataLoaded is invoked on every
                // path.
                override fun onError(error: Throwable) {
                    if (verboseLogging.get()) {
                        Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - filtered failed: ${error.message}")
                    }
                    onDataLoaded(emptyList())
                }
            },
            useCache
        )
    }

    private fun onMonthlyMissionFetched() {
        Console.log("Monthly mission fetched on current item loaded")
    }

    private fun onStrikeDataLoaded(clickedView: View, p: Progress?) {

        // A null progress shows a zero streak, no daily items and zero jokers.
        val totalStreak = p?.daysInStreak ?: 0L
        val dailyStreaks = p?.dailyStreaks ?: emptyList()
        val dailyStreakItems = toDisplayModels(dailyStreaks)
        val jokersCount = p?.jokers ?: 0L
        // toInt keeps only the low 32 bits, so counts beyond the Int range wrap.
        val jokersToInt = jokersCount.toInt()

        c0 {
            showStreakCalendar(totalStreak, dailyStreakItems, jokersToInt, clickedView)
        }
    }

    private fun restoreCategorySelection(selectedCategoryId: String?) {
        enableTopBarFilter("onActivityResult")
        if (selectedCategoryId == RECOMMENDED_ID) {
            loadOnboardingAsync(getFavoriteCategoriesCallback())
        } else {
            // Anything other than RECOMMENDED_ID must parse as a UUID, as in onFilterResult.
            val categoryId = UUID.fromString(selectedCategoryId)
            loadFavoriteCategoryAsync(categoryId, getFavoriteCategoriesCallback())
        }
    }

    private val logTag: String = MainActivity::class.java.simpleName
    private var calendarCard: CardView? = null
    private var scrollToCurrentButton: ImageButton? = null
    private var calendarOverlay: RelativeLayout? = null
    private var dialog: AlertDialog? = null

    protected override fun onUserSubscribed() {

        super.onUserSubscribed()
        // After a subscription, progress is reloaded and then a forced reload that includes
        // current stories runs.
        viewModel.loadProgress(true)
        Console.info("Subscriptions :: On user subscribed :: CONTINUE :: Reload data")
        reloadDataFrom("onUserSubscribed", reloadCurrentStories = true, force = true, onFinish = null)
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
        if (primaryPlayerView?.isRootVisible == false && secondaryPlayerView?.isRootVisible == false) {

            secondaryPlayerView?.open()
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

                is VariantStory -> item.story?.storyId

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
        homeAdapter?.setData(adapterData)
        recyclerView?.suppressLayout(false)

        if (shouldScroll) {

            Console.log("MainActivity :: onDataUpdateReady - scrolling to new current item at position $currentPosition")

            ensureCurrentItemVisible(update.source, false)

        } else {

            Console.log("MainActivity :: onDataUpdateReady - NOT scrolling (current item unchanged)")
        }

        // Background loading runs whether or not a scroll happened.
        loadInBackground(update.source)

        // Refresh only the visible items so that their images get loaded.
        val first = layoutManager?.findFirstVisibleItemPosition() ?: -1
        val last = layoutManager?.findLastVisibleItemPosition() ?: -1

        // A null layout manager yields -1, which equals NO_POSITION and skips the refresh. With
        // first=3 and last=7, five items get the "load_images" payload; the adapter's image
        // requests never animate.
        if (first != RecyclerView.NO_POSITION && last >= first) {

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
                        stackTrace.drop(2).take(10).joinToString("\n") { element -> indentedStackTraceLine(element) }
            )
        }

        // A manual scroll blocks only automatic calls; calls from a user action always go ahead.
        if (!fromUserAction && userScrolled.get()) {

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
        val target = pendingScrollPosition ?: homeAdapter?.getCurrentPosition()?.position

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
    internal fun allStoryQuizzesFinished(item: QuizItem): Boolean {

        Console.log("All story quizzes finished :: START")

        val storyId = item.quiz.id

        // A quiz with no id counts as not finished.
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
                    .takePrevProgress("gePrevProgress(from='$from')", true, object : ResultHandler<Progress> {

                        override fun onSuccess(result: Progress?) = callback.onSuccess(result)

                        override fun onError(error: Throwable) = callback.onError(error)
                    })

            } catch (e: Throwable) {

                callback.onFailure(e)
            }
        } as Progress?
    }

    private fun showStreakCalendar(time: Long, days: List<StreakCalendarView.StreakDaily>, selectedIndex: Int, anchor: View) {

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

            restoreScrollPosition()
        }
    }

    /**
     * Clears the adapter for the empty state.
     */
    private fun clearAdapterForEmptyState(activity: MainActivity) {

        // An empty list clears all home items before the empty-state background load.
        activity.homeAdapter?.setData(ArrayList<HomeItem>())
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
    /**
     * Once this is true, both onHomeFiltered and onHomeLoaded ignore later data. Here only
     * onHomeFilterFailed clears it.
     */
    private val categoryFilterApplied = AtomicBoolean(false)
    private var isScrollButtonVisible: Boolean = false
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
            data = data,
            source = "onHomeFiltered",
            isCategoryChange = true,
            isCacheUpdate = false,
            cacheCompleteness = hasData
        )

        // The first story of the first playlist of the first section
        firstStory = data.firstOrNull()?.playlists?.firstOrNull()?.storiesList?.firstOrNull()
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

            clearAdapterForEmptyState(this@MainActivity)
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
            data = data,
            source = "onHomeLoaded",
            isCacheUpdate = false,
            cacheCompleteness = hasData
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
    override fun onCurrentItemLoaded() {
        val backendCurrentItem = YunoActivity.currentItem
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
                Console.log("MainActivity :: onCurrentItemLoaded :: Visible range before update: ${layoutManager?.findFirstVisibleItemPosition() ?: 0}-${layoutManager?.findLastVisibleItemPosition() ?: 0}")

                isScrollButtonVisible = false
                Console.log("MainActivity :: onCurrentItemLoaded :: Skipping determineCurrentItem to avoid performance issues")

                val targetPosition =
                    homeAdapter?.getCurrentPosition()?.position ?: 0
                Console.log("MainActivity :: onCurrentItemLoaded :: New target position after determineCurrentItem: $targetPosition")
                Console.log("MainActivity :: onCurrentItemLoaded :: Adapter data size: ${homeAdapter?.itemCount ?: 0}")

                val items = HomeVariantsAdapter.currentItems()
                // The bounds check keeps an out-of-range position from throwing. The item is used
                // only for logging.
                val item = if (targetPosition < items.size) items[targetPosition] else null
                Console.log("MainActivity :: onCurrentItemLoaded :: Item at target position $targetPosition: ${
                    when (item) {
                        null -> null

                        is VariantStory -> "Story: ${item.story.title} (ID: ${item.story.storyId})"

                        is QuizItem -> "Quiz: ID=${item.quiz.id}, Questions=${item.quiz.numberOfQuestions}"

                        else -> "Other: ${item.type()}"
                    }
                }")

                // View.post defers the scroll until the RecyclerView's queued work has run, rather
                // than scrolling during this call.
                recyclerView?.post {
                    scrollToPositionIfHidden(
                        layoutManager,
                        "MainActivity :: onCurrentItemLoaded ::",
                        targetPosition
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
                    adapter.determineCurrentItemAsync(false)
                }
                
                val layoutManager = recyclerView?.layoutManager as LinearLayoutManager?
                val targetPosition = homeAdapter?.getCurrentPosition()?.position ?: 0
                Console.log("MainActivity :: onCurrentItemLoaded :: Target position after determineCurrentItem: $targetPosition")
                
                // Only scroll if current item is not already visible on screen
                val firstVisible = layoutManager?.findFirstVisibleItemPosition() ?: 0
                val lastVisible = layoutManager?.findLastVisibleItemPosition() ?: 0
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
                    scrollToCurrentItem(false)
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
        super.onCurrentItemLoaded()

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
            reloadContent("onFavoriteCategoriesSaved")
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

    private val lastProgressUpdate = AtomicLong()

    private val autoBatchWindowMs = 2_000L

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
        refreshProgress("onProgressObtained(from='$from')")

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
                            .getStoryStatusesList(true)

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
                            .getQuizesStatuses(true, false).values.toList()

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

        validStatuses.filter { it.isFinished() }.forEach { status ->
            Console.log("MainActivity :: Playlist quiz completed: quizId=${status.quizId}")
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
            if (status.isFinished()) {
                Console.log(
                    message = "MainActivity :: Quiz completed:" +
                            " storyId=${status.storyId}, quizId=${status.quizId}"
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
        dataSource.submitStatus(quizStatuses = statuses)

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

            onUiThread {
                showPendingFragment(this@MainActivity)
            }
        }
    }

    // Receive complete data update from ScrollAwareDataManager
    override fun deliverUpdate(update: ScrollAwareDataManager.PendingDataUpdate) {

        Console.log("MainActivity :: onDataUpdateReady - source=${update.source}, startupCacheConsumed=${startupCacheConsumed.get()}")

        if (verboseLogging.get()) {
            Console.log("MainActivity: Processing data update")
        }

        // If user is scrolling, defer update
        if (HomeVariantsAdapter.isScrolling()) {

            // If user is still scrolling, resubmit and wait
            notifyDeferred.set(true)

            dataSource.submitData(update.data, "scroll_deferred", update.isCategoryChange, update.isCacheUpdate, update.cacheCompleteness)

            return
        }

        // Conversion runs asynchronously, and onDataUpdateReady receives the converted items
        // together with the original update.
        convertToDisplayItemsAsync(update.data) { adapterData ->

            onAdapterDataReady(update, adapterData)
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
                            runOnUiThread {
                                homeAdapter?.notifyDataSetChanged()
                            }
                        }

                        // The adapter is notified even on failure so already-applied progress is
                        // shown.
                        override fun onError(error: Throwable) {
                            Console.error("KP_DEBUG :: Failed to reload current item: ${error.message}")
                            recordException(error)

                            // Still notify adapter to show optimistic progress update
                            runOnUiThread {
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

    private var headerTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        // Track when FIRST_FRAME_READY is reset (cold startup starts)
        firstFrameReady.set(false)

        Console.log("TAB_SWITCH_DEBUG :: onCreate called - this should NOT happen on tab switch, only on cold start!")

        if (verboseLogging.get()) {
            Console.log("SPLASH_DEBUG :: MainActivity.onCreate() START - FIRST_FRAME_READY reset to false")
        }
        
        // Install splash screen before super.onCreate
        installSplashScreen().setKeepOnScreenCondition { shouldKeepSplashOnScreen() }
        
        Console.log("KP_DEBUG_LIFECYCLE :: MainActivity.onCreate: hashCode=${this.hashCode()}, viewModel.hashCode=${viewModel.hashCode()}")
        // This flag lives in the companion, so each new instance sets it again.
        activityAlive.set(true)
        // Set scroll flags at activity start to prevent premature scroll
        autoScrollAllowed.set(true)
        scrollGuard.set(true)
        if (verboseLogging.get()) {
            Console.log("SCROLL_DEBUG :: [ONCREATE-START] Set scroll flags at activity start to prevent premature scroll")
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        setupAdapter()

        // The listener is attached before any of the loading below starts.
        dataSource.setListener(this)

        val message = "MAIN_ACT :: onCreate ::"

        if (verboseLogging.get()) {
            Console.log("$message START")
        }

        exec {

            recoverPlayerService(this, message)
        }

        bottomBar = findViewById(R.id.bottom_bar)
        headerTextView = findViewById(DesignR.id.header_title)
        headerTextView?.text = getString(StringsR.string.home_header)
        setupHeaderViews()

        // Initialize cover overlay and show immediately to avoid any background flash
        coverView = findViewById(R.id.cover)

        // Try to use cached data from splash screen first
        Console.log("MainActivity :: onCreate - attempting to consume StartupHomeCache...")
        // Even when a payload is consumed here, the coordinator still starts further down for a
        // background refresh.
        val cache = StartupHomeCache.consume()

        if (cache != null) {
            // This is a process-wide flag. It opens the reload path in onFavoriteChanged; before
            // the coordinator starts it is only logged, not used as a gate.
            startupCacheConsumed.set(true)
            // Store the cached currentStoryId from payload
            currentStoryId = cache.currentStoryId
            Console.log("MainActivity :: onCreate - consumed StartupHomeCache with ${cache.variants.size} variants, targetPos=${cache.targetScrollPosition}, cachedCurrentStoryId=${currentStoryId}")
            if (verboseLogging.get()) {
                Console.log("MainActivity :: onCreate - DEBUG: categoryId=${cache.categoryId}, currentStoryId=${cache.currentStoryId}, scrollOffset=${cache.scrollOffset}")
            }
            // Use cached data for immediate display
            CoroutineScope(Dispatchers.Main).launch {
                applyStartupHomeCache(cache.variants, cache.categoryId, cache.targetScrollPosition ?: 0)
            }
            // This is called on the cache path and on the fallback path with data. The no-data
            // path does not call it.
            clearCheckingActive()

            Console.log("MainActivity :: onCreate - StartupHomeCache was consumed, skipping AppContentCoordinator and progress fetch for testing")
        } else {
            Console.log("MainActivity :: onCreate - StartupHomeCache returned NULL, falling back to regular flow")
            // Fallback to the regular flow when no startup cache is available
            // Check static cache first, then adapter state
            val cached = HomeVariantsAdapter.items
            // The static adapter items take priority. The instance adapter count is consulted only
            // when they are empty, and a missing adapter counts as 0.
            val hasDataToShow = if (cached.isEmpty()) {
                (homeAdapter?.itemCount ?: 0) > 0
            } else {
                true
            }

            Console.log("MainActivity :: onCreate - hasDataToShow=$hasDataToShow (staticCache=${cached.size}, adapterItems=${homeAdapter?.itemCount ?: 0})")
            if (verboseLogging.get()) {
                Console.log("MainActivity :: onCreate - DEBUG: entering fallback flow")
            }

            if (hasDataToShow) {
                if (verboseLogging.get()) {
                    Console.log("MainActivity :: onCreate - showing RecyclerView immediately with ${cached.size} cached items")
                }
                if (cached.isNotEmpty()) {
                    // Pre-scroll to current item
                    val pos = indexOfCurrentCategory(cached)
                    pendingScrollPosition = pos
                    val lm = recyclerView?.layoutManager as? LinearLayoutManager
                    if (pos != null) {

                        HomeVariantsAdapter.updateScrollingState(false)
                        // Story and quiz rows get an offset of one measured item height plus 8 dp,
                        // for example a 120 px item at density 2 gives 120 + 16 = 136 px. Other
                        // rows use 0.
                        val offset = when (cached.getOrNull(pos)) {
                            is VariantStory, is QuizItem -> measureItemHeight() + dpToPx(8)
                            else -> 0
                        }
                        // This is posted so the scroll runs on a later main-loop pass instead of
                        // inside onCreate. lm may be null and is handed over as is.
                        recyclerView?.post { scrollAndShowList(lm, pos, offset, this@MainActivity) }
                    } else {
                        // No pending position, make RecyclerView visible immediately
                        Console.log("MainActivity :: onCreate - no pending current item position, making RecyclerView visible immediately")
                        // Without a target position the list is shown and firstFrameReady is set
                        // directly. The branch above leaves both to the posted scroll.
                        recyclerView?.visibility = View.VISIBLE
                        firstFrameReady.set(true)

                        HomeVariantsAdapter.resetCurrentPosition()
                        Console.log("SPLASH_DEBUG :: FIRST_FRAME_READY set to TRUE (no current position)")
                    }

                    Console.log("MainActivity :: onCreate - adapter data already set with proper notifications")
                    val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
                    layoutManager?.setItemPrefetchEnabled(false)
                    layoutManager?.setInitialPrefetchItemCount(0)
                    val firstVisible = layoutManager?.findFirstVisibleItemPosition() ?: -1
                    val lastVisible = layoutManager?.findLastVisibleItemPosition() ?: -1
                    // A value of -1 covers both a missing layout manager and NO_POSITION. The
                    // range is inclusive, so 3..6 refreshes 4 items, and the payload lets bound
                    // rows update partially instead of rebinding fully.
                    if (firstVisible != RecyclerView.NO_POSITION && lastVisible >= firstVisible) {
                        // Refresh the visible range with a specific payload
                        homeAdapter?.notifyItemRangeChanged(firstVisible, lastVisible - firstVisible + 1, "first_frame_refresh")
                    }
                } else {
                    // No cached data, make RecyclerView visible immediately
                    Console.log("SPLASH_DEBUG :: No cached data - making RecyclerView visible immediately")
                    recyclerView?.visibility = View.VISIBLE
                    firstFrameReady.set(true)

                    HomeVariantsAdapter.resetCurrentPosition()
                    Console.log("SPLASH_DEBUG :: FIRST_FRAME_READY set to TRUE (no cache path)")
                }
                clearCheckingActive()
                ensureCurrentItemVisible("onCreate:existingData", true)
            } else {
                // No immediate data to show; allow coordinator to drive loading

                Console.log("MainActivity :: onCreate - no immediate data to show, coordinator will handle loading")
                // Set up a timeout to ensure FIRST_FRAME_READY is set even if no data loads
                recyclerView?.postDelayed({
                    // This fallback forces firstFrameReady after 2000 ms even when the coordinator
                    // delivers nothing. When recyclerView is null nothing is posted and no
                    // fallback runs.
                    forceFirstFrameReady(this@MainActivity)
                }, 2000L) // 2 second timeout
            }
        }
        actionButton = findViewById(R.id.action_button)
        actionButton?.apply {
            visibility = View.GONE
            setOnClickListener { onCurrentItemClick(this@MainActivity, it) }
        }

        // The referral popup is queued only when the unlimited-hearts flag is consumed here.
        if (consumeUnlimitedHeartsFlag()) {
            popupFragments.add(PopupReferralCode())
        }
        Console.log("$message END")
        registerBroadcastReceiver(
            dialogErrorReceiver,
            IntentFilter("MainActivity.Broadcast.Action.Dialog.Error")
        )
        // Action strings must match the senders exactly, or the broadcast never reaches this
        // receiver.
        registerBroadcastReceiver(
            noNotificationsPermissionsBroadcastReceiver,
            IntentFilter().apply {
                addAction("playerService.action.no_notifications_permissions")
            }
        )
        registerBroadcastReceiver(
            progressRefreshBroadcastReceiver,
            IntentFilter().apply { addAction("UserProgressRefreshManager.Progress.Refresh.Completed") }
        )
        titleView = findViewById(DesignR.id.title)
        heartCountView = findViewById(DesignR.id.heart_count)
        durationView = findViewById(DesignR.id.duration)
        titleView2 = findViewById(DesignR.id.subtitle)

        // If onboarding was pending, initialize now that MainActivity is visible
        val onboardingReadyReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                initOnboarding()
            }
        }
        registerBroadcastReceiver(
            onboardingReadyReceiver,
            IntentFilter("OnboardingManager.Action.Onboarding.Ready")
        )
        onboardingReceiver = onboardingReadyReceiver

        // Load last favorited category early so headers reflect it on every launch
        // Use temporary locale to get the correct language for loading the category
        try {
            // Try to get temporary locale first
            val temporaryLocale = try {
                YunoActivity.getCurrent()?.settings?.getContentLanguage()
            } catch (e: Exception) {
                null
            }
            
            // The language is chosen in order: the current YunoActivity's content language, then
            // the locale tag, then "en", with each failing lookup falling through to the next.
            // This gives keys such as favorite_category_id_en. Any other failure in this block is
            // swallowed.
            val lang = temporaryLocale ?: try {
                LocaleManager.obtain().languageTag
            } catch (e: Exception) {
                null
            } ?: "en"
            val keyId = "favorite_category_id_$lang"
            val keyTitle = "favorite_category_title_$lang"
            
            val sm = SettingsManager.obtain()
            val savedId = sm.getValue<String>(keyId, "")
            // An empty value means nothing was saved, so the id and header stay as they are. An id
            // that fails to parse clears currentCategoryId, but the saved title is still shown.
            if (savedId.isNotEmpty()) {
                try {
                    currentCategoryId = UUID.fromString(savedId)
                } catch (e: Exception) {
                    currentCategoryId = null
                }
                val savedTitle = sm.getValue<String>(keyTitle, "")
                onUI(this@MainActivity) {
                    setHeaderText(this@MainActivity, savedTitle)
                }
            }
        } catch (_: Exception) {}

        val provider = CategoriesProvider

        provider.onOnboardingReady()


        val listener = object : CategoriesProvider.CategoryListener {

            override fun onCategoriesLoaded(categories: List<OnboardingCategory>) {
                Console.log("[Category] Provider ready: size=${categories.size}")
                val fav = provider.getFavoriteId()
                // Scroll flags are raised only when the favorite is a category the provider
                // actually has.
                if (fav != null && provider.hasCategory(fav)) {
                    autoScrollAllowed.set(true)
                    scrollGuard.set(true)
                    Console.log("SCROLL_DEBUG :: [STARTUP-CATEGORY-EARLY] Set scroll flags before any UI updates")
                }
                onUI(this@MainActivity) {
                    if (fav == null) {
                        titleView?.text = getString(StringsR.string.default_category_title)
                    } else {
                        val title = provider.getCategoryTitle(fav)
                            ?.takeIf { it.isNotEmpty() }
                            ?: try {
                                val lang = LocaleManager.obtain().languageTag ?: "en"
                                SettingsManager.obtain()
                                    .getValue<String>("favorite_category_title_$lang", "")
                            } catch (_: Exception) {
                                ""
                            }
                        // An empty title leaves titleView's current text as it is.
                        if (title.isNotEmpty()) {
                            titleView?.text = title
                        }
                    }
                }
            }

            override fun onFavoriteChanged(newFav: UUID?) {
                Console.log("[Category] Favorite changed: id=$newFav")
                Console.log("DEBUG_TEST :: MainActivity.onFavoriteChanged() - favoriteId=$newFav, currentCategoryId=$currentCategoryId, startupCacheConsumed=${startupCacheConsumed.get()}")
                
                // Skip reload during startup to prevent duplicate fetches
                // AppContentCoordinator will handle the initial load
                if (!startupCacheConsumed.get()) {
                    Console.log("[Category] Favorite changed during startup - skipping reload (AppContentCoordinator will handle it)")
                    Console.log("DEBUG_TEST :: MainActivity.onFavoriteChanged() - SKIPPING reload during startup")
                    return
                }
                // Ids the provider does not know are stored as null, while the title below still
                // uses newFav.
                if (newFav != currentCategoryId) {
                    currentCategoryId = if (provider.hasCategory(newFav)) newFav else null

                    suppressScroll = true

                    autoScrollAllowed.set(true)
                    scrollGuard.set(true)
                    Console.log("SCROLL_DEBUG :: [FAVORITE-CHANGED] Set scroll flags before onUI block to prevent premature scroll")
                    onUI(this@MainActivity) {
                        val title =
                            if (newFav == null) getString(StringsR.string.default_category_title) else provider.getCategoryTitle(
                                newFav
                            )
                                ?.takeIf { it.isNotEmpty() }
                                ?: try {
                                    val lang = LocaleManager.obtain().languageTag ?: "en"
                                    SettingsManager.obtain().getValue<String>(
                                        "favorite_category_title_$lang",
                                        ""
                                    )
                                } catch (_: Exception) {
                                    ""
                                }
                        // Unlike onCategoriesLoaded, an empty result here replaces the title with
                        // the default string.
                        if (title.isEmpty()) {
                            titleView?.text = getString(StringsR.string.default_category_title)
                        } else {
                            titleView?.text = title
                        }
                    }
                    Console.log("DEBUG_TEST :: MainActivity.onFavoriteChanged() - calling reloadHomepageForCurrentCategory()")
                    reloadHomepageForCurrentCategory2()
                }
            }

        }
        categoryListener = listener
        provider.addListener(listener)
        resolveCurrentCategoryIdFromCacheIfNeeded()
        exec {

            initOnboarding()
        }
        // Ensure categories are loaded
        CoroutineScope(Dispatchers.Main).launch {

            // If reading settings throws, only the locale tag is tried again, then "en".
            val locale = try {
                val yunoSettings = YunoActivity.getCurrent()?.settings
                yunoSettings?.getContentLanguage() ?: LocaleManager.obtain().languageTag ?: "en"
            } catch (e: Exception) {
                LocaleManager.obtain().languageTag ?: "en"
            }

            // Load the categories if needed
            Console.log("MainActivity :: Categories :: Language = $locale")
            CategoriesProvider.initializeIfNeeded()
        }

        // Use the current item from the ContentManager cache for immediate positioning
        var startupCurrentItem = try {
            // A failed cache read is logged and treated as no current item.
            ContentManager.obtain().getCachedCurrentItem()
        } catch (e: Exception) {
            Console.error("Failed to get current item from ContentManager cache", e)
            null
        }

        if (startupCurrentItem != null) {
            Console.log("Using cached current item for immediate positioning: $startupCurrentItem")
            YunoActivity.setCurrentItem(startupCurrentItem)
            // The scroll button is flagged visible only when a cached current item exists.
            isScrollButtonVisible = true
            onCurrentItemLoaded()
        }

        // Track if this MainActivity instance has already applied category filter
        categoryFilterApplied.set(false)

        // Check if we're in forceFresh mode from language change
        val startForceFresh = try { SettingsManager.obtain().getValue("language_change_in_progress", false) } catch (_: Exception) { false }
        if (startForceFresh) {
            Console.log("[Coordinator] language_change_in_progress=true -> forceFresh path")
        }

        if (startupCacheConsumed.get()) {
            Console.log("MainActivity :: onCreate - StartupHomeCache was consumed, but still starting AppContentCoordinator for background refresh")
        }
        Console.log("DEBUG_TEST :: MainActivity.onCreate() - About to start AppContentCoordinator")
        Console.log("DEBUG_TEST :: MainActivity.onCreate() - startForceFresh: $startForceFresh")

        // Call AppContentCoordinator directly
        try {
            Console.log("DEBUG_TEST :: MainActivity.onCreate() - About to call AppContentCoordinator directly")
            Console.log("DEBUG_TEST :: MainActivity.onCreate() - AppContentCoordinator class: ${AppContentCoordinator::class.java.name}")
            Console.log("DEBUG_TEST :: MainActivity.onCreate() - AppContentCoordinator methods: ${AppContentCoordinator::class.java.declaredMethods.map { it.name }}")

            // The language-change flag picks the delegate. After a language change refresh loads
            // fresh content and validates ids; startOnAppLaunch shows the cache and does not check.
            if (startForceFresh) {
                Console.log("DEBUG_TEST :: MainActivity.onCreate() - Calling AppContentCoordinator.refresh")
                AppContentCoordinator.refresh(object : AppContentCoordinator.Delegate {
            override fun fetchFavoriteId(callback: (UUID?) -> Unit) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.fetchFavoriteId() - called")
                val known = provider.getFavoriteId()
                // A known favorite is returned at once. Otherwise the callback waits for
                // handleHomeEvent and reads again, which can still give null.
                if (known != null) { callback(known); return }
                handleHomeEvent { callback(provider.getFavoriteId()) }
            }

            override fun showCachedHomepageIfAny() {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.showCachedHomepageIfAny() - called")
                Console.log("[Coordinator] showCachedHomepageIfAny()")
                // A running category reload takes precedence, and cached data is not shown while
                // it runs.
                if (categoryChangeInProgress) {
                    Console.log("[Coordinator] showCachedHomepageIfAny - Skipping, reload already in progress")
                    return
                }
                // Capture the category ID at the start
                val categoryToPreserve = currentCategoryId
                // The category is captured before the async load so the callback can compare it
                // with currentCategoryId and drop a result that arrives after the category has
                // changed.
                val catId = categoryToPreserve

                if (catId != null) {
                    loadHomepageVariantFiltered(catId, true) { cachedVariants ->
                        if (catId != currentCategoryId) {
                            Console.log("[Coordinator] showCachedHomepageIfAny - DISCARDED cached data, category changed from $catId to $currentCategoryId")
                            return@loadHomepageVariantFiltered  // Ignore stale cache
                        }

                        onUI(this@MainActivity) {

                            val data = cachedVariants

                            if (data.isNotEmpty()) {
                                Console.log("[Coordinator] showCachedHomepageIfAny - Showing cached data: ${data.size} items")

                                convertToDisplayItemsAsync(data) { adapterData ->

                                    val pos = indexOfCurrentCategory(adapterData)

                                    // Layout is suppressed while the list is pre-positioned and
                                    // the new data is set, so no frame is drawn with the new items
                                    // at the old scroll position. It is released right after
                                    // setData.
                                    recyclerView?.suppressLayout(true)

                                    if (pos != null && pos >= 0) {
                                        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
                                        // Scrolling before setData makes the first layout of the
                                        // new items land on pos with zero offset. A null or
                                        // negative position leaves the scroll where it was.
                                        layoutManager?.scrollToPositionWithOffset(pos, 0)
                                        Console.log("CATEGORY_DEBUG :: showCachedHomepageIfAny :: Pre-positioned to $pos before setData")
                                    }

                                    homeAdapter?.setData(adapterData)

                                    recyclerView?.suppressLayout(false)

                                    if (pos != null && pos >= 0) {
                                        // Here scrollGuard is raised only when a target exists.
                                        // The launch delegate instead lowers it unconditionally
                                        // before setData.
                                        scrollGuard.set(true)
                                    }

                                    pendingScrollPosition = pos

                                    updateTitle(this@MainActivity, "showCachedHomepageIfAny")

                                    val title = provider.getCategoryTitle(catId)

                                    if (title != null && title.isNotEmpty()) {
                                        titleView?.text = title
                                    }
                                }

                            } else {
                                Console.log("[Coordinator] showCachedHomepageIfAny - No cached data, showing loading")
                                // An empty cache or a missing category shows loading here. The
                                // launch delegate only logs in both cases.
                                showLoading(true, "showCachedHomepageIfAny - no cache")
                            }
                        }
                    }
                } else {
                    Console.log("[Coordinator] showCachedHomepageIfAny - No category set, showing loading")
                    onUI(this@MainActivity) {
                        showLoading(true, "showCachedHomepageIfAny - no category")
                    }
                }
            }

            override fun loadHomepage(forceFresh: Boolean) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.loadHomepage() - called with forceFresh=$forceFresh")
                Console.log("[Coordinator] loadHomepage(forceFresh=$forceFresh)")
                // A load is forced when asked or when nothing is shown: forceFresh=false with 0
                // items or no adapter gives true, with 12 items gives false. suppressScroll takes
                // the same value.
                val shouldForce = if (forceFresh) true else (homeAdapter?.itemCount ?: 0) == 0
                Console.log("[Coordinator] loadHomepage - shouldForceFresh=$shouldForce (forceFresh=$forceFresh, adapterEmpty=${(homeAdapter?.itemCount ?: 0) == 0})")
                suppressScroll = shouldForce
                reloadHomepageForCurrentCategory2()
            }

            override fun setCurrentCategory(categoryId: UUID?) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.setCurrentCategory() - called with id=$categoryId")
                Console.log("[Coordinator] setCurrentCategory=$categoryId")

                // This delegate drops ids the provider does not know and stores null instead. The
                // launch delegate stores the id unchecked.
                currentCategoryId = if (provider.hasCategory(categoryId)) categoryId else null
            }

            override fun setTitleFor(categoryId: UUID?) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.setTitleFor() - called with id=$categoryId")
                Console.log("[Coordinator] setTitleFor id=$categoryId")
                // Only a null provider title falls back to the saved per-language title. An empty
                // one goes straight to the default string below.
                val title = provider.getCategoryTitle(categoryId) ?: try {
                    val lang = LocaleManager.obtain().languageTag ?: "en"
                    SettingsManager.obtain().getValue<String>("favorite_category_title_$lang", "")
                } catch (_: Exception) {
                    ""
                }

                Console.log("[Coordinator] computedTitle='$title'")
                onUI(this@MainActivity) {

                    titleView?.text = title.ifEmpty { getString(StringsR.string.default_category_title) }
                }
            }
        })
            } else {
                Console.log("DEBUG_TEST :: MainActivity.onCreate() - Calling AppContentCoordinator.startOnAppLaunch")
                try {
                    AppContentCoordinator.startOnAppLaunch(object : AppContentCoordinator.Delegate {
            override fun fetchFavoriteId(callback: (UUID?) -> Unit) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.fetchFavoriteId() - called")
                Console.log("DEBUG_TEST :: MainActivity.fetchFavoriteId() - called")
                val known = provider.getFavoriteId()
                Console.log("DEBUG_TEST :: MainActivity.fetchFavoriteId() - known favorite: $known")
                if (known != null) { 
                    Console.log("DEBUG_TEST :: MainActivity.fetchFavoriteId() - returning known favorite: $known")
                    callback(known)
                    return
                }
                handleHomeEvent { callback(provider.getFavoriteId()) }
            }

            override fun showCachedHomepageIfAny() {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.showCachedHomepageIfAny() - called")
                Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - called")
                Console.log("[Coordinator] showCachedHomepageIfAny()")
                if (categoryChangeInProgress) {
                    Console.log("[Coordinator] showCachedHomepageIfAny - Skipping, reload already in progress")
                    Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - skipping, reload in progress")
                    return
                }
                val catId = currentCategoryId
                if (catId != null) {
                    Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - currentCategoryId: $catId")
                    loadHomepageVariantFiltered(catId, true) { variants ->
                        if (catId != currentCategoryId) {
                            Console.log("[Coordinator] showCachedHomepageIfAny - DISCARDED cached data, category changed from $catId to $currentCategoryId")
                            Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - DISCARDED, category changed from $catId to $currentCategoryId")
                            return@loadHomepageVariantFiltered  // Ignore stale cache
                        }
                        Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - cachedVariants: ${variants.size}")
                        onUI(this@MainActivity) {
                            val cachedVariants = variants
                            if (cachedVariants.isNotEmpty()) {
                                Console.log("[Coordinator] showCachedHomepageIfAny - Showing cached data: ${cachedVariants.size} items")
                                Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - showing ${cachedVariants.size} cached items")
                                convertToDisplayItemsAsync(cachedVariants) {
                                    val adapterData = it
                                    Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - adapterData: ${adapterData.size}")
                                    // Unlike the force-fresh path, the guard is lowered and
                                    // positioning is left to pendingScrollPosition and the refresh
                                    // request that follows.
                                    scrollGuard.set(false)

                                    pendingScrollPosition = indexOfCurrentCategory(adapterData)
                                    homeAdapter?.setData(adapterData)
                                    requestRefresh("showCachedHomepageIfAny", false)
                                    updateTitle(this@MainActivity, "showCachedHomepageIfAny")
                                    val titleCandidate = provider.getCategoryTitle(catId)
                                    if (titleCandidate != null && titleCandidate.isNotEmpty()) {
                                        titleView?.text = titleCandidate
                                    }
                                }
                            } else {
                                Console.log("[Coordinator] showCachedHomepageIfAny - No cached data available")
                                Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - no cached data available")
                            }
                        }
                    }
                } else {
                    Console.log("[Coordinator] showCachedHomepageIfAny - No current category, skipping")
                    Console.log("DEBUG_TEST :: MainActivity.showCachedHomepageIfAny() - no current category, skipping")
                }
            }

            override fun loadHomepage(forceFresh: Boolean) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.loadHomepage() - called with forceFresh=$forceFresh")
                Console.log("DEBUG_TEST :: MainActivity.loadHomepage() - called with forceFresh=$forceFresh")
                Console.log("[Coordinator] loadHomepage(forceFresh=$forceFresh)")
                val shouldForce = if (forceFresh) true else (homeAdapter?.itemCount ?: 0) == 0
                Console.log("[Coordinator] loadHomepage - shouldForceFresh=$shouldForce (forceFresh=$forceFresh, adapterEmpty=${(homeAdapter?.itemCount ?: 0) == 0})")
                Console.log("DEBUG_TEST :: MainActivity.loadHomepage() - shouldForceFresh=$shouldForce")
                suppressScroll = shouldForce
                Console.log("DEBUG_TEST :: MainActivity.loadHomepage() - calling reloadHomepageForCurrentCategory()")
                reloadHomepageForCurrentCategory2()
            }

            override fun setCurrentCategory(categoryId: UUID?) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.setCurrentCategory() - called with id=$categoryId")
                Console.log("DEBUG_TEST :: MainActivity.setCurrentCategory() - called with id=$categoryId")
                Console.log("[Coordinator] setCurrentCategory=$categoryId")

                // The id is stored without checking the provider, unlike the force-fresh delegate.
                // A title is pushed only when the provider yields a non-empty one.
                currentCategoryId = categoryId
                Console.log("DEBUG_TEST :: MainActivity.setCurrentCategory() - currentCategoryId set to: $currentCategoryId")
                
                // Load title immediately
                if (categoryId != null) {
                    // Any failure from the provider counts as an empty title, so nothing is
                    // written.
                    val titleCandidate = try { provider.getCategoryTitle(categoryId) } catch (_: Exception) { "" }
                    Console.log("DEBUG_TEST :: MainActivity.setCurrentCategory() - titleCandidate: $titleCandidate")
                    if (titleCandidate != null && titleCandidate.isNotEmpty()) {
                        onUI(this@MainActivity) { titleView?.text = titleCandidate }
                    }
                }
            }

            override fun setTitleFor(categoryId: UUID?) {
                Console.log("DEBUG_TEST :: AppContentCoordinator.Delegate.setTitleFor() - called with id=$categoryId")
                Console.log("[Coordinator] setTitleFor id=$categoryId")
                // A null id leaves the title untouched here, while the force-fresh delegate shows
                // the default title.
                categoryId?.let { catId ->
                    val titleCandidate = try { provider.getCategoryTitle(catId) } catch (_: Exception) { "" }
                    Console.log("[Coordinator] computedTitle='$titleCandidate'")
                    onUI(this@MainActivity) {
                        titleView?.text = if (titleCandidate.isNullOrEmpty()) {
                            getString(StringsR.string.default_category_title)
                        } else {
                            titleCandidate
                        }
                    }
                }
            }
        })
                } catch (e: Exception) {
                    // Failures of startOnAppLaunch are caught here, and the outer catch covers
                    // refresh. Either way onCreate goes on to clear the flag and
                    // observe progress.
                    Console.log("DEBUG_TEST :: MainActivity.onCreate() - Exception in AppContentCoordinator.startOnAppLaunch", e)
                    Console.log("DEBUG_TEST :: MainActivity.onCreate() - Exception in AppContentCoordinator.startOnAppLaunch: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Console.log("DEBUG_TEST :: MainActivity.onCreate() - Exception in starter.invoke()", e)
            Console.log("DEBUG_TEST :: MainActivity.onCreate() - Exception in starter.invoke(): ${e.message}")
        }

        // Reset the flag after starting forceFresh
        if (startForceFresh) {
            try {
                // This one-shot flag is cleared after the coordinator start even if that start
                // threw, so the next launch takes startOnAppLaunch. A failure writing it is
                // ignored.
                SettingsManager.obtain().putValue("language_change_in_progress", false)
            } catch (_: Exception) {
            }
        }

        Console.log("MainActivity :: onCreate - adapter count: ${homeAdapter?.itemCount}, letting coordinator handle loading")

        viewModel.progress.observe(this@MainActivity) { progress ->
            observeProgress(this@MainActivity, progress)
        }

        exec {

            clearCoverImmediately()
        }
    }

    override fun onDestroy() {

        Console.log("KP_DEBUG_LIFECYCLE :: MainActivity.onDestroy: hashCode=${hashCode()}, viewModel.hashCode=${viewModel.hashCode()}")

        val tag = "MAIN_ACT :: onDestroy ::"

        Console.log("$tag START")

        // Each receiver is unregistered in its own try, because unregisterReceiver throws for a
        // receiver that is not registered and one failure must not skip the others.
        try {

            unregisterReceiver(dialogErrorReceiver)
        } catch (e: Exception) {

            Console.error("$tag Error unregistering dialogErrorReceiver", e)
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

        try {

            onboardingReceiver?.let { unregisterReceiver(it) }
        } catch (e: Exception) {

            Console.error("$tag Error unregistering onboardingReadyReceiver", e)
        }

        categoryListener?.let { CategoriesProvider.removeListener(it) }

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

        Console.log("KP_DEBUG_LIFECYCLE :: MainActivity.onPause: hashCode=${hashCode()}, viewModel.hashCode=${viewModel.hashCode()}")

        Console.log("MAIN_ACT :: Pause")

        stopBackgroundWork()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {

        super.onPostCreate(savedInstanceState)

        // backPressed is still false only before the first onPostResume of the process, so the
        // notifications permission check runs just once per process.
        if (!backPressed.get()) {

            checkNotificationsPermission(false)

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
                val onboardingReady = !OnboardingManager.instance.isLoading()

                if (onboardingReady) {

                    Console.log("[Category] Onboarding already loaded; applying favorite immediately")

                    val user = try {
                        UserManager.instance.getUser("MainActivity.fastPath", false)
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

                registerBroadcastReceiver(object : BroadcastReceiver() {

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

                                    UserManager.instance.getUser("MainActivity.onboardingReady", false)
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

                                    reloadHomepageForCurrentCategory2()

                                    handleHomeEvent(callback = TitleCallback(this@MainActivity))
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

            postScrollUpdate(activity = this)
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
                    ContentManager.instance.obtainQuizesStatuses("", object : ResultHandler<List<QuizStatus>> {

                        override fun onSuccess(value: List<QuizStatus>?) {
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

        enableTopBarFilter("onPostResume")

        // If adapter is empty and no category is known, trigger a fallback unfiltered homepage fetch
        try {

            val noItems = (homeAdapter?.itemCount ?: 0) == 0
            val alreadyLoadingFromCache = (currentStoryId != null)
            val hasValidFav = CategoriesProvider.run { hasCategory(getFavoriteId()) }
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
                        convertToDisplayItemsAsync(startupOptimizedList) { adapterData ->

                            // Skip if adapter already has the same number of items to prevent double-initialization
                            val currentItemCount = homeAdapter?.itemCount ?: 0

                            // Equal counts are taken as a duplicate delivery even if the contents
                            // differ, so a same-sized list is never applied.
                            if (currentItemCount == adapterData.size) {

                                if (loggingEnabled.get()) Console.log("MainActivity :: onPostResume :: Skipping duplicate setData (${adapterData.size} items)")

                                return@convertToDisplayItemsAsync
                            }

                            backendUpdateAllowed.set(false)
                            currentItemIndex = indexOfCurrentCategory(adapterData)

                            // The replacement is posted to the RecyclerView's thread, and layout
                            // is suppressed around setData so no layout pass runs on a
                            // half-replaced list.
                            recyclerView?.post {

                                recyclerView?.suppressLayout(true)

                                homeAdapter?.setData(adapterData)

                                recyclerView?.suppressLayout(false)

                                // The second post runs the refresh and title update after the
                                // replacement has been queued and laid out.
                                recyclerView?.post {

                                    requestRefresh(origin = "onPostResume:tempUnfiltered", limit = false)
                                    updateTitle(this@MainActivity, text = "onPostResume - temp unfiltered")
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

        Console.log("KP_DEBUG_LIFECYCLE :: MainActivity.onResume: hashCode=${hashCode()}, viewModel.hashCode=${viewModel.hashCode()}")

        val resumeProgressValue = viewModel.currentProgress

        Console.log("KP_DEBUG :: onResume: currentProgress=$resumeProgressValue")

        Console.log("TAB_SWITCH_DEBUG :: onResume called - adapter.itemCount=${homeAdapter?.itemCount ?: 0}, recyclerView.firstVisible=${(recyclerView?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()}")

        Console.log("MAIN_ACT :: onResume: ${hashCode()}")

        val playerService = PlayerService.ServiceHolder

        if (!playerService.hasService()) {

            Console.log("MAIN_ACT :: PlayerService unavailable on resume, attempting recovery")

            try {

                // The playback position is restored only after a successful recovery; a failed
                // restore is logged and does not undo the recovery.
                val recovered = playerService.recoverService(this@MainActivity)

                if (recovered) {

                    Console.log("MAIN_ACT :: PlayerService recovery successful")

                    try {

                        playerService.getServiceOrNull()?.restorePlaybackPosition()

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

        viewModel.loadProgress(forceUpdate = true)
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
            if (currentCategoryId == null && noItems && !CategoriesProvider.run { hasCategory(getFavoriteId()) }) {

                Console.log("$tag Temporary fallback :: no valid favorite yet -> load UNFILTERED homepage once")
                fetchHomepageVariants(object : ResultHandler<List<HomeVariant>?> {
                    override fun onSuccess(value: List<HomeVariant>?) {

                        val list = value ?: emptyList()

                        if (list.isNotEmpty()) {

                            convertToDisplayItemsAsync(list) { adapterData ->

                                backendUpdateAllowed.set(false)
                                currentItemIndex = indexOfCurrentCategory(adapterData)

                                recyclerView?.post {

                                    recyclerView?.suppressLayout(true)

                                    homeAdapter?.setData(adapterData)

                                    recyclerView?.suppressLayout(false)

                                    recyclerView?.post {

                                        requestRefresh(origin = "onReloadCompleted:tempUnfiltered", limit = false)
                                        updateTitle(this@MainActivity, text = "onReloadCompleted - temp unfiltered fallback")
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

            loadInBackground(category = "onReloadCompleted: ALREADY FILTERED and user changed category")

            notifyAdapterChanged()

        } else {

            Console.log("$tag Apply category filter - first launch or category changed")

            AsyncExecutor.exec {

                loadProviderFavorite(tag = tag, activity = this)
            }
        }
    }

    override fun fetchUser(onResult: (User) -> Unit) {

        CoroutineScope(Dispatchers.Main).launch {

            userFromRepositoryCoroutine { it?.let(onResult) }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onComplete(contentId: UUID?) {

        Console.log("INSTANT_FEEDBACK :: onPlayEnded called for story: $contentId")

        onPlaybackStopped()

        if (contentId != null) {

            try {

                Console.log("INSTANT_FEEDBACK :: START - Applying instant optimistic update")

                val story = findItemById(contentId)

                // A missing story or null duration gives 0, which skips the optimistic update,
                // because the synthetic status uses the duration as its progress.
                val duration = story?.duration?.toFloat() ?: 0f

                if (duration > 0) {

                    val syntheticDone = StoryStatus(
                        duration,
                        "done",
                        contentId
                    )

                    Console.log("INSTANT_FEEDBACK :: Created synthetic done status: progress=$duration, state=done")

                    // Marks the story pending before the cache is rebuilt, so a later status list
                    // that still says "listening" keeps the synthetic done state.
                    ContentManager.supply().addPendingStory(contentId)

                    Console.log("INSTANT_FEEDBACK :: Added $contentId to synthetic tracking")

                    val insertionStart = System.currentTimeMillis()

                    val currentStatuses = ContentManager.supply().getStoryStatusesList(true) ?: emptyList()

                    // Any existing status for this story is replaced, not duplicated. With 5
                    // statuses that include it the total stays 5; with 5 that don't, it becomes 6.
                    val updatedStatuses = currentStatuses.filter { it.storyId != contentId } + syntheticDone
                    Console.log(
                        "INSTANT_FEEDBACK :: Merging synthetic status with ${currentStatuses.size} existing statuses -> ${updatedStatuses.size} total"
                    )

                    VariantStory.rebuildStoryCache(updatedStatuses)

                    val insertionTime = System.currentTimeMillis() - insertionStart

                    Console.log("INSTANT_FEEDBACK :: StoryCache updated in ${insertionTime}ms - badge shows DONE instantly")

                    val currentStoryId = YunoActivity.getCurrentItem()?.storyId

                    if (currentStoryId == contentId) {

                        Console.log("INSTANT_FEEDBACK :: This is the current story - moving to next immediately")

                        val allPlaylists = ContentManager.supply()
                            .getHomepageVariants(true)
                            .asSequence()
                            .flatMap { section -> section.playlists?.asSequence() ?: emptySequence() }
                            .toList()

                        val containingPlaylist = allPlaylists.firstOrNull { playlist ->
                            playlist.storiesList?.any { it.storyId == contentId } == true
                        }

                        if (containingPlaylist != null) {

                            val stories = containingPlaylist.storiesList ?: emptyList()

                            val currentIndex = stories.indexOfFirst { it.storyId == contentId }

                            // A story that is not last moves to the next story. The last one moves
                            // to the playlist quiz, and only if the playlist has one.
                            if (currentIndex >= 0 && currentIndex < stories.size - 1) {

                                val nextStory = stories[currentIndex + 1]

                                Console.log("INSTANT_FEEDBACK :: Moving to next story INSTANTLY: ${nextStory.storyId}")

                                YunoActivity.setCurrentItem(CurrentItem(null, nextStory.storyId))

                                homeAdapter?.determineCurrentItemAsync(false)

                                Console.log("INSTANT_FEEDBACK :: Current item moved INSTANTLY - no delay!")

                            } else if (currentIndex == stories.size - 1) {

                                val playlistQuizId = containingPlaylist.quiz?.id

                                Console.log("INSTANT_FEEDBACK :: Last story in playlist - checking for playlist quiz: $playlistQuizId")

                                if (playlistQuizId != null) {

                                    // A story with quiz questions counts as complete only when its quiz is finished
                                    val allStoryQuizzesComplete = stories.all { story ->

                                        if ((story.numberOfStoryQuizQuestions?.toLong() ?: 0L) > 0L) {

                                            // A story that has quiz questions but no id counts as
                                            // incomplete, which blocks the move to the playlist
                                            // quiz.
                                            val storyId = story.storyId ?: return@all false

                                            getQuizById(storyId)?.isFinished() == true

                                        } else {

                                            true
                                        }
                                    }

                                    Console.log("INSTANT_FEEDBACK :: All story quizzes complete: $allStoryQuizzesComplete")

                                    if (allStoryQuizzesComplete) {

                                        // The playlist quiz is loaded through the story lookup. If
                                        // it can't be found, the current item stays on the
                                        // finished story.
                                        val quizObject =
                                            ContentManager.supply().obtainQuiz(playlistQuizId)

                                        if (quizObject != null) {

                                            Console.log("INSTANT_FEEDBACK :: Moving to playlist quiz INSTANTLY: $playlistQuizId")

                                            YunoActivity.setCurrentItem(CurrentItem(quizObject, null))

                                            homeAdapter?.determineCurrentItemAsync(false)

                                            Console.log("INSTANT_FEEDBACK :: Current item moved to playlist quiz INSTANTLY!")

                                        } else {

                                            Console.log("INSTANT_FEEDBACK :: Could not fetch full quiz object for $playlistQuizId")
                                        }

                                    } else {

                                        Console.log("INSTANT_FEEDBACK :: Not moving to playlist quiz yet - some story quizzes incomplete")
                                    }

                                } else {

                                    Console.log("INSTANT_FEEDBACK :: No playlist quiz available")
                                }

                            } else {

                                Console.log("INSTANT_FEEDBACK :: Story not found in playlist")
                            }
                        }

                    } else {

                        Console.log("INSTANT_FEEDBACK :: Not the current story (current=$currentStoryId, ended=$contentId)")
                    }

                    val adapter = homeAdapter

                    // The "update_state" payload lets rows rebind only their state instead of a
                    // full rebind; nothing happens when the adapter is not set.
                    adapter?.notifyItemRangeChanged(

                        0, adapter?.itemCount ?: 0, "update_state"
                    )

                    Console.log("INSTANT_FEEDBACK :: UI notified INSTANTLY - badges and current item updated with ZERO delay!")

                } else {

                    Console.log("INSTANT_FEEDBACK :: Story duration is 0 or null - skipping instant update")
                }

            } catch (e: Exception) {

                Console.error("INSTANT_FEEDBACK :: Failed to apply instant update", e)
            }
        }

        super.onComplete(contentId)

        notifyAdapterChanged()

        contentId?.let { storyId ->

            showPostPlayPopups(storyId)
        }

        // The cache is invalidated first so the following progress request returns fresh data; its
        // errors are ignored.
        UserRepository.invalidateProgressCache(applicationContext)

        getProgress("onPlayEnded", object : ResultHandler<Progress> {

            override fun onError(error: Throwable) {

            }

            override fun onSuccess(progress: Progress?) {

                if (progress != null) {

                    onUiThread { viewModel.saveProgress(progress) }
                }
            }
        })

        val player = currentPlayer

        if (player?.isAutoPlayDisabled() == true) {

            Console.log("MainActivity :: onPlayEnded :: Auto-play is OFF, scheduling main player close")

            // Closing is posted to the main looper 800 ms later instead of happening at once; this
            // runs only when auto-play is off.
            Handler(Looper.getMainLooper()).postDelayed({

                closeMainPlayer(this)

            }, 800)
        }
    }

    override fun onSecondaryPlayerOpen(playerView: PlayerView) {

        super.onSecondaryPlayerOpen(playerView)

        updateScrollButtonState()
    }

    override fun onSecondaryPlayerClick(playerView: PlayerView) {

        super.onSecondaryPlayerClick(playerView)

        // The secondary player is closed before the primary opens. Illegal state or argument
        // errors from open() are only logged.
        secondaryPlayerView?.close()

        try {

            primaryPlayerView?.open()

        } catch (e: IllegalStateException) {

            Console.error(e)

        } catch (e: IllegalArgumentException) {

            Console.error(e)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onStoryStatusesAvailable(statuses: List<StoryStatus>) {

        val startTime = System.currentTimeMillis()

        Console.log("PERF_CALLBACK: onStoryStatusesAvailable START - ${statuses.size} statuses, isScrolling=${HomeVariantsAdapter.isScrolling()}")

        super.onStoryStatusesAvailable(statuses)

        val superTime = System.currentTimeMillis() - startTime

        Console.log("PERF_CALLBACK: super.onStoryStatusesAvailable took ${superTime}ms")

        try {

            // A status that is not done counts as done once progress reaches 99% of the story
            // duration. For a 300 s story, progress 297 gives 0.99 and is upgraded, while 296
            // gives about 0.987 and is not. The duration > 0 check keeps a missing story from
            // being divided by zero.
            val optimisticStatuses = statuses.map { status ->

                if (status.storyId != null &&
                    status.progressState != "done" &&
                    status.progress != null) {

                    val story = findItemById(status.storyId!!)

                    val duration = story?.duration?.toFloat() ?: 0f

                    if (duration > 0 && status.progress!! / duration >= 0.99f) {

                        Console.log("OPTIMISTIC_UPDATE :: Upgrading story ${status.storyId} from 'listening' to 'done' (${status.progress}/$duration = ${status.progress!!.toFloat() / duration * 100}%)")

                        StoryStatus(
                            status.progress,
                            "done",
                            status.storyId
                        )

                    } else {

                        status
                    }

                } else {

                    status
                }
            }

            val taskStartTime = System.currentTimeMillis()

            val currentStatuses = ContentManager.supply().getStoryStatusesList(true) ?: emptyList()

            // The cached statuses are read before updateStatuses replaces them, so a synthetic
            // done status set earlier is still visible here.
            val currentStatusMap = currentStatuses.associateBy { it.storyId }

            // Synthetic "done" statuses are kept until the backend reports the story as done
            val mergedStatuses = optimisticStatuses.map { status ->

                val storyId = status.storyId ?: return@map status

                if (!ContentManager.supply().isStoryPending(storyId)) {

                    status

                } else if (status.progressState == "done") {

                    ContentManager.supply().removePendingStory(storyId)

                    Console.log("OPTIMISTIC_UPDATE :: Backend confirmed done for $storyId - removing from synthetic tracking")

                    status

                } else {

                    val existingStatus = currentStatusMap[storyId]

                    if (existingStatus?.progressState == "done") {

                        Console.log("OPTIMISTIC_UPDATE :: Preserving synthetic done status for $storyId (backend not confirmed yet)")

                        existingStatus

                    } else {

                        val story = findItemById(storyId)

                        val duration = story?.duration?.toFloat() ?: 0f

                        StoryStatus(
                            duration,
                            "done",
                            storyId
                        )
                    }
                }
            }

            VariantStory.rebuildStoryCache(mergedStatuses)

            val taskDuration = System.currentTimeMillis() - taskStartTime

            Console.log("OPTIMISTIC_UPDATE :: StoryCache rebuilt in ${taskDuration}ms - badges show instantly")

            val adapter = homeAdapter

            adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 0, "update_state")

            Console.log("OPTIMISTIC_UPDATE :: UI notified - badges updated instantly")

        } catch (e: Exception) {

            Console.error("OPTIMISTIC_UPDATE :: Failed", e)
        }

        // The data source gets the raw backend statuses, not the merged ones, and gets them even
        // if the merge above failed.
        dataSource.submitStatus(statuses)

        val totalTime = System.currentTimeMillis() - startTime

        Console.log("PERF_CALLBACK: onStoryStatusesAvailable END - ${totalTime}ms total on main thread")
    }

    override fun useCachedData() {

        Console.log("MainActivity: Using partial cache")

        exec {

            applyPartialCache(this@MainActivity)
        }
    }

    override fun onUserSet() {

        super.onUserSet()

        fetchLeaderboard {

            postDeferredRun(this)
        }
    }

    private val categoryChanged = AtomicBoolean(false)

    private var currentItemIndex: Int? = null

    // Set when a reload should not move the list; the next data update leaves the position alone.
    private var suppressScroll = false

    private var onboardingReceiver: BroadcastReceiver? = null

    private var categoryListener: CategoriesProvider.CategoryListener? = null

    /**
     * Shows the error a quiz screen broadcasts ("MainActivity.Broadcast.Action.Dialog.Error"),
     * with the title and message it puts in the extras.
     */
    private val dialogErrorReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            val title = intent?.getStringExtra("MainActivity.Broadcast.Extra.Dialog.Title")
            val message = intent?.getStringExtra("MainActivity.Broadcast.Extra.Dialog.Message")

            onUiThread(this@MainActivity) {

                closeDialog()

                popupDialog = AlertDialog.Builder(this@MainActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
        }
    }

    // The broadcasts come from this app only, so the receiver is not exported.
    private fun registerBroadcastReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {

        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun closeDialog() {

        popupDialog?.dismiss()
        popupDialog = null
    }

    private fun clearCoverImmediately() {

        runOnUiThread { coverView?.visibility = View.GONE }
    }

    private fun showLoading(show: Boolean, reason: String) {

        Console.log("MainActivity :: showLoading($show) :: $reason")
        viewModel.setLoading(show)
    }

    private fun getFavoriteCategoriesCallback(): ResultHandler<OnboardingCategory> = TitleCallback(this)

    // RECOMMENDED has no category of its own; its title follows the favorite category.
    private fun loadOnboardingAsync(callback: ResultHandler<OnboardingCategory>) {

        loadFavoriteCategoryAsync(CategoriesProvider.getFavoriteId(), callback)
    }

    private fun loadFavoriteCategoryAsync(categoryId: UUID?, callback: ResultHandler<OnboardingCategory>) {

        exec {

            try {

                if (categoryId == null) {

                    callback.onSuccess(null)

                } else {

                    callback.onSuccess(OnboardingManager.obtain().getOnboardingCategory2(categoryId, true))
                }

            } catch (e: Throwable) {

                callback.onError(e)
            }
        }
    }

    private fun handleHomeEvent(callback: ResultHandler<OnboardingCategory>) {

        loadOnboardingAsync(callback)
    }

    /**
     * Runs `onReady` once the categories are loaded or the favorite changes, whichever comes
     * first. The listener removes itself, so `onReady` runs once.
     */
    private fun handleHomeEvent(onReady: () -> Unit) {

        CategoriesProvider.addListener(object : CategoriesProvider.CategoryListener {

            override fun onCategoriesLoaded(categories: List<OnboardingCategory>) {

                CategoriesProvider.removeListener(this)
                onReady()
            }

            override fun onFavoriteChanged(id: UUID?) {

                CategoriesProvider.removeListener(this)
                onReady()
            }
        })
    }

    private fun waitForCategory(isChange: Boolean, caller: String) {

        Console.log("MainActivity :: waitForCategory :: $caller")

        showLoading(true, caller)

        handleHomeEvent {

            val favoriteId = CategoriesProvider.getFavoriteId()

            if (favoriteId != null) {

                currentCategoryId = favoriteId
                categoryChanged.set(isChange)

                onUiThread(this@MainActivity) { reloadHomepageForCurrentCategory2() }
            }
        }
    }

    private fun startHomePageLoading(from: String, reloadImmediately: Boolean, force: Boolean = false) {

        Console.log("MainActivity :: startHomePageLoading :: from='$from', reloadImmediately=$reloadImmediately, force=$force")

        forceFresh = force

        if (currentCategoryId == null && CategoriesProvider.getFavoriteId() == null) {

            waitForCategory(isChange = false, caller = from)
            return
        }

        if (currentCategoryId == null) currentCategoryId = CategoriesProvider.getFavoriteId()

        if (reloadImmediately) reloadHomepageForCurrentCategory2() else recyclerView?.post { reloadHomepageForCurrentCategory2() }
    }

    // limit = true only recomputes the current item; otherwise the progress is refreshed too.
    private fun requestRefresh(origin: String, limit: Boolean) {

        Console.log("MainActivity :: requestRefresh :: origin='$origin', limit=$limit")

        homeAdapter?.determineCurrentItemAsync(true)

        if (!limit) refreshProgress(origin)
    }

    private fun setCategoryId(uuid: UUID?) {

        currentCategoryId = uuid
        CategoriesProvider.setFavorite(uuid, "MainActivity")
    }

    private fun reloadContent(from: String = "reloadContent") {

        reloadDataFrom(from, true, false, null)
    }

    private fun reloadHomepage(force: Boolean, from: String) {

        reloadDataFrom(from, true, force, null)
    }

    private fun openStory(story: VariantStory) {

        if (story.isStoryCached()) playStory(story, true) else playStory(story)
    }

    /**
     * Receives the outcome of a hearts refill from the no-hearts popup; after a refill the
     * progress, and with it the hearts shown, is read again.
     */
    fun getSessionHolder(): ResultHandler<Boolean> = object : ResultHandler<Boolean> {

        override fun onSuccess(result: Boolean) {

            if (result) {

                viewModel.loadProgress(true)
            }
        }

        override fun onError(error: Throwable) = error.recordException()
    }

    // The handler hears whether every story of the playlist is finished, and opens the quiz.
    private fun openQuiz(quiz: QuizItem, handler: ResultHandler<Boolean>) {

        allStoriesFinished(quiz, handler)
    }

    private fun resumeForegroundService(storyVariant: VariantStory) {

        openStory(storyVariant)
    }

    private fun saveTimestamp(key: String) {

        SettingsManager.supply().putValue(key, System.currentTimeMillis().toString())
    }

    private fun requestHeartBalloon(view: View) {

        alignArrowToView(view)

        val user = YunoActivity.user

        getHearts(object : ResultHandler<Long> {

            override fun onSuccess(value: Long?) {

                applyProgressDelay(this@MainActivity, user, view, value ?: 0L)
            }

            override fun onError(error: Throwable) {

                q0(error)
                applyProgressDelay(this@MainActivity, user, view, 0L)
            }
        })
    }

    private val settings
        get() = SettingsManager.supply().obtain()

    private fun applyFilteredData(activity: MainActivity, adapterData: List<HomeItem>) {

        activity.homeAdapter?.setData(adapterData)
    }

    private fun fetchHomepageVariants(handler: ResultHandler<List<HomeVariant>?>) {

        exec {

            try {

                handler.onSuccess(ContentManager.supply().getHomepageVariants(true))

            } catch (e: Throwable) {

                handler.onError(e)
            }
        }
    }

    // Resuming drops the cached home lists, so the next load reads current data.
    private fun clearManagerCaches() {

        HomeRepository.clearVariantsCache()
        HomeRepository.clearCategoriesCache()
    }

    /**
     * Progress after a story or a quiz. A finished or exited quiz also reloads the stories and
     * their statuses.
     */
    private fun refreshProgress(from: String, useUiThread: Boolean, isQuizFinished: Boolean, isQuizExiting: Boolean = false) {

        refreshProgress(from)

        val reload = Runnable { reloadDataFrom(from, isQuizFinished || isQuizExiting, false, null) }

        if (useUiThread) runOnUiThread(reload) else reload.run()
    }

    private fun setupHeaderViews() {

        headerTextView?.setOnClickListener { view -> openFilters(this, view) }
    }

    private fun processPopups() {

        popupFragments.addAll(pendingPopups)
        pendingPopups.clear()

        dispatchPendingFragments()
    }

    private fun notifyStatusUpdate() {

        runOnUiThread { notifyAdapterChanged() }
    }

    private fun onPlaybackStopped() {

        runOnUiThread {

            notifyAdapterChanged()
            updateScrollButtonState()
        }
    }

    private fun stopBackgroundWork() {

        handler.removeCallbacks(hideRunnable)
        recyclerView?.stopScroll()
    }

    private fun refreshOnResume() {

        // The refresh the app scheduled when it came to the foreground.
        ProgressRefreshManager.FACTORY.get().runScheduledRefresh()
        notifyAdapterChanged()
        updateScrollButtonState()
    }

    // A list the user moved by hand goes back to where it was left.
    private fun restoreOnResume() {

        if (userScrolled.get()) restoreScrollPosition()
    }

    private fun loadHomeContent(activity: MainActivity) {

        activity.loadUnifiedHomepageData(activity.currentCategoryId, true) { variants ->

            variants?.let { activity.processLoadedData(it) }
        }
    }

    private fun hasScrolledForCurrentData(): AtomicBoolean = userScrolled

    // Scrolls to the current item animate unless this is set.
    private val noAnimation = AtomicBoolean(false)

    private fun noAnimationFlag(): AtomicBoolean = noAnimation

    // A reminder is due while the monthly mission is not yet completed.
    private fun MonthlyMissions.shouldShowMissionReminder(): Boolean = status != requiredStatus

    private fun variantsMatchItems(variants: List<HomeVariant>, items: List<HomeItem>): Boolean {

        val storyIds = variants.flatMap { it.playlists ?: emptyList() }.flatMap { it.stories ?: emptyList() }.map { it.id }
        val itemIds = items.filterIsInstance<VariantStory>().map { it.story.id }

        return storyIds == itemIds
    }

    /**
     * One header per variant, one section per playlist, then its stories and, when
     * `includeQuizzes` is set, the playlist quiz. Positions are the item ids.
     */
    private fun convertToDisplayItemsInternal(variants: List<HomeVariant>, includeQuizzes: Boolean): List<HomeItem> {

        val items = ArrayList<HomeItem>()

        for (variant in variants) {

            items.add(HeaderItem(items.size, null, variant.title ?: ""))

            for (playlist in variant.playlists ?: emptyList()) {

                items.add(SectionItem(items.size, null, playlist.title ?: ""))

                val stories = playlist.stories ?: emptyList()

                stories.forEachIndexed { index, story -> items.add(VariantStory(items.size, story, stories.size, index)) }

                val quiz = playlist.quiz

                if (includeQuizzes && quiz != null) items.add(VariantPlayListQuiz(items.size, items.size, quiz))
            }
        }

        return items
    }

    private fun applyConvertedItemsOnUi(
        displayItems: List<HomeItem>,
        runtime: Runtime,
        startNanos: Long,
        usedMemoryMb: Long,
        dataHash: String,
        activity: MainActivity,
        categoryId: UUID?,
        generation: Int,
        callback: (List<HomeItem>) -> Unit
    ) {

        val tookMs = (System.nanoTime() - startNanos) / 1_000_000
        val memoryMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L)
        Console.log("PERF_VERBOSE :: conversion applied in ${tookMs}ms, memory ${usedMemoryMb}MB -> ${memoryMb}MB")

        // A result for a category or generation that has since been replaced is dropped.
        if (categoryId != activity.currentCategoryId || generation != activity.categoryGeneration.get()) {

            Console.log("CATEGORY_DEBUG :: applyConvertedItemsOnUi :: DISCARDED stale conversion for category=$categoryId, generation=$generation")
            activity.conversionInProgress.set(false)
            return
        }

        activity.cachedItems = displayItems
        activity.cachedDataHash = dataHash
        DATA_READY.set(true)

        // The flag is cleared once the batches are applied.
        activity.applyDisplayItemsInBatches(displayItems, callback)
    }

    private fun completeWithEmptyList(callback: (List<HomeItem>) -> Unit) {

        conversionInProgress.set(false)
        callback(emptyList())
    }

    private fun applyStartupHomeCache(variants: List<HomeVariant>, categoryId: UUID?, scrollTarget: Int) {

        if (categoryId != null) currentCategoryId = categoryId

        convertToDisplayItemsAsync(variants) { items ->

            homeAdapter?.setData(items)
            pendingScrollPosition = scrollTarget
        }
    }
}

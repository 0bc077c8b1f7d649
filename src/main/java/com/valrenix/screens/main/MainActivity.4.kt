package com.valrenix.screens.main

import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.playlist.PlaylistStatus
import com.google.android.material.tabs.TabLayout
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.models.content.Story
import com.valrenix.navigation.TabNavigator
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.ScrollAwareDataManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import resources.R
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : HomeBaseActivity(), ScrollAwareDataManager.DataListener {

    private val adapterCallback = LanguageChangeCallback(this)
    private val checkingActive = AtomicBoolean()
    private var bottomBar: LinearLayout? = null
    private var coverView: View? = null
    private var recyclerView: RecyclerView? = null
    private var firstStory: Story? = null
    private var categoryChangedThisSession = false

    companion object {
        /**
         * Companion state is shared by every MainActivity instance and outlives any single one of
         * them.
         */
        private val adapterPosition = AtomicInteger()
        private var scrollGuard = AtomicBoolean(true)
        private val verboseLogging = AtomicBoolean(true)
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
                activity.fetchFavoriteCategory(FavoriteCategoryCallback(activity))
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

            layoutManager?.B2()?.let { position ->
                val firstVisible: View? = layoutManager.O(position)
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
    }

    private fun checkAndHandlePlaylistCompletion() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Console.log("MainActivity :: checkAndHandlePlaylistCompletion :: START")

                // Load the playlist statuses on the main thread and wait for the result
                val latch = CountDownLatch(1)
                var statuses: List<PlaylistStatus>? = null

                // onDone may fire after this block returns, so the latch is awaited afterwards on
                // the IO thread rather than blocking the main thread.
                withContext(Dispatchers.Main) {
                    LoadPlaylistStatusesCoroutine(
                        onResult = {
                            statuses = it
                        },
                        onDone = { latch.countDown() }
                    )
                }

                // Waits at most 10 seconds, and the result of the wait is ignored. If onResult has
                // not set statuses by then, statuses stays null and the check ends below as if
                // none existed.
                latch.await(10, TimeUnit.SECONDS)

                if (statuses == null) {
                    Console.log("MainActivity :: No playlist statuses available")
                    return@launch
                }

                // Find ALL unfinished playlists
                val unfinished = statuses!!.filter { it.finishedTime == null }
                Console.log("MainActivity :: Found ${unfinished.size} unfinished playlists")

                // Check each unfinished playlist for completion
                var foundCompleted = false
                for (status in unfinished) {
                    val pid = status.playlist
                    val contentManager = ContentManager.FACTORY.supply() as ContentManager
                    val playlist = contentManager.getPlaylistDetails2(pid, false)

                    if (playlist == null) {
                        Console.log("MainActivity :: Playlist details not found: $pid")
                        continue
                    }

                    val stories = playlist.storiesValue?.size ?: 0
                    // A missing finishedCount counts as 0, so that playlist can only match an
                    // empty one, which the check below rejects.
                    val finished = status.finishedCount?.toInt() ?: 0

                    // The stories > 0 guard keeps an empty playlist from counting as complete,
                    // since 0 finished == 0 stories. For example, 5 of 5 counts as complete, while
                    // 4 of 5 and 0 of 0 do not.
                    if (stories > 0 && finished == stories) {
                        // Double-check: verify quiz is also completed
                        val p = contentManager.findPlaylistById(pid)
                        val quizId = p?.quizValue?.idValue

                        // With no quiz id, completion rests on the story count alone.
                        if (quizId != null) {
                            val quizStatus = contentManager.getQuizStatusForStory(
                                quizId,
                                true
                            )
                            // A null quiz status counts as unfinished, so the playlist is skipped
                            // unless the quiz is positively finished.
                            if (quizStatus?.isFinished != true) {
                                Console.log("MainActivity :: Playlist $pid: All stories done ($finished/$stories) BUT quiz incomplete - backend data mismatch, skipping")
                                continue // This playlist is not truly completed
                            }
                        }

                        Console.log("MainActivity :: Playlist COMPLETED: $pid ($stories stories)")
                        foundCompleted = true

                        // Force refresh ALL relevant data
                        contentManager.loadStoryStatuses(
                            "",
                            StoryStatusesRefreshCallback()
                        )
                        contentManager.loadProgress(
                            "PlaylistCompleted",
                            ProgressRefreshCallback(),
                            true
                        )

                        // Check if this is the CURRENT playlist
                        val currentPlaylist = contentManager.getCurrentPlaylist2(true)
                        val currentId = currentPlaylist?.playlistItem?.idValue

                        if (currentId == pid) {
                            Console.log("MainActivity :: Completed playlist is CURRENT - refreshing")

                            // Refresh on the main thread
                            withContext(Dispatchers.Main) {
                                PlaylistCompletedCoroutine(
                                    this@MainActivity
                                )
                            }
                        } else {
                            Console.log("MainActivity :: Completed playlist is NOT current, just refreshing data")

                            // Refresh data on the main thread
                            withContext(Dispatchers.Main) {
                                PlaylistCompletedBackgroundCoroutine(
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

        Console.log("$prefix First story found: ${firstStory.storyIdValue}")

        if (shouldShowFirstStory(true)) {

            Console.debug("$prefix To show popup :: Story id = '${firstStory.storyIdValue}'")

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
            item is VariantStory && item.story.storyIdValue == storyId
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
}

package com.valrenix.screens.main

import app.account.User
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.m_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.models.content.Progress
import com.valrenix.core.settings.SettingsManager
import com.valrenix.design.HeartTextView
import com.valrenix.design.R
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.VariantPlayListQuiz
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.ScrollAwareDataManager
import com.valrenix.screens.main.popup.fragments.PlaylistPopupFragment
import app.league.CurrentLeague
import ui.R as UiR
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : HomeBaseActivity(),
    ScrollAwareDataManager.DataListener {

    companion object {

        private var lastHeartsText: String? = null

        private var lastHeartsFlag: Boolean? = null

        private val activityCount = AtomicInteger(0)

        /**
         * Companion state is static, so these flags and cached values are shared by every
         * MainActivity instance in the process.
         */
        private var scrollGuard = AtomicBoolean(true)

        private var autoScrollAllowed = AtomicBoolean(true)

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
                val playlist = playlistManager.getPlaylistForStory(storyId, true)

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

                val firstIndexInt = layoutManager.B2()
                val lastIndexInt = layoutManager.E2()

                val currentPosition = activity.homeAdapter?.getCurrentPosition()?.positionValue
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
                            if (playing != null) playing.playlistQuiz?.id == quizItem.quiz.quiz else false
                        }
                        else -> {
                            val playing = YunoActivity.currentItem
                            val storyItem = itemAtIndex as VariantStory
                            if (playing != null) playing.storyId == storyItem.story.storyIdValue else false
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
                                    activity.scrollToCurrentItem(first = true)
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
                YunoActivity.user = UserManager.FACTORY.supply().obtainUser("initTopBar")
                user = YunoActivity.user
            }

            AsyncExecutor.onUiThread(activity) {

                initHeartsView(activity, user, hearts)
            }
        }

        private fun initHeartsView(activity: MainActivity, user: User?, hearts: Long) {

            activity.heartCountView = activity.findViewById(R.id.Ab)

            val premium = user?.isPremium == true
            val heartsText = hearts.toString()

            // Clearing the cached hearts values means the next comparison against them cannot
            // match stale data.
            lastHeartsText = null
            lastHeartsFlag = null

            activity.heartCountView?.setup("initTopBar", premium, heartsText, R.drawable.p8)

            // The heart click listener is attached only once. The overlay listener below is
            // replaced on every call.
            if (activity.heartCountView?.hasOnClickListeners() != true) {

                activity.heartCountView?.setOnClickListener { view ->

                    activity.requestHeartBalloon(view)
                }
            }

            activity.titleView2 = activity.findViewById(R.id.zb)

            val overlay: RelativeLayout? = activity.findViewById(UiR.id.N1)
            overlay?.setOnClickListener { view ->

                onRefreshClick(activity, view)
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

                    ContentManager.FACTORY.supply().clearHomeCache()
                },
                estimatedExecutionTime = PlaylistManager.ESTIMATED_TRANSACTION_TIME_MS
            )
        }
    }

    private var homeAdapter: HomeVariantsAdapter? = null

    private var recyclerView: RecyclerView? = null

    private var actionButton: ImageButton? = null

    private val popupFragments: CopyOnWriteArrayList<m_2>
    private var balloonOverlay: RelativeLayout? = null
    private var heartCountView: HeartTextView? = null
    private var balloonContainer: CardView? = null
    private var titleView2: TextView? = null
    private val callback: PlaybackCallback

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

            val oldJokers = old.jokersCount
            val newJokers = new?.jokersCount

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
            "KP_DEBUG_UI :: initTopBar($tag): KP=${progress.knowledgePointsValue}, hearts=$hearts, streak=${progress.daysInStreakValue}"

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

        val hasProgress = progress?.streaks?.any {

            it.dateValue == today && it.hasStreakValue == true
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
        val hasJokerUsed = progress?.streaks?.any {

            it.dateValue == formattedDate && it.jokerUsedValue == true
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
}

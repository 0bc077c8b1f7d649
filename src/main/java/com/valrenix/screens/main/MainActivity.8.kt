package com.valrenix.screens.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.async.ResultHandler
import callbacks.DataCallback
import com.dalrovia.commons.extensions.c0
import com.dalrovia.commons.extensions.q0
import com.dalrovia.commons.extensions.w
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.content.CurrentItem
import com.valrenix.api.models.content.Progress
import com.valrenix.design.LevelProgressView
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.HomeItem
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.ScrollAwareDataManager
import com.valrenix.screens.main.popup.fragments.PopupNoHearts
import home.HomeVariant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.PlaybackHelper

/**
 * The flags in the companion object are static, so they are shared by every MainActivity instance
 * and keep their values when the activity is recreated.
 */
class MainActivity : HomeBaseActivity(), ScrollAwareDataManager.DataListener {

    private var balloonContainer: CardView? = null
    private var balloonOverlay: RelativeLayout? = null
    private var titleView2: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var homeAdapter: HomeVariantsAdapter? = null
    private var popupFragment: PopupNoHearts? = null
    private var popupDialog: androidx.appcompat.app.c_2? = null

    private var pendingScrollPosition: Int? = null
    private var currentCategoryId: UUID? = null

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

            val topic = "Play story :: ${story.storyIdValue} ::"

            Console.log("$topic START")

            // Playback starts only when FOREGROUND_SERVICE is granted. Otherwise the story is
            // parked in pendingPermissionRequest and a permission request is made.
            if (androidx.core.content.d_2.checkSelfPermission(
                    this,
                    Manifest.permission.FOREGROUND_SERVICE
                ) == PackageManager.PERMISSION_GRANTED
            ) {

                Console.log("$topic Cover Image = ${story.imageValue}, Gallery image = ${story.galleryImageValue}")

                val storyId = story.storyIdValue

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

                val callback = object : DataCallback<com.dalrovia.commons.media.player.base.a_2> {

                    override fun onFailure(error: Throwable) {

                        q0(error)
                    }

                    override fun onData(data: com.dalrovia.commons.media.player.base.a_2) {

                        setCurrentPlayer(data)

                        // When p() returns true, the player is stopped before the new story is
                        // started on it.
                        var started = data.p()

                        if (started) {

                            data.stop()
                        }

                        com.dalrovia.commons.execution.i_2.MAIN.g(Runnable {

                            // A true b plays the story from position 0 through playStoryAt;
                            // otherwise playStory picks the start.
                            val s2 = if (b) {

                                PlaybackHelper.playStoryAt(data, c.story, 0)

                            } else {

                                PlaybackHelper.playStory(data, c.story)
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

                story.storyIdValue?.let { id ->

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

    companion object {

        /**
         * Verbose logging starts enabled. It gates only the extra Console output, not behaviour.
         */
        private val verboseLogging = AtomicBoolean(true)
        private val firstFrameReady = AtomicBoolean(false)
        private var autoScrollAllowed = AtomicBoolean(true)
        private var scrollGuard = AtomicBoolean(true)
        private var notifyDeferred = AtomicBoolean(false)
        /**
         * If this is never assigned, timeSinceCategoryChange equals the current epoch millis. It
         * is used only in log lines.
         */
        private var categoryChangeTime = 0L
        private var userScrolled =
            AtomicBoolean(false) // Track if user has manually scrolled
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

            it.replaceData(freshAdapterData, true)
        }

        Console.log("CATEGORY_DEBUG :: debouncedDataRunnable :: Setting determineCurrentItemEnabled=true after setData")

        HomeVariantsAdapter.setDetermineCurrentItemEnabled(true)

        activity.recyclerView?.suppressLayout(false)

        val layoutManager =
            activity.recyclerView?.layoutManager as? LinearLayoutManager
        val firstVisible = layoutManager?.B2() ?: RecyclerView.NO_POSITION
        val lastVisible = layoutManager?.E2() ?: RecyclerView.NO_POSITION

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

        Console.log("KP_DEBUG_TRACE :: showKpBalloon.onCurrent: KP=${s_?.getKnowledgePointsValue()}")

        val kp = s_?.getKnowledgePointsValue() ?: 0L
        val levelId = s_?.getKnowledgePointsLevelValue() ?: 0L
        // A null Progress makes every value 0. Example: kp=1250, levelFrom=1000, levelTo=1500
        // gives toNextLevel=250, kpEarnedToday=1250-1000=250 and
        // effectiveLevelTotal=1500-1000=500.
        val nextLevelId = s_?.getKnowledgePointsLevelValue()?.let { it + 1L } ?: 0L
        val toNextLevel = s_?.getLevelPointsToValue()?.let { it - kp } ?: 0L
        val startKp = s_?.getLevelPointsFromValue() ?: 0L
        val toNextLevelInt = s_?.getLevelPointsToValue()?.toInt() ?: 0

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

            Console.log("KP_DEBUG_TRACE :: showKpBalloon.setProgress: KP=${s_.getKnowledgePointsValue()}")

            activity.viewModel.saveProgress(it)
        }
    }

    private fun updatePlayStoryBackend(storyId: UUID, topic: String) {

        try {

            val n_ = ContentManager.FACTORY.supply().getPlaylistForStory(storyId, true)
            val playlistId = n_?.idValue

            // When the story has no playlist, nothing is changed on the backend. Exceptions are
            // logged and not rethrown.
            if (playlistId != null) {

                ContentManager.FACTORY.supply().setCurrentPlaylist3(playlistId)

                ContentManager.FACTORY.supply().updateCurrentStory2(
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

            ContentManager.FACTORY.supply().fetchHomepageVariants(
                HomepageDataCallback(callback)
            )

        } else {

            loadHomepageVariantFiltered(categoryId, useCache, callback)
        }
    }
}

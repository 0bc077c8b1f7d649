package com.valrenix.screens.main

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.async.ResultHandler
import com.dalrovia.commons.extensions.q0
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.achievements.AchievementsManager
import com.valrenix.api.managers.leaderboards.LeaderboardsManager
import com.valrenix.api.managers.user.UserRepository
import com.valrenix.api.models.content.Progress
import com.valrenix.design.HeartTextView
import com.valrenix.design.ResourceIds
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.DataManager
import home.HomeVariant
import app.league.CurrentLeague
import app.missions.MonthlyMissions
import strings.QuizStringResources
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : HomeBaseActivity(), DataManager.DataListener {

    companion object {
        /**
         * Kept in the companion, so these outlive any single MainActivity instance. resetState
         * does not clear categoryChangeTime or the hearts cache.
         */
        private var categoryChangeTime = 0L
        private var lastHeartsText: String? = null
        private var lastHeartsFlag: Boolean? = null

        @JvmStatic
        fun resetState() {
            VisibilityTracker.resetState()
            autoScrollAllowed.set(true)
            firstFrameReady.set(false)
            userScrolled.set(false)
            expectBothStatusUpdates()
        }

        private val firstFrameReady = AtomicBoolean(false)
        private var autoScrollAllowed = AtomicBoolean(true)
        private var scrollGuard = AtomicBoolean(true)
        private var userScrolled = AtomicBoolean(false)

        /**
         * A null progress is ignored. The top bar update is posted to the UI thread because the
         * observer may fire on another thread.
         */
        private fun observeProgress(activity: MainActivity, progress: Progress?) {
            Console.log("KP_DEBUG_LIFECYCLE :: LiveData observer: MainActivity.hashCode=${activity.hashCode()}, userProgressViewModel.hashCode=${activity.viewModel.hashCode()}")
            Console.log("KP_DEBUG_TRACE :: LiveData observer: KP=${progress?.knowledgePointsValue}")
            Console.log("KP_DEBUG :: LiveData observer triggered: progress=$progress")
            progress?.let { p ->
                val hearts = p.heartsCount
                Console.log("KP_DEBUG_UI :: Observer: KP=${p.knowledgePointsValue}, hearts=$hearts, streak=${p.daysInStreakValue}")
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
                val hasExistingData = activity.homeAdapter?.getDataCount()?.let { it > 0 } ?: false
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
                val kp = progress.knowledgePointsValue ?: 0L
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
                val premium = YunoActivity.getUser()?.isPremium == true
                val newHeartsText = "$heartsForTop"

                // Only update if the data has actually changed
                if (lastHeartsText != newHeartsText || lastHeartsFlag != premium) {
                    h.updateHearts("LiveDataObserver", premium, newHeartsText, ResourceIds.DrawableResources.heartIcon)
                    h.invalidate(); h.requestLayout()
                    lastHeartsText = newHeartsText
                    lastHeartsFlag = premium
                }

                if (!h.hasOnClickListeners()) {
                    h.setOnClickListener { view -> onTopBarHeartClick(activity, h, view) }
                }
            }

            activity.durationView?.let { s ->
                val streak = progress.daysInStreakValue ?: 0L
                val oldStreakText = s.text?.toString()
                val newStreakText = "$streak"
                if (oldStreakText != newStreakText) {
                    s.text = newStreakText
                    s.invalidate()
                    s.requestLayout()
                }
                if (!s.hasOnClickListeners()) {
                    s.setOnClickListener { view -> handleStrikeClick(activity, s, view) }
                }
            }
        }
    }

    private val lastLoadTime = AtomicLong()
    private val checkingActive = AtomicBoolean()

    private var titleView: TextView? = null
    private var durationView: TextView? = null
    private var heartCountView: HeartTextView? = null

    private var bottomBar: LinearLayout? = null

    private var recyclerView: RecyclerView? = null
    private var homeAdapter: HomeVariantsAdapter? = null

    private var currentCategoryId: UUID? = null
    private var categoryChangeInProgress = false
    private var categoryChangeMode = false
    private var categoryChangePending = false

    private var popupDialog: AlertDialog? = null

    /**
     * b runs exactly once, after the listener, on both success and error.
     */
    private fun fetchLeaderboard(b: Runnable) {
        Console.info("Fetching the leaderboard")
        val leagueCallback = object : ResultHandler<CurrentLeague> {
            override fun onError(error: Throwable) {
                updateListener.onError(error)
                b.run()
            }

            override fun onSuccess(result: CurrentLeague?) {
                updateListener.onSuccess(result)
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
                    adapterCallback.onError(error)
                    b.run()
                }

                override fun onSuccess(result: MonthlyMissions?) {
                    adapterCallback.onSuccess(result)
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

                val _progress = resolveContentItem("onProgress(from='$caller')")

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


        val durationOfStory: Long? = element.story.durationValue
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
            setBackgroundResource(if (element.isStoryCached) ResourceIds.DrawableResources.cachedButtonBackground else ResourceIds.DrawableResources.defaultButtonBackground)
            setOnClickListener { view ->

                onStoryClicked(element, this@MainActivity, view)
            }
        }

        val quizButton = dialogView.findViewById<LinearLayout>(ResourceIds.ValueResources.quizButton)
        quizButton?.apply {

            setBackgroundResource(if (element.isQuizCached) ResourceIds.DrawableResources.cachedButtonBackground else ResourceIds.DrawableResources.defaultButtonBackground)
            setOnClickListener { view ->
                onStoryDialogClicked(this@MainActivity, element, view)
            }
        }

        val listenText = dialogView.findViewById<TextView>(ResourceIds.ValueResources.listenText)
        listenText?.apply {
            text =
                if (element.isStoryCached) getString(QuizStringResources.QuizStringKeys.listenCachedLabel) else getString(
                    QuizStringResources.QuizStringKeys.listenLabel
                )
            isAllCaps = true
        }

        val quizText = dialogView.findViewById<TextView>(ResourceIds.ValueResources.quizText)
        quizText?.apply {
            text =
                if (element.isQuizCached) getString(QuizStringResources.QuizStringKeys.quizCachedLabel) else getString(
                    QuizStringResources.QuizStringKeys.quizLabel
                )
            isAllCaps = true
        }

        // This runs after the quiz button was set up above, and it decides whether the button is
        // shown at all. It looks up the same view as quizButton.
        if (element.hasDuration) {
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
}

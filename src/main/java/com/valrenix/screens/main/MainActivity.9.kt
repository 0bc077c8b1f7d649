package com.valrenix.screens.main

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.User
import app.async.ResultHandler
import com.dalrovia.commons.extensions.c0
import com.dalrovia.commons.extensions.q0
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.models.content.Playlist
import com.valrenix.api.models.content.Progress
import com.valrenix.design.LevelProgressView
import com.valrenix.player.PlayerService
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.ImagePreloadManager
import com.valrenix.screens.main.data.ScrollAwareDataManager
import com.valrenix.screens.main.filter.HomeFiltersActivity
import com.valrenix.screens.main.popup.fragments.StoryQuizOverlayPopupFragment
import home.HomeVariant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : HomeBaseActivity(), ScrollAwareDataManager.DataListener {

    private var popupDialog: AlertDialog? = null
    /**
     * Queued popups are taken from the front, one per showPendingFragment call, so they show
     * oldest first.
     */
    private val popupFragments = CopyOnWriteArrayList<DialogFragment>()

    private lateinit var filtersLauncher: ActivityResultLauncher<Intent>
    private var recyclerView: RecyclerView? = null
    private var homeAdapter: HomeVariantsAdapter? = null


    private var pendingScrollPosition: Int? = null
    private var currentCategoryId: UUID? = null
    private var currentProgress: Playlist? = null
    private var categoryChangeInProgress = false
    private var categoryChangePending = false
    private var scrollInProgress = false
    private var requestedCategoryId: UUID? = null
    private var titleView2: TextView? = null
    private var actionButton: ImageButton? = null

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
        val target = pendingScrollPosition ?: homeAdapter?.currentPosition?.positionValue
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
                finishLoadedDataProcessing(this@MainActivity, result)
            }
        }
    }

    private fun showPostPlayPopups(storyId: UUID?) {
        try {
            ContentManager.obtain().getProgress(
                "showPostPlayPopups",
                object : ResultHandler<Progress> {

                    // A failed progress load still runs the story-completed flow.
                    override fun onFailure(error: Throwable) {
                        q0(error)
                        handleStoryCompleted(this@MainActivity, storyId)
                    }

                    override fun onCompletion(success: Progress?) {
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
     * These flags live in the companion, so they are shared by every MainActivity instance. A
     * recreated activity starts with the values the previous one left.
     */
    companion object {

        private var currentStoryId: UUID? = null

        private val verboseLogging = AtomicBoolean(true)

        private val firstFrameReady = AtomicBoolean(false)

        private var autoScrollAllowed = AtomicBoolean(true)

        /**
         * This starts true, so ensureCurrentItemVisible returns early until something sets it to
         * false.
         */
        private var scrollGuard = AtomicBoolean(true)

        private var userScrolled = AtomicBoolean(false)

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
            updateKpBalloon(activity, levelProgressView, targetView, progress)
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
            activity.scrollToCurrentItem(userInitiated = true)
        }

        fun handleStoryCompleted(activity: MainActivity, variantId: UUID?) {
            onStoryCompleted(activity, variantId)
        }

        private fun onStoryCompleted(activity: MainActivity, variantId: UUID?) {
            var isFullyFinished = false
            // If reading the onboarding state throws IllegalStateException, isFullyFinished stays
            // false and the quiz and playlist path runs.
            try {
                isFullyFinished = activity.settings.onboardingState?.finished == true
            } catch (e: IllegalStateException) {
                q0(e)
            }
            val completedStory = activity.findItemById(variantId)

            activity.refreshProgress("story_completed", true, false, false)
            
            if (!isFullyFinished) {

                var playlist: Playlist? = null
                if (completedStory != null) {
                    // A null question count counts as zero, so such stories queue no quiz popup.
                    val numberOfQuizQuestions = completedStory.numberOfStoryQuizQuestions ?: 0L
                    if (numberOfQuizQuestions > 0L) {
                        val storyId = completedStory.storyIdValue
                        if (storyId != null) {
                            val quizStatus = activity.getQuizById(storyId)
                            // A story with no quiz status yet counts as unfinished, so its quiz
                            // popup is queued.
                            val quizNotFullyFinished = if (quizStatus != null) {
                                !quizStatus.isFinished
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
                    playlist = activity.findVariantByCategoryId(completedStory.storyIdValue)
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
                    .W0()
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
                            .any { it.javaClass == fragClass && it.N0() }

                    if (alreadyShown) {
                        Console.warning("${fragClass.kotlin.simpleName} :: SKIPPING :: Already visible")
                    } else {
                        frag.m3(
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
            activity.filtersLauncher.launch(intent)
            activity.actionButton?.visibility = View.GONE
        }

        private fun recoverPlayerService(activity: MainActivity, messagePrefix: String) {
            // Recovery is only tried when no service is held. A failure is logged and the caller
            // carries on.
            if (!PlayerService.serviceHolder.hasService()) {
                try {
                    PlayerService.serviceHolder.recoverService(activity)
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
    }
}

package com.valrenix.screens.main

import app.account.PaymentPlatform
import app.account.User
import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.async.ResultHandler
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.CurrentItem
import com.valrenix.api.models.content.DailyStreak
import com.valrenix.api.models.content.Progress
import com.valrenix.core.settings.SettingsManager
import com.valrenix.design.StreakCalendarView
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.HeaderItem
import com.valrenix.screens.main.adapter.home.HomeItem
import com.valrenix.screens.main.adapter.home.HomeVariantsAdapter
import com.valrenix.screens.main.adapter.home.QuizItem
import com.valrenix.screens.main.adapter.home.SectionItem
import com.valrenix.screens.main.adapter.home.VariantStory
import com.valrenix.screens.main.data.ScrollAwareDataManager
import com.valrenix.screens.main.data.Weekday
import com.valrenix.screens.main.popup.fragments.PopupJokerUsed
import com.valrenix.screens.main.popup.fragments.PopupNoHearts
import home.HomeVariant
import app.league.CurrentLeague
import app.missions.MonthlyMissions
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Hosts the home list and reacts to data from ScrollAwareDataManager. Conversions of variants to
 * display items are coalesced through conversionInProgress and reuse earlier results by data hash.
 */
class MainActivity : HomeBaseActivity(), ScrollAwareDataManager.DataListener {
    
    companion object {
        private val verboseLogging = AtomicBoolean(true)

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
        private fun onProgressComplete(tag: String, activity: MainActivity, from: String, progress: Progress) {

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

                override fun onFailure(error: Throwable) {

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

    private var cachedCurrentItem: CurrentItem?  = null
    private var popupFragment: PopupNoHearts? = null
    private var actionButton: ImageButton? = null
    private var popupDialog: AlertDialog? = null
    private var cachedItems: List<HomeItem>? = null
    private var cachedDataHash: String? = null
    private val dataSource = ScrollAwareDataManager(this)
    private val conversionInProgress = AtomicBoolean(false)
    private var homeAdapter: HomeVariantsAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var cacheReuseBlocked: Boolean = false
    private val popupFragments = CopyOnWriteArrayList<DialogFragment>()
    private val categoryGeneration = AtomicInteger()
    private var currentCategoryId: UUID? = null

    private fun buildDisplayItems(variants: List<HomeVariant>): List<HomeItem> {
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
            user.supportedFeatures?.find { it.supportedFeatureNameText == "leaderboards" }
        val leaderboard =
            user.unlockedFeatures?.find { it.unlockedFeatureNameText == "leaderboards" }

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
                    " Stack trace: ${stackTrace.take(10).joinToString("\n") { element -> formatStackTraceElement(element) }}"
            )
        }

        Console.log(message = "PERF_VERBOSE :: convertToDisplayItemsAsync START - variants=${variants.size}")
        val variantsDataHash = buildVariantsHash(variants)
        cachedCategoryKey.set(variantsDataHash)

        // Only one conversion runs at a time. A request that arrives meanwhile returns without
        // calling its callback, but its hash has already been stored in cachedCategoryKey above,
        // so the latest request stays recorded.
        if (!conversionInProgress.compareAndSet(false, true)) {
            if (verboseLogging.get()) {
                Console.log(
                    message = "PERF: Coalescing request - in progress; latestRequestedDataHash=$variantsDataHash")
            }

            Console.log(
                message = "CATEGORY_DEBUG :: convertToDisplayItemsAsync ::" +
                    " COALESCED - conversion already in progress, returning without callback"
            )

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
                    onUiThread {
                        invokeWithAdapterItems(callback, this@MainActivity)
                    }
                    return
                }

                val adapterItems = HomeVariantsAdapter.getSharedItems()

                // Shared adapter items are reused only when there are some and they still match
                // these variants. An empty shared list always falls through to conversion.
                if (adapterItems.isNotEmpty() && variantsMatchItems(variants, adapterItems)) {
                    if (verboseLogging.get()) {
                        Console.log(
                            message = "PERF: Skipping conversion entirely - reusing existing ${adapterItems.size} items")
                    }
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
                        oldItem.story.progressState != newItem.story.progressState ||
                        oldItem.story.progressValue != newItem.story.progressValue
                    ) {

                        result = true
                        break
                    }

                } else if (oldItem is QuizItem && newItem is QuizItem) {

                    if (oldItem.quiz.idValue != newItem.quiz.idValue ||
                        oldItem.quiz.numberOfQuestionsValue != newItem.quiz.numberOfQuestionsValue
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
                streak.dateValue,
                getString(Weekday.fromValue(streak.dayOfWeekValue ?: "").resourceKey),
                streak.hasStreakValue,
                streak.jokerUsedValue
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

        val paymentPlatform = user.paymentPlatform?.platform

        val platformAvailable =
            paymentPlatform == PaymentPlatform.STRIPE.platform &&
                    BaseApplication.getContext().isStripeEnabled()

        val doShow = (show && YunoActivity.getUser()?.isNewlyRegistered == true) || platformAvailable

        Console.log(
            message = "First story :: Should show ::" +
                    " END :: Show = $show, Payment platform = '$paymentPlatform', Do show = $doShow"
        )

        return doShow
    }

    private fun startProgressCompletion(
        callback: String, data: Progress, previousData: Progress
    ) {

        val function = "On progress :: From='$callback'"
        Console.log(message = "$function START")

        showStreakPopup(function, this, callback, previousData, data)
    }


}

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
import com.valrenix.player.PlayerService
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.home.CurrentItemPosition
import com.valrenix.screens.main.adapter.home.HomeAdapter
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
import app.league.CurrentLeague
import app.missions.MonthlyMissions
import popups.PopupFactory
import sections.SectionEntry
import ui.R
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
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
    }

    private var pendingStory: VariantStory? = null
    private var pendingPosition: Int? = null

    private var currentItem: CurrentItem? = null
    private var playerConnected = false
    private var receiversRegistered = false
    private var sections: List<SectionEntry>? = null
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
    private var homeAdapter: HomeAdapter? = null
    private var contentLayout: RelativeLayout? = null
    private var homeItems: List<HomeItem>? = null
    private var lastLoadReason: String? = null
    private var permissionsDialog: AlertDialog? = null
    private var recyclerView: RecyclerView? = null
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

                            val settings = SettingsManager.obtain().obtainSettings()

                            // The check is `!= true`, so null settings or a null flag also count
                            // as "not shown yet".
                            if (settings?.notificationsDialogShown != true) {

                                // The flag is set and saved before the dialog appears, so repeated
                                // broadcasts do not stack dialogs. When settings are null the
                                // dialog still shows but nothing is saved.
                                settings?.notificationsDialogShown = true

                                settings?.let {

                                    SettingsManager.obtain().saveSettings(it)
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
                                                PlayerService.obtainContext().packageName
                                            )

                                            // startActivity can throw when no activity handles the
                                            // settings action. The exception is recorded and the
                                            // dialog is still dismissed below.
                                            try {

                                                this@MainActivity.startActivity(intent)

                                                // Playback is stopped only once the settings screen
                                                // has been launched without throwing.
                                                if (currentPlayer()?.isPlaying() == true) {

                                                    currentPlayer()?.stop()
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

        hideButton()
    }

    /**
     * registerForActivityResult must be called before the activity reaches STARTED, which is why
     * it is a property initializer.
     */
    private val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

            handleActivityResult(result)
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

                if (shouldShowMissionCompleted(item)) {

                    var found = false

                    pendingPopups.forEach { current ->

                        if (current is MissionCompletedPopup) {

                            found = true
                        }
                    }

                    if (!found) {

                        pendingPopups.add(
                            MissionCompletedPopup.newInstance(month, icon, title)
                        )
                    }
                }

                if (shouldShowMissionReminder()) {
                    // Null XP values count as 0. For example, totalXp 500 and gainedXp 320 give
                    // notGainedXpCount 180. A null daysLeft falls back to 1.
                    val totalXp = this.totalXp?.toInt() ?: 0
                    val alreadyGained = gainedXp?.toInt() ?: 0
                    val notGainedXpCount = totalXp - alreadyGained
                    val daysLeft = this.daysLeft ?: 1L

                    var found = false

                    pendingPopups.forEach { current ->

                        if (current is MissionReminderPopup) {

                            found = true
                        }
                    }

                    if (!found) {

                        pendingPopups.add(
                            MissionReminderPopup.newInstance(
                                month,
                                icon,
                                title,
                                notGainedXpCount,
                                daysLeft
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
                QuizOpenHandler(this@MainActivity, quiz, "onPlayListQuizItemClick ::")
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

    private var positionHandler: ResultHandler<CurrentItemPosition> =
        object : ResultHandler<CurrentItemPosition> {

            // Scrolling runs on every position update. The scroll button state is refreshed only
            // while no scroll has happened yet for the current data.
            override fun onSuccess(item: CurrentItemPosition?) {

                Console.log("onCurrentPositionSet :: position: ${item?.position}, hasScrolledForCurrentData: ${hasScrolledForCurrentData().get()}")

                scrollToCurrentPosition()

                if (false == hasScrolledForCurrentData().get()) {

                    updateScrollButtonState()
                } else {

                    Console.log("onCurrentPositionSet :: Skipping updateScrollButtonState - already scrolled for current data")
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
            var player = currentPlayer()

            if (player == null) {

                val service = PlayerService.getInstance()

                player = if (service != null) {

                    try {

                        service.getPlayer()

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

                val service = PlayerService.getInstance()

                if (service == null || !service.isPlaying()) {

                    return false
                }
            }

            // Null when there is no player; the check then rests only on the current item below.
            val playable = player?.current()

            if (playable is PlayableStory && playable.story.id == id) {

                return true
            }

            if (YunoActivity.currentItem()?.storyId == id) {

                return true
            }

            return false
        }
    }

    private val viewModel by viewModels<UserProgressViewModel>()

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
}

/*
 * Lists today's and tomorrow's challenges in one RecyclerView and opens a challenge either as an
 * overlay dialog or as ChallengeQuizActivity, gated by hearts. reloadDataFrom asks
 * ChallengesManager for both lists; each load callback replaces a companion-object list, counts
 * the load and calls updateViews, which rebuilds the header-and-item list through runOnUi. The
 * lists and the saved scroll position live in the companion object, so they outlive one activity
 * instance, and a new instance first shows the previous lists. Both open paths combine premium
 * status with the heart count from MainActivity.checkHearts and fall back to a PopupNoHearts
 * refill popup when nothing allows play.
 */
package com.valrenix.screens.main

import app.account.User
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.async.ResultHandler
import app.challenge.Challenge
import app.challenge.ChallengeDetails
import com.google.android.material.tabs.TabLayout
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.logError
import com.dalrovia.commons.extensions.runLater
import com.dalrovia.commons.extensions.runOnUi
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.challenges.ChallengesManager
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.models.content.Progress
import com.valrenix.navigation.TabNavigator
import com.valrenix.screens.YunoActivity
import com.valrenix.screens.main.adapter.challenges.ChallengeClickListener
import com.valrenix.screens.main.adapter.challenges.ChallengeEntry
import com.valrenix.screens.main.adapter.challenges.ChallengeItem
import com.valrenix.screens.main.adapter.challenges.ChallengesAdapter
import com.valrenix.screens.main.adapter.challenges.VariantChallenge
import com.valrenix.screens.main.popup.fragments.PopupChallengeQuizOverlayDialog
import com.valrenix.screens.main.popup.fragments.PopupNoHearts
import java.util.LinkedList
import java.util.Queue
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import quiz.R as QuizR

class ChallengesActivity : HomeBaseActivity() {

    /**
     * The loading indicator stays visible until dataReady is set; emptyView is shown only when
     * today's list is empty after loading.
     */
    private var progressView: View? = null
    private var emptyView: View? = null
    private var adapter: ChallengesAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Holds the last no-hearts popup built; it is replaced each time a refill popup is created.
     */
    private var refillDialog: PopupNoHearts? = null
    /**
     * Becomes true once loadCount reaches two successful list loads; loadCount is never reset, so
     * the flag stays true across later reloads of this instance.
     */
    private val dataReady = AtomicBoolean(false)
    /**
     * Overlay dialogs waiting to be shown; showNextDialog takes one per call and leaves the rest
     * queued while the fragment manager state is saved.
     */
    private val pendingDialogs: Queue<DialogFragment> = LinkedList()

    // Challenge ids whose details are currently being loaded
    private val inProgressIds = CopyOnWriteArrayList<UUID>()

    /**
     * Instance flag, so the companion's saved scroll position is applied once, after the first
     * non-empty list of each activity instance; later refreshes keep the user's current position.
     */
    private var scrollRestorePending = true

    private val viewModel: UserProgressViewModel by viewModels()

    // Reloads the challenges once the no-hearts dialog reports its outcome.
    private val reloadDataCallback = object : ResultHandler<Boolean> {

        // Reloads with force true whatever the dialog reports; the Boolean only matters to the
        // handler built in checkRefillAndOpen.
        override fun onSuccess(result: Boolean) = reloadDataFrom("refill", true)

        override fun onError(error: Throwable) = logError(error)
    }

    // Shows the error that a background step broadcasts, with its title and message extras.
    private val dialogErrorReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            // Either extra may be missing, and the dialog is then built with a null title or
            // message.
            val title = intent?.getStringExtra("MainActivity.Broadcast.Extra.Dialog.Title")
            val message = intent?.getStringExtra("MainActivity.Broadcast.Extra.Dialog.Message")

            runOnUi {

                AlertDialog.Builder(this@ChallengesActivity).setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }.show()
            }
        }
    }

    private fun setupAdapter() {

        Console.log("Setup adapter ::".plus(" START"))

        recyclerView = findViewById(R.id.N3)
        recyclerView?.layoutManager = LinearLayoutManager(this)

        // Item clicks go to clickListener.
        adapter = ChallengesAdapter(clickListener).apply {

            setHasStableIds(true)
        }

        recyclerView?.adapter = adapter

        // The new adapter has no items yet, so this first restore has little to act on;
        // updateViews repeats it after the first load.
        restoreScrollPosition()
    }

    private fun showNextDialog() {

        // stateSaved is checked here and isStateSaved again inside the posted block, because
        // showing a DialogFragment after state is saved throws; a skipped dialog stays in the
        // queue.
        if (stateSaved.get().not() && pendingDialogs.isNotEmpty()) {

            runOnUi {

                if (supportFragmentManager.isStateSaved) {

                    return@runOnUi
                }

                // Only one dialog is taken per call; the others wait for the next
                // showChallengeDialog.
                val next = pendingDialogs.remove()

                next.show(supportFragmentManager, "DialogFragment")
            }
        }
    }

    private fun openChallenge(challenge: Challenge) {

        // Saved first so the list position can be restored after the dialog or quiz.
        saveScrollPosition()

        var hasSubscription = false

        try {

            // A failed user lookup is logged and counted as no subscription.
            val user = UserManager.supply().getUser("ChallengesActivity.1", true)
            hasSubscription = user?.isPremium() == true

        } catch (x: Exception) {

            logError(x)
        }

        // A heart-count error is treated as zero lives, so the refill path decides.
        MainActivity.checkHearts(object : ResultHandler<Long> {

            override fun onSuccess(response: Long) {

                checkRefillAndOpen(hasSubscription, challenge, response)
            }

            override fun onError(error: Throwable) {

                logError(error)

                checkRefillAndOpen(hasSubscription, challenge, 0L)
            }
        })
    }

    private fun checkRefillAndOpen(
        hasSubscription: Boolean,
        challenge: Challenge,
        lives: Long
    ) {

        // Example: lives 0 without a subscription leads to the refill popup; lives 2 or a
        // subscription goes straight to loading details.
        val hasLivesOrSubscribed = lives > 0 || hasSubscription

        if (hasLivesOrSubscribed.not()) {

            val handler = object : ResultHandler<Boolean> {

                override fun onError(error: Throwable) {

                    reloadDataCallback.onError(error)
                }

                override fun onSuccess(response: Boolean) {

                    reloadDataCallback.onSuccess(response)

                    // After a successful refill the whole open flow runs again and rechecks
                    // hearts.
                    if (response) {

                        openChallenge(challenge)
                    }
                }
            }

            refillDialog = PopupNoHearts.newInstance(
                false,
                canRefillFree(),
                handler
            )

            // If state is already saved, the popup is created but not shown, and the tap has no
            // visible effect.
            if (supportFragmentManager.isStateSaved.not()) {

                refillDialog?.show(supportFragmentManager, "RefillHears")
            }

            return
        }

        exec {

            processChallenge(challenge)
        }
    }

    private fun processChallenge(challenge: Challenge) {

        val uuid = challenge.id

        // addIfAbsent returns false while the id is already loading, so repeated taps during a
        // load are dropped; challenges without an id are ignored.
        if (uuid != null && inProgressIds.addIfAbsent(uuid)) {

            val details = ChallengesManager.supply().getChallenge3(uuid, true, true)

            // Null details show nothing; the id is released either way, so a later tap can retry.
            if (details != null) {

                runOnUi { showChallengeDialog(challenge, details) }
            }

            inProgressIds.remove(uuid)
        }
    }

    private fun showChallengeDialog(
        challenge: Challenge,
        details: ChallengeDetails
    ) {

        val f = PopupChallengeQuizOverlayDialog.newInstance(challenge, details)

        pendingDialogs.add(f)
        showNextDialog()
    }

    private fun saveScrollPosition() {

        // Deferred with runLater so the position is read later; the values go to the companion
        // object shared by all instances.
        runLater {

            val rv = recyclerView

            val layoutManager = rv?.layoutManager as LinearLayoutManager?

            if (layoutManager != null) {

                val first = layoutManager.findFirstVisibleItemPosition()

                val view = layoutManager.findViewByPosition(first)

                if (view != null) {

                    savedScrollPosition.set(first)

                    // view.y is the item's top relative to the RecyclerView, negative when partly
                    // scrolled off; e.g. position 5 at y -40 is restored by placing item 5's top
                    // 40 pixels above the list's top edge.
                    savedScrollY = view.y

                    Console.log("Adapter y position is: $savedScrollY")

                    Console.log("Adapter current position is: ${savedScrollPosition.get()}")
                }
            }
        }
    }

    private val loadCount = AtomicInteger(0)

    private fun updateViews() {

        runOnUi {

            // Progress stays visible until both loads have been counted.
            progressView?.visibility = if (dataReady.get()) View.GONE else View.VISIBLE

            // The empty view depends only on today's list, so tomorrow's entries can still appear
            // in the list while it is visible.
            if (todayChallenges.isEmpty() && dataReady.get()) {

                emptyView?.visibility = View.VISIBLE

            } else {

                emptyView?.visibility = View.GONE
            }

            // With both lists empty, the RecyclerView is hidden and the adapter keeps its previous
            // items.
            if (todayChallenges.isEmpty() && tomorrowChallenges.isEmpty()) {

                recyclerView?.visibility = View.GONE

            } else {

                // A today header sits at index 0, followed by today's items tagged 0; a tomorrow
                // header's index is its own position, and tomorrow's items carry it. E.g. three
                // today challenges put the tomorrow header at 4 and tag its items with 4.
                val displayList = mutableListOf<ChallengeItem>()

                if (todayChallenges.isNotEmpty()) {

                    val string = getString(QuizR.string.yd)

                    displayList += ChallengeEntry(
                        0,
                        string,
                        true
                    )

                    todayChallenges.forEach {

                        // Null elements are skipped and take no position.
                        if (it != null) {

                            val variant = VariantChallenge(
                                0,
                                it,
                                true
                            )

                            displayList += variant
                        }
                    }
                }

                if (tomorrowChallenges.isNotEmpty()) {

                    val string = getString(QuizR.string.zd)
                    val headerIndex = displayList.size

                    displayList += ChallengeEntry(
                        headerIndex,
                        string,
                        false
                    )

                    tomorrowChallenges.forEach {

                        if (it != null) {

                            displayList += VariantChallenge(
                                headerIndex,
                                it,
                                false
                            )
                        }
                    }
                }

                adapter?.setItems(displayList)

                notifyAdapter()

                // Restore the saved position only on the first data load
                if (scrollRestorePending) {

                    // Posted so the restore runs after the RecyclerView lays out the new items.
                    recyclerView?.post { restoreScrollPosition() }
                    scrollRestorePending = false
                }

                recyclerView?.visibility = View.VISIBLE
            }
        }
    }

    private fun scrollToTop() {

        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager

        layoutManager?.scrollToPositionWithOffset(0, 0)
    }

    private fun restoreScrollPosition() {

        // Uses the companion's saved values, which are position 0 and offset 0 until something is
        // saved.
        runOnUi {

            val layoutManager = recyclerView?.layoutManager as LinearLayoutManager?

            layoutManager?.scrollToPositionWithOffset(
                savedScrollPosition.get(),
                savedScrollY.toInt()
            )
        }
    }

    /**
     * today chooses which companion list a successful response replaces, and a null response
     * becomes an empty list; a failure leaves both lists and loadCount unchanged and only
     * refreshes the views.
     */
    private fun createLoadCallback(today: Boolean): ResultHandler<List<Challenge>> {

        return object : ResultHandler<List<Challenge>> {

            override fun onSuccess(response: List<Challenge>?) {

                if (today) {

                    todayChallenges = CopyOnWriteArrayList<Challenge>().apply {

                        addAll(response.orEmpty())
                    }

                    Console.log("Challenges :: Today :: Count: ${todayChallenges.size}")
                } else {

                    tomorrowChallenges = CopyOnWriteArrayList<Challenge>().apply {

                        addAll(response.orEmpty())
                    }

                    Console.log("Challenges :: Tomorrow :: Count: ${tomorrowChallenges.size}")
                }

                // Counts successful loads of either list; e.g. today then tomorrow gives 1 then 2,
                // and the second marks the data ready.
                dataReady.set(loadCount.incrementAndGet() >= 2)

                updateViews()
            }

            override fun onError(error: Throwable) {

                Console.error(error)

                updateViews()
            }
        }
    }

    public override fun reloadDataFrom(
        reason: String,
        force: Boolean,
        notify: Boolean,
        callback: Runnable?,
    ) {

        // Both requests start together and report independently through their own callbacks, each
        // of which calls updateViews.
        with(ChallengesManager) {

            supply().getChallengesToday2(createLoadCallback(true))
            supply().getChallengesTomorrow2(createLoadCallback(false))
        }

        // Shows the lists currently held, which can come from an earlier load or instance, before
        // the new results arrive.
        updateViews()

        // callback runs right after the requests are issued, not after they finish.
        callback?.run()
    }

    /**
     * Every item is invalidated, because updateViews replaces the whole list through setItems.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun notifyAdapter() {

        Console.log("Notify adapter ::".plus(" START"))

        runOnUi {

            Console.log("Notify adapter ::".plus(" Notify: adapter=${adapter?.hashCode()}"))

            adapter?.notifyDataSetChanged()

            Console.log("Notify adapter ::".plus(" DONE"))
        }
    }

    fun onChallengeClicked(challenge: Challenge) {

        exec {

            startQuizCheck(challenge)
        }
    }

    private fun startQuizCheck(challenge: Challenge) {

        // A missing finished flag counts as not finished; without an id nothing happens.
        val completed: Boolean = challenge.finished ?: false
        val uuid = challenge.id ?: return

        // Details may be null; only their image is used, as an intent extra.
        val details = ChallengesManager.supply().getChallenge3(uuid, true, true)

        // Stores the user in the static YunoActivity.user before reading it back for the checks.
        YunoActivity.user = UserManager.supply().getUser("ChallengesActivity.startQuiz")

        val user = YunoActivity.user

        // The progress result is not read; success and failure both continue to the heart check,
        // so this call only orders the steps.
        ContentManager.supply().getProgress(
            "startChallengeQuiz",
            object : ResultHandler<Progress> {

                override fun onSuccess(s: Progress?) {

                    checkQuizEligibility(
                        user,
                        completed,
                        this@ChallengesActivity,
                        uuid,
                        details
                    )
                }

                override fun onError(error: Throwable) {

                    logError(error)

                    checkQuizEligibility(
                        user,
                        completed,
                        this@ChallengesActivity,
                        uuid,
                        details
                    )
                }
            },
            false
        )
    }

    private fun checkQuizEligibility(
        user: User?,
        quizCompleted: Boolean,
        activity: ChallengesActivity,
        quizUuid: UUID,
        details: ChallengeDetails?,
    ) {

        // Heart-count failures are treated as zero lives.
        MainActivity.checkHearts(object : ResultHandler<Long> {

            override fun onError(error: Throwable) {

                logError(error)

                launchQuiz(
                    user,
                    quizCompleted,
                    activity,
                    quizUuid,
                    details,
                    0L
                )
            }

            override fun onSuccess(response: Long) {

                launchQuiz(
                    user,
                    quizCompleted,
                    activity,
                    quizUuid,
                    details,
                    response
                )
            }
        })
    }

    private fun launchQuiz(
        user: User?,
        quizCompleted: Boolean,
        activity: ChallengesActivity,
        quizUuid: UUID,
        details: ChallengeDetails?,
        lives: Long,
    ) {

        // A finished quiz can be replayed without hearts; e.g. lives 0, not premium and completed
        // true still launches.
        val hasLivesOrSubscribed = user?.isPremium() == true || lives > 0 || quizCompleted

        if (hasLivesOrSubscribed) {

            val player = activity.currentPlayer

            // Pauses the activity's current player, if it is playing, before the quiz starts.
            if (player != null && player.isPlaying()) {

                player.pause()
            }

            val intent = Intent(activity, ChallengeQuizActivity::class.java)

            with(intent) {

                putExtra("QUIZ_UUID_KEY", quizUuid.toString())
                putExtra("IMAGE_KEY", details?.image)
                putExtra("QUIZ_COMPLETED_KEY", quizCompleted)
            }

            activity.startActivity(intent)

        } else {

            try {

                // Premium status is fetched again with the second argument true; if it now reports
                // premium, neither the quiz nor the refill popup is shown.
                val user = UserManager.supply().getUser("ChallengesActivity.1", true)

                if (user?.isPremium() == true) return

            } catch (error: Throwable) {

                logError(error)
            }

            activity.showRefillDialog()
        }
    }

    /**
     * Unlike checkRefillAndOpen, this passes true as the first argument, uses reloadDataCallback
     * and shows the popup without checking isStateSaved.
     */
    private fun ChallengesActivity.showRefillDialog() {

        runOnUi {

            refillDialog = PopupNoHearts.newInstance(
                true,
                canRefillFree(),
                reloadDataCallback
            )

            refillDialog?.show(supportFragmentManager, "RefillHears")
        }
    }

    override fun finishWithBack() = finish()

    override fun onCreate(bundle: Bundle?) {

        super.onCreate(bundle)

        setContentView(R.layout.E)

        progressView = findViewById(R.id.wm)
        emptyView = findViewById(R.id.Uc)

        setupAdapter()

        // The observer ignores the values; loadProgress then forces a fresh progress load.
        viewModel.progress.observe(this) { }

        viewModel.loadProgress(forceUpdate = true)

        val dialogErrorFilter = IntentFilter("MainActivity.Broadcast.Action.Dialog.Error")

        // Not exported, so only this app's broadcasts reach the receiver; it is unregistered in
        // onDestroy.
        ContextCompat.registerReceiver(this, dialogErrorReceiver, dialogErrorFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {

        unregisterReceiver(dialogErrorReceiver)

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Saved on pause so the companion keeps the position for the next resume or instance.
        saveScrollPosition()
    }

    override fun onPostResume() {

        super.onPostResume()

        // Runs on every resume, so the lists refresh each time the screen returns.
        reloadDataFrom("onPostResume", false)
    }

    override fun onResume() {

        super.onResume()

        // setupTabNavigation receives 2 and this layout; a missing view throws at the !! below.
        val tabLayout: TabLayout? = findViewById(R.id.Tk)

        TabNavigator.setupTabNavigation(
            2,
            tabLayout!!,
            this@ChallengesActivity
        )
    }

    /**
     * Only entries whose isHeader() returns true open their challenge; other clicks are ignored.
     */
    private val clickListener = object : ChallengeClickListener {

        override fun onChallengeClick(challenge: VariantChallenge) {

            if (challenge.isHeader()) {

                val item = challenge.challenge

                Console.log("Challenges :: Today :: Clicked: $item")

                openChallenge(item)
            }
        }
    }

    /**
     * Held statically, so these values survive recreation of the activity and are shared by every
     * instance.
     */
    companion object {

        private var savedScrollY: Float = 0f

        private val savedScrollPosition = AtomicInteger(0)

        private var todayChallenges = CopyOnWriteArrayList<Challenge>()

        private var tomorrowChallenges = CopyOnWriteArrayList<Challenge>()
    }
}

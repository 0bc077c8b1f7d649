/*
 * Shows a dialog fragment that offers a free refill, opens a subscription screen limited to the
 * yearly plan, or declines, which also finishes whichever quiz activity hosts it. newInstance
 * decides from the current user whether the refill card is shown and passes that flag through the
 * fragment arguments read in onViewCreated. While the view exists, a SubscriptionListener receives
 * purchase updates and either dismisses at once or asks MainActivity for a hearts value that
 * CheckSubscriptionCallback weighs together with the user's access and premium status. Declining
 * and refilling go through dismissLater and dismiss(), which reports dismissResult to the caller's
 * handler before trying to close. The subscription paths call dismissIfReady directly and never
 * fire that handler.
 */
package com.valrenix.screens.main.popup.fragments

import com.valrenix.api.managers.subscriptions.SubscriptionPlan
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.account.User
import app.async.ResultHandler
import com.android.billingclient.api.Purchase
import com.google.android.material.card.MaterialCardView
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.activity.BaseFragment
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.runAsync
import com.dalrovia.commons.extensions.runOnActivityUi
import com.dalrovia.commons.extensions.runOnUi
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.subscriptions.Subscriptions
import com.valrenix.api.managers.subscriptions.SubscriptionsManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.services.user.UserService
import com.valrenix.design.R
import com.valrenix.screens.main.ChallengeQuizActivity
import com.valrenix.screens.main.LearnQuizActivity
import com.valrenix.screens.main.MainActivity
import com.valrenix.screens.main.PlaylistQuizActivity
import com.valrenix.screens.main.StoryQuizActivity
import com.valrenix.screens.main.UserProgressViewModel
import com.valrenix.screens.main.subscription.SubscriptionActivityV1
import java.util.concurrent.atomic.AtomicBoolean

class PopupNoHearts : BaseFragment() {

    private var loadingView: View? = null
    /**
     * Set only by newInstance. An instance the system recreates through the no-argument
     * constructor has it null, so dismiss() then reports nothing.
     */
    private var dismissCallback: ResultHandler<Boolean>? = null

    // Buttons

    private var notNowButton: TextView? = null
    private var subscribeCard: MaterialCardView? = null
    private var refillCard: MaterialCardView? = null

    // Atomic booleans

    private val dismissResult = AtomicBoolean()
    /**
     * Stays false unless a refill succeeds. notNow and a failed refill reset it, and dismiss()
     * passes its value to dismissCallback.
     */
    private val hasParentQuiz = AtomicBoolean()
    /**
     * Set in onSaveInstanceState and cleared on restore and before each dismissal attempt.
     * dismissIfReady will not close the dialog while it is true.
     */
    private val stateSaved = AtomicBoolean()

    /**
     * Written by setBusy from outside this class. Read in onResume and in the UI block that
     * setBusy posts.
     */
    private val busy = AtomicBoolean(false)

    /**
     * One instance is kept so that the object given to Subscriptions.accept is the same one later
     * passed to Subscriptions.receive.
     */
    private val subscriptionListener = SubscriptionListener()

    private val logTag = "Popup :: No hearts ::"

    init {

        Console.log("$logTag New instance")
    }

    /**
     * The style returned here is what the theme property hands to BackPressDialog in
     * onCreateDialog.
     */
    override fun getTheme(): Int {

        return R.style.c6
    }

    override fun onCreateView(

        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?

    ): View {

        // The view is inflated with attachToRoot false, because the fragment machinery attaches it
        // to the container itself.
        val view = inflater.inflate(R.layout.p2, container, false)

        loadingView = view.findViewById(R.id.u5)
        notNowButton = view.findViewById(R.id.e7)
        refillCard = view.findViewById(R.id.D8)
        subscribeCard = view.findViewById(R.id.nc)

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Replaces the default dialog so that the back button runs notNow, the same path as the
        // not-now button, instead of a plain cancel.
        return BackPressDialog(activity, theme)
    }

    override fun onDestroy() {

        super.onDestroy()

        Console.log("$logTag onDestroy :: Unsubscribe for subscriptions changes")

        Subscriptions.receive(subscriptionListener)
    }

    override fun onDestroyView() {

        super.onDestroyView()

        Console.log("$logTag onDestroyView :: Unsubscribe for subscriptions changes")

        // onDestroyView runs before onDestroy, so the same listener reaches Subscriptions.receive
        // twice, against the single accept in onViewCreated.
        Subscriptions.receive(subscriptionListener)
    }

    override fun onResume() {

        super.onResume()

        Console.log("$logTag RESUME :: START")

        // The loading state is applied again here because setBusy may run before onCreateView. At
        // that point loadingView is still null and its UI block changes nothing.
        if (isBusy()) {

            Console.log("$logTag onViewCreated :: Busy, showing loading view")

            loadingView?.visibility = View.VISIBLE

        } else {

            Console.log("$logTag onViewCreated :: Not busy, hiding loading view")

            loadingView?.visibility = View.GONE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {

        // The flag is set before the superclass saves state, so any dismissal attempt after this
        // point holds off until restore or an explicit reset.
        stateSaved.set(true)

        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val args = arguments

        // With no arguments bundle, both flags fall back to false, which hides the refill card.
        val canRefill = args != null
                && args.getBoolean(canRefillFreeKey, false)

        hasParentQuiz.set(args != null && args.getBoolean(hasParentQuizKey, false))

        Console.log(
            "$logTag Has parent quiz = ${hasParentQuiz}, " +
                    "Can refill free = $canRefill"
        )

        refillCard?.setOnClickListener { c ->

            onRefillClicked(c)
        }

        Console.log("$logTag Subscribe for subscriptions changes")

        Subscriptions.accept(subscriptionListener)

        subscribeCard?.setOnClickListener { c ->

            onSubscribeClicked(c)
        }

        notNowButton?.setOnClickListener { c ->

            onNotNowClicked(c)
        }

        // The refill card is shown only when newInstance judged the user eligible, so the other
        // two choices always stay available.
        if (canRefill) {

            refillCard?.visibility = View.VISIBLE

        } else {

            refillCard?.visibility = View.GONE
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {

        super.onViewStateRestored(savedInstanceState)

        stateSaved.set(false)
    }

    /**
     * Clears stateSaved so that a flag left over from an earlier save does not stop the dismissal
     * the user check has just approved.
     */
    private fun resumeDismiss(from: String) {

        stateSaved.set(false)

        dismissIfReady("onResume :: $from")
    }

    /**
     * The long passed in is the hearts value from a HeartsCallback, or 0 when that query failed.
     * CheckSubscriptionCallback compares it against zero.
     */
    private fun checkForSubscription(startTime: Long) {

        val tag = "$logTag CHECK FOR SUBSCRIPTION ::"

        Console.log("$tag START")

        UserManager.getInstance().getMe2(

            "PopupNoHearts.CheckForSubscription",

            CheckSubscriptionCallback(tag, startTime)
        )
    }

    private fun dismissFrom(from: String) {

        val tag = "$logTag DISMISS FROM :: From = '$from'"

        Console.log("$tag START")

        dismiss()

        Console.log("$tag END")
    }

    /**
     * Three gates apply in order: the fragment is not detached, the activity's FragmentManager
     * exists and has not saved state, and the fragment is visible with its own stateSaved flag
     * clear. If any gate fails, the dialog stays open and nothing retries.
     */
    private fun dismissIfReady(from: String) {

        val tag = "$logTag DISMISS :: DO :: "

        Console.log("${tag}START :: From = '$from'")

        if (!isDetached) {

            val fragmentManager = this.activity?.supportFragmentManager

            if (fragmentManager != null && !fragmentManager.isStateSaved) {

                Console.log("${tag}READY")

                if (isVisible && !stateSaved.get()) {

                    Console.log("${tag}DISMISSING")

                    super.dismiss()
                }
            }
        }

        Console.log("${tag}END")
    }

    private fun notNow(from: String) {

        Console.log("$logTag NOT NOW :: From = '$from'")

        dismissResult.set(false)

        // At most one of these checks can match, because each compares the same activity. A host
        // of any other type stays open and only the dialog closes.
        if (activity is StoryQuizActivity) {

            (activity as StoryQuizActivity).finish()
        }

        if (activity is PlaylistQuizActivity) {

            (activity as PlaylistQuizActivity).finish()
        }

        if (activity is LearnQuizActivity) {

            (activity as LearnQuizActivity).finish()
        }

        if (activity is ChallengeQuizActivity) {

            (activity as ChallengeQuizActivity).finish()
        }

        stateSaved.set(false)

        dismissLater("On not now")
    }

    private fun onRefillClicked(view: View) {

        // The card stays disabled until the result arrives, and it is enabled again only on error.
        // A second tap cannot start a second refill.
        view.isEnabled = false

        val refillCallback = RefillCallback(view)

        SubscriptionsManager.getInstance().refill(refillCallback)
    }

    private fun onSubscribeClicked(view: View) {

        // Opening the subscription screen does not dismiss this dialog. It closes later, only
        // through SubscriptionListener or the user check.
        val intent = Intent(activity, SubscriptionActivityV1::class.java)

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        intent.putExtra("SubscriptionActivities.close_button_visible", true)
        intent.putExtra("SubscriptionActivities.flow_origin", "SubscriptionActivities.flow_origin.home")

        // The screen receives an array that holds a single plan type, YEARLY.
        intent.putExtra(

            "SubscriptionActivities.plans", listOf(
                SubscriptionPlan.YEARLY.type
            ).toTypedArray()
        )

        intent.putExtra("SubscriptionActivities.source", "popup")

        startActivity(intent)
    }

    private fun onNotNowClicked(view: View) {

        notNow("Not now button")
    }

    /**
     * The dismissal is handed to runAsync rather than run in place. Callers clear stateSaved first
     * so that dismissIfReady can pass.
     */
    fun dismissLater(from: String) {

        runAsync {

            dismissFrom(from)
        }
    }

    fun isBusy(): Boolean {

        return busy.get()
    }

    /**
     * The flag is stored before the UI block is posted, and the block reads isBusy() when it runs.
     * For example, setBusy(true) followed quickly by setBusy(false) leaves both blocks hiding the
     * view.
     */
    fun setBusy(busy: Boolean) {

        Console.log("$logTag Set busy = $busy")

        this.busy.set(busy)

        val a = activity

        if (a != null) {

            a.runOnActivityUi {

                if (isBusy()) {

                    Console.log("$logTag onViewCreated :: Busy, showing loading view")

                    loadingView?.visibility = View.VISIBLE

                } else {

                    Console.log("$logTag onViewCreated :: Not busy, hiding loading view")

                    loadingView?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The handler fires before the readiness check. The caller may therefore get a result while
     * the dialog stays open, and each call to this method fires it again.
     */
    override fun dismiss() {

        val tag = "$logTag DISMISS :: "

        Console.log("${tag}START")

        dismissCallback?.let { c ->

            Console.log("${tag}Triggering the callback")

            c.onSuccess(dismissResult.get())
        }

        if (dismissCallback == null) {

            Console.log("${tag}No callback to trigger")
        }

        dismissIfReady("dismiss")

        Console.log("${tag}END")
    }

    private inner class RefillCallback(private val button: View) : ResultHandler<Unit> {

        override fun onSuccess(value: Unit) {

            // This is set before any dismissal is queued, so the dismiss() that follows reports
            // true to the caller.
            dismissResult.set(true)

            val a = activity

            if (a != null) {

                // Progress is reloaded through the activity-scoped UserProgressViewModel, which
                // other screens of the same activity share, passing true.
                ViewModelProvider(a).get(UserProgressViewModel::class.java).loadProgress(true)
            }

            runOnUi {

                dismissAfterRefill()
            }
        }

        override fun onError(error: Throwable) {

            Console.error(error)

            dismissResult.set(false)

            runOnUi {

                enableAndDismiss()
            }
        }

        private fun dismissAfterRefill() {

            // The isAdded check skips the dismissal when the fragment has already been removed by
            // the time the result comes back.
            if (isAdded) {

                stateSaved.set(false)

                dismissLater("Refill callback")
            }
        }

        private fun enableAndDismiss() {

            if (isAdded) {

                button.isEnabled = true

                stateSaved.set(false)

                dismissLater("Refill callback")
            }
        }
    }

    private inner class CheckSubscriptionCallback(

        private val tag: String,
        private val startTime: Long

    ) : ResultHandler<User?> {

        override fun onSuccess(user: User?) {

            Console.log("$tag ON USER :: User = $user")

            // The dialog is dismissed if any of the three holds. With hearts = 3 it closes
            // whatever the user is. With hearts = 0 and a null user, both user checks are false
            // and it stays open.
            if ((user?.hasActiveAccess() == true)
                || (user?.isPremium() == true)
                || startTime > 0
            ) {

                Console.log("$tag END :: User has hearts or unlimited hearts :: " + "DISMISSING")

                runOnUi {

                    resumeDismiss("User has hearts or unlimited hearts")
                }

            } else {

                Console.log("$tag END :: User has no hearts or unlimited hearts")
            }
        }

        /**
         * A failed user lookup still attempts a dismissal, so an error here does not leave the
         * dialog stuck open.
         */
        override fun onError(error: Throwable) {

            Console.error("$logTag ERROR :: ${error.message}")

            stateSaved.set(false)

            dismissIfReady("onResume :: Error obtaining user")
        }
    }

    private inner class SubscriptionListener : ResultHandler<List<Purchase>> {

        override fun onError(error: Throwable) {

            Console.error("$logTag On subscriptions :: ERROR :: ${error.message}")

            // A failed subscriptions update still queries hearts, and the same check runs as for
            // an empty purchase list.
            MainActivity.query(HeartsCallbackB())
        }

        override fun onSuccess(data: List<Purchase>) {

            // Any purchase at all closes the dialog, with no hearts or user check.
            if (data.isNotEmpty()) {

                Console.log("$logTag On subscriptions :: Count = ${data.size} :: DISMISSING")

                runOnUi { onSubscriptionsReceived() }

            } else {

                MainActivity.query(HeartsCallbackA())
            }
        }

        private fun onSubscriptionsReceived() {

            stateSaved.set(false)

            dismissIfReady("On subscriptions received")
        }

        /**
         * HeartsCallbackA and HeartsCallbackB do the same thing. On error they pass 0, so the
         * decision then rests only on the user's access and premium status.
         */
        private inner class HeartsCallbackA : ResultHandler<Long> {

            override fun onSuccess(hearts: Long) {

                checkForSubscription(hearts)
            }

            override fun onError(error: Throwable) {

                recordException(error)

                checkForSubscription(0)
            }
        }

        private inner class HeartsCallbackB : ResultHandler<Long> {

            override fun onSuccess(hearts: Long) {

                checkForSubscription(hearts)
            }

            override fun onError(error: Throwable) {

                recordException(error)

                checkForSubscription(0)
            }
        }
    }

    /**
     * The cast throws if the activity is null or is not a BaseActivity, so this fragment must be
     * hosted by one.
     */
    private inner class BackPressDialog(activity: FragmentActivity?, theme: Int) :

        Dialog(activity as BaseActivity, theme) {

        override fun onBackPressed() {

            notNow("On back pressed")
        }
    }

    companion object {

        // Bundle keys

        private const val hasParentQuizKey = "HAS_PARENT_QUZ"
        private const val canRefillFreeKey = "CAN_REFILL_FREE_KEY"

        /**
         * The canRefill argument is only a starting value. It is replaced whenever getUser
         * returns, whether with a user or with null, and it survives only if getUser throws.
         */
        fun newInstance(

            hasParentQuiz: Boolean,
            canRefill: Boolean,
            onDismissed: ResultHandler<Boolean>

        ): PopupNoHearts {

            val args = Bundle()

            args.putBoolean(hasParentQuizKey, hasParentQuiz)

            var canRefillFree = canRefill

            Console.log("Can refill :: START :: Initial value = $canRefillFree")

            try {

                val user = UserManager.getInstance().getUser("PopupNoHearts.newInstance", true)

                Console.log("Can refill :: User = $user")

                if (user == null) {

                    Console.error("Can refill :: No user available")

                    canRefillFree = false
                }

                user?.let { u ->

                    val isFreeRefill = u.isFreeRefillUsed

                    val isNewUser = u.isFreshlyRegistered

                    Console.log(
                        "Can refill :: " +
                                "isFreshlyRegistered = $isNewUser, " +
                                "isFreeRefillUsed = $isFreeRefill"
                    )

                    // Only a freshly registered user who has not used the free refill gets true.
                    // For example, a new user who has already used the refill gets false.
                    canRefillFree = true == isNewUser && false == isFreeRefill

                    Console.log("Can refill :: canRefill set to: $canRefillFree")
                }

            } catch (e: Exception) {

                // On an exception the caller's canRefill value is kept as it is.
                recordException(e)

                Console.error("Can refill :: ERROR: ${e.message}")
            }

            Console.log("Can refill :: END :: canRefill = $canRefillFree")

            args.putBoolean(canRefillFreeKey, canRefillFree)

            val ph = PopupNoHearts()

            ph.arguments = args

            // The handler is kept in a field rather than in the bundle, so it does not survive the
            // fragment being recreated.
            ph.dismissCallback = onDismissed

            return ph
        }
    }
}

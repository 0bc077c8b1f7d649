/*
 * An abstract base screen that keeps app-wide state in its companion object: the current item, the
 * signed-in user and a weak reference to the screen in front. The companion also offers helpers
 * for analytics events and for opening the subscription screen. Each instance registers two local
 * broadcast receivers and a keyboard layout listener in onCreate and removes them in onDestroy.
 * Back presses pass through a chain of overridable hooks. Loading steps share an AtomicInteger
 * counter and an IntRef total, and each step reports to onLoadStepDone, which runs the given
 * runnable when the count equals the total.
 */
package com.valrenix.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.ViewTreeObserver
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.account.User
import app.analytics.AnalyticsProviders
import app.async.ResultHandler
import app.models.auth.AccessToken
import com.dalrovia.analytics.AnalyticsSink
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.content.CurrentItem
import com.valrenix.api.managers.fcm.FcmDeviceManager
import com.valrenix.api.managers.subscriptions.SubscriptionsManager
import com.valrenix.api.managers.user.UserRepository
import com.valrenix.api.models.content.Progress
import com.valrenix.core.settings.SettingsManager
import com.valrenix.screens.main.subscription.SubscriptionActivityV1
import home.HomeOverview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Builds on OverviewActivity; subclasses override the open hooks below to react to broadcasts,
 * keyboard changes, loaded data and back navigation.
 */
abstract class YunoActivity : OverviewActivity() {

    companion object {

        /**
         * The JvmName annotations rename the JVM accessors to currentItem(), because the default
         * getCurrentItem/setCurrentItem signatures would clash with the explicit functions below.
         */
        @get:JvmName("currentItem") @set:JvmName("currentItem")
        var currentItem: CurrentItem? = null

        /**
         * CURRENT_ITEM and every getter below read the same field, so each one sees the last value
         * written by any setter or by CurrentItemCallback.
         */
        val CURRENT_ITEM: CurrentItem? get() = currentItem

        fun getCurrentItem(): CurrentItem? = currentItem

        fun getCurrentContent(): CurrentItem? = currentItem

        fun setCurrentItem(item: CurrentItem?) {

            currentItem = item
        }

        /**
         * The signed-in user as last read or updated by a screen; null until one is read.
         */
        @get:JvmName("user") @set:JvmName("user")
        var user: User? = null

        /**
         * The getter is renamed because the default getCurrentUser would clash with the function
         * of that name, and currentUser() is already taken.
         */
        @get:JvmName("currentUserValue")
        val currentUser: User? get() = user

        fun getUser(): User? = user

        fun getCurrentUser(): User? = user

        fun currentUser(): User? = user

        fun getAccount(): User? = user

        fun getCurrent(): User? = user

        /**
         * setUser, setCurrentUser and updateUser all write the same field; only updateUser logs
         * the new id, which is logged as null when the user is null.
         */
        fun setUser(user: User?) {

            this.user = user
        }

        fun setCurrentUser(user: User?) {

            this.user = user
        }

        fun updateUser(user: User?) {

            Console.log("YunoActivity :: User updated :: ${user?.id}")

            this.user = user
        }

        /**
         * The reference is weak so that a destroyed screen can still be collected; onResume sets
         * it and onDestroy clears it.
         */
        private var resumed: WeakReference<YunoActivity>? = null

        /**
         * The name of the screen in front, or null when none is resumed.
         */
        fun currentScreen(): String? = resumed?.get()?.javaClass?.simpleName

        /**
         * Gives the milliseconds since startTime; for example, a start 250 ms ago gives "250ms".
         */
        fun formatElapsedTime(startTime: Long): String = "${System.currentTimeMillis() - startTime}ms"

        /**
         * Sends a named event with one key and value; a failure is recorded and never reaches the
         * caller.
         */
        fun trackEvent(name: String, key: String, value: String) {

            try {

                AnalyticsProviders.getDefaultAnalytics().createEvent(name).withValues(key to value).send()

            } catch (e: Exception) {

                recordException(e)
            }
        }

        /**
         * Forwards to trackEvent, so failures are recorded in the same way.
         */
        fun logEvent(eventName: String, parameterName: String, parameter: String) =
            trackEvent(eventName, parameterName, parameter)

        /**
         * Opens the paywall with its close button, as offered from inside the app.
         */
        fun openSubscriptions(context: Context, source: String, screen: String, plans: List<String>? = null) =
            startSubscription(context, source, screen, true, false, plans, SubscriptionActivityV1.FLOW_ORIGIN_HOME)

        /**
         * Launches SubscriptionActivityV1 with the source, the close button and close flow flags,
         * and the flow origin as intent extras.
         */
        fun startSubscription(
            context: Context,
            source: String,
            screen: String,
            closeButtonVisible: Boolean,
            closeFlow: Boolean,
            plans: List<String>?,
            flowOrigin: String
        ) {

            Console.log("Subscriptions :: Start :: Source = $source, Screen = $screen, Origin = $flowOrigin")

            val intent = Intent(context, SubscriptionActivityV1::class.java)
                .putExtra(SubscriptionActivityV1.SOURCE_EXTRA, source)
                .putExtra(SubscriptionActivityV1.CLOSE_BUTTON_VISIBLE_EXTRA, closeButtonVisible)
                .putExtra(SubscriptionActivityV1.CLOSE_FLOW_EXTRA, closeFlow)
                .putExtra(SubscriptionActivityV1.FLOW_ORIGIN_EXTRA, flowOrigin)

            // When plans is null the extra is left out entirely; an empty list still sends an
            // empty array.
            plans?.let { intent.putExtra(SubscriptionActivityV1.PLANS_EXTRA, it.toTypedArray()) }

            context.startActivity(intent)
        }

        // Provides the given pair of strings on demand
        fun stringPairSink(first: String, second: String): AnalyticsSink<Pair<String, String>> {

            // Each call to obtain builds a new Pair from the two captured strings.
            return object : AnalyticsSink<Pair<String, String>> {

                override fun obtain(): Pair<String, String> {

                    return Pair(first, second)
                }
            }
        }
    }

    /**
     * Set between onSaveInstanceState and the next start, when fragments must not be committed.
     */
    val stateSaved = AtomicBoolean(false)

    /**
     * With the default log tag, a screen class named HomeActivity gives "HomeActivity :: Data ::".
     */
    val dataLogTag: String get() = "${getLogTag()} Data ::"

    /**
     * When a subclass makes this false, onBack ignores the back press entirely.
     */
    protected open val isBackEnabled: Boolean = true

    /**
     * The last keyboard state that was reported, so the hook fires only on a change.
     */
    private var keyboardVisible = false

    private val finishReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) = onFinishBroadcast(intent)
    }

    private val subscribedReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) = onUserSubscribed()
    }

    private val keyboardListener = ViewTreeObserver.OnGlobalLayoutListener {

        // Runs on every global layout pass; when no root insets are available, the keyboard counts
        // as hidden.
        val visible = ViewCompat.getRootWindowInsets(window.decorView)?.isVisible(WindowInsetsCompat.Type.ime()) == true

        if (visible != keyboardVisible) {

            keyboardVisible = visible
            onKeyboardVisibilityChanged(visible)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val broadcasts = LocalBroadcastManager.getInstance(this)

        // One filter matches both finish actions, so either broadcast finishes this screen through
        // onFinishBroadcast.
        broadcasts.registerReceiver(finishReceiver, IntentFilter("ACTION_FINISH").apply { addAction("ACTION_FINISH.ALL") })
        broadcasts.registerReceiver(subscribedReceiver, IntentFilter(SubscriptionsManager.USER_SUBSCRIBED_EVENT))

        // The listener added here is removed in onDestroy, together with both receivers.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)
    }

    override fun onStart() {

        super.onStart()

        // The flag is cleared again on both start and resume, so fragment commits are allowed as
        // soon as the screen is back.
        stateSaved.set(false)
    }

    override fun onResume() {

        super.onResume()

        stateSaved.set(false)
        resumed = WeakReference(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {

        // The flag is raised before super saves the state, so any code that runs during the save
        // already sees it.
        stateSaved.set(true)

        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {

        // The receivers and the listener hold this instance; removing them here stops the
        // broadcast manager and the view tree from keeping it, or finishing it, after it is
        // destroyed.
        window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(keyboardListener)

        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscribedReceiver)

        // The identity check leaves the reference alone when another screen has resumed since this
        // one did.
        if (resumed?.get() === this) {

            resumed = null
        }

        super.onDestroy()
    }

    protected open fun getLogTag(): String = "${javaClass.simpleName} ::"

    /**
     * Another screen asked the others to close (tab switch or a new task).
     */
    protected open fun onFinishBroadcast(intent: Intent?) {

        Console.log("${getLogTag()} Finish broadcast :: ${intent?.action}")

        finish()
    }

    protected open fun onUserSubscribed() {

        Console.log("${getLogTag()} User subscribed")
    }

    protected open fun onKeyboardVisibilityChanged(visible: Boolean) {

        Console.log("${getLogTag()} Keyboard visible = $visible")
    }

    /**
     * Back press path: onBack, then handleBackNavigation, then navigateBack, which runs
     * onNavigateBack before finishWithBack.
     */
    override fun onBack() {

        if (isBackEnabled) {

            handleBackNavigation()
        }
    }

    protected open fun handleBackNavigation() = navigateBack()

    /**
     * Goes to the same navigateBack as handleBackNavigation.
     */
    protected open fun handleBack() = navigateBack()

    open fun navigateBack() {

        onNavigateBack()
        finishWithBack()
    }

    protected open fun onNavigateBack() {

        Console.log("${getLogTag()} Navigate back")
    }

    /**
     * Leaves through closeScreen; subclasses can override this to leave in another way.
     */
    protected open fun finishWithBack() = closeScreen()

    /**
     * Sends an event without values; any exception is recorded rather than thrown.
     */
    fun trackEvent(name: String) {

        try {

            AnalyticsProviders.getDefaultAnalytics().createEvent(name).send()

        } catch (e: Exception) {

            recordException(e)
        }
    }

    /**
     * Sends the event with the flag as its value.
     */
    fun trackEvent(name: String, value: Boolean) {

        try {

            // The flag is sent as the text "true" or "false".
            AnalyticsProviders.getDefaultAnalytics().createEvent(name).value(value.toString()).send()

        } catch (e: Exception) {

            recordException(e)
        }
    }

    fun trackAnalyticsEvent(name: String) = trackEvent(name)

    /**
     * Shows a dialog with one button; onDismiss runs however the dialog is closed.
     */
    fun showErrorMessage(title: String, message: String, onDismiss: () -> Unit) {

        // The dialog is built through onUiThread, so callers may be on a background thread. The OK
        // button has no listener of its own and simply closes the dialog, which then triggers
        // onDismiss.
        onUiThread {

            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener { onDismiss() }
                .show()
        }
    }

    /**
     * A failed sign-up or login: offline errors are expected and not recorded.
     */
    open fun handleRegistrationError(throwable: Throwable?) {

        Console.error("${getLogTag()} Registration error :: ${throwable?.message}")

        // A null throwable is only logged, with its message shown as null, and nothing is
        // recorded.
        if (throwable != null && throwable !is OfflineException) {

            recordException(throwable)
        }
    }

    /**
     * After an account was created: settings are read again, the device is registered for push
     * messages when asked, and the user is read before leaving the screen.
     */
    fun executePostRegistrationSteps(pushToken: Boolean) {

        // The same tag and start time are passed to the FCM callback, so both log lines measure
        // from this call.
        val tag = "${getLogTag()} Post registration ::"
        val startTime = System.currentTimeMillis()

        Console.log("$tag START")

        // The whole block runs through AsyncExecutor, and any exception thrown in it goes to
        // handleRegistrationError.
        AsyncExecutor.execute({ e -> handleRegistrationError(e) }) {

            val settings = SettingsManager.supply()

            settings.load()
            // Settings are loaded before they are marked, so the mark applies to freshly read
            // settings.
            settings.markUserObtained()

            if (pushToken) {

                // The outcome of the push registration is handled only by FcmRegistrationCallback
                // and does not hold back the user reload below.
                FcmDeviceManager.supply().register(FcmRegistrationCallback(true, tag, startTime))
            }

            // navigateNext runs only after reloadUser calls back, so the next screen opens with
            // the user already read.
            reloadUser("executePostRegistrationSteps", false) {

                Console.log("$tag END :: ${formatElapsedTime(startTime)}")

                navigateNext()
            }
        }
    }

    /**
     * One of the loading steps ended; runnable runs on the UI thread once counter reaches the
     * number of steps in stepRef.
     */
    fun onLoadStepDone(
        runnable: Runnable,
        counter: java.util.concurrent.atomic.AtomicInteger,
        stepRef: kotlin.jvm.internal.Ref.IntRef
    ) {

        // Because the counter is atomic, steps that finish on different threads each get their own
        // count. With a total of 3, the runnable runs on the third call; a fourth call gives 4 and
        // does not run it again.
        val done = counter.incrementAndGet()

        Console.log("$dataLogTag Step done :: $done / ${stepRef.element}")

        if (done == stepRef.element) {

            runOnUiThread(runnable)
        }
    }

    open fun onProgressesAvailable(progress: Progress) {

        Console.log("$dataLogTag Progress available :: $progress")
    }

    /**
     * Reads the user's current item from the backend into currentItem; callback gets true once it
     * is stored, then onCurrentItemLoaded runs on the UI thread.
     */
    fun loadCurrentItem(callback: ResultHandler<Boolean>?) {

        // The callback keeps a strong reference to this screen until the fetch returns.
        ContentManager.supply().fetchContent(CurrentItemCallback("${getLogTag()} Current item ::", callback, this))
    }

    open fun onCurrentItemLoaded() {

        Console.log("$dataLogTag Current item loaded :: $currentItem")
    }

    private fun getProgressFromRepository(callback: (Progress?) -> Unit) {

        // Each call starts a new scope on the IO dispatcher, so the callback runs on an IO thread;
        // any exception is recorded and the callback receives null.
        CoroutineScope(Dispatchers.IO).launch {

            try {

                val progress = UserRepository.getUserProgress()

                callback(progress)

            } catch (e: Exception) {

                recordException(e)

                callback(null)
            }
        }
    }

    private fun getUserFromRepository(callback: (User?) -> Unit) {

        // Follows the same pattern as getProgressFromRepository: the result is delivered on an IO
        // thread, or null after an exception.
        CoroutineScope(Dispatchers.IO).launch {

            try {

                val user = UserRepository.getUser()

                callback(user)

            } catch (e: Exception) {

                recordException(e)

                callback(null)
            }
        }
    }
}

/**
 * Only logs: the cached item with its elapsed time on success, or the failure.
 */
private class PrefetchCallback(
    private val tag: String,
    private val startTime: Long
) : ResultHandler<CurrentItem> {

    override fun onSuccess(data: CurrentItem) {

        Console.log("$tag PREFETCH :: [1/5] ✓ Current item cached: $data (${System.currentTimeMillis() - startTime}ms)")
    }

    override fun onError(error: Throwable) {

        Console.error("$tag PREFETCH :: [1/5] Failed", error)
    }
}

/**
 * On success it clears the registerWithGoogle flag first and then runs the post-registration steps
 * with push registration; failures go to handleRegistrationError.
 */
private class RegisterGoogleCallback(
    private val tag: String,
    private val activity: YunoActivity
) : ResultHandler<AccessToken?> {

    override fun onSuccess(data: AccessToken?) {

        BaseActivity.setFlag("registerWithGoogle", false)

        Console.log("$tag COMPLETED")

        activity.executePostRegistrationSteps(pushToken = true)
    }

    override fun onError(error: Throwable) {

        Console.error("$tag ERROR")

        activity.handleRegistrationError(error)
    }
}

/**
 * On success the item is stored in the companion before the caller is told true, so the caller can
 * already read currentItem. The screen hook then runs on the UI thread. An error leaves the
 * earlier currentItem untouched and is passed on to the caller.
 */
private class CurrentItemCallback(
    private val tag: String,
    private val callback: ResultHandler<Boolean>?,
    private val activity: YunoActivity
) : ResultHandler<com.valrenix.api.managers.content.CurrentItem> {

    override fun onSuccess(data: com.valrenix.api.managers.content.CurrentItem) {

        YunoActivity.currentItem = data
        Console.log("$tag Obtained :: Current item = '${YunoActivity.currentItem}'")
        Console.log("CURRENT_ITEM_DEBUG :: Current item SET :: storyId=${data.storyId}, playlistQuiz=${data.playlistQuiz?.id}")
        callback?.onSuccess(true)

        activity.onUiThread {

            runCurrentItemOnUi(activity)
        }
    }

    override fun onError(error: Throwable) {

        Console.error("$tag ERROR: ${error.message}")
        Console.error("CURRENT_ITEM_DEBUG :: loadCurrentItem FAILED :: error=${error.message}", error)
        callback?.onError(error)
    }

    private fun runCurrentItemOnUi(activity: YunoActivity) {

        Console.log("CURRENT_ITEM_DEBUG :: Calling onCurrentItemLoaded on UI thread")
        activity.onCurrentItemLoaded()
        Console.log("CURRENT_ITEM_DEBUG :: onCurrentItemLoaded completed")
    }
}

/**
 * Success is always logged; when verbose is set, a second log line adds the tag and the elapsed
 * time. Errors are only recorded.
 */
private class FcmRegistrationCallback(
    private val verbose: Boolean,
    private val tag: String,
    private val startTime: Long
) : ResultHandler<Unit> {

    override fun onSuccess(data: Unit?) {

        Console.log("FCM registration success")

        if (verbose) {

            Console.log("$tag FCM registration success :: ${YunoActivity.formatElapsedTime(startTime)}")
        }
    }

    override fun onError(error: Throwable) {

        recordException(error)
    }
}

/**
 * Every outcome counts as one finished step, so a missing progress or an error cannot stall the
 * counter below its total.
 */
private class ProgressCallback(
    private val tag: String,
    private val activity: YunoActivity,
    private val runnable: Runnable,
    private val counter: java.util.concurrent.atomic.AtomicInteger,
    private val stepRef: kotlin.jvm.internal.Ref.IntRef
) : ResultHandler<Progress?> {

    override fun onSuccess(data: Progress?) {

        val progress = data

        if (progress == null) {

            Console.warning("$tag NO PROGRESSES")
            activity.onLoadStepDone(runnable, counter, stepRef)
        }

        // A non-null progress goes to onProgressesAvailable on the UI thread, and only then is the
        // step counted.
        if (progress != null) {

            Console.log("$tag Found progress: $progress")

            activity.onUiThread {

                applyProgressAndRefresh(activity, progress, runnable, counter, stepRef)
            }
        }
    }

    override fun onError(error: Throwable) {

        activity.onLoadStepDone(runnable, counter, stepRef)
    }

    private fun applyProgressAndRefresh(
        activity: YunoActivity,
        progress: Progress,
        runnable: Runnable,
        counter: java.util.concurrent.atomic.AtomicInteger,
        stepRef: kotlin.jvm.internal.Ref.IntRef
    ) {

        activity.onProgressesAvailable(progress)
        activity.onLoadStepDone(runnable, counter, stepRef)
    }
}

/**
 * The returned overview list is not read here; success and failure both count the step, and a
 * failure is logged first.
 */
private class HomepageOverviewCallback(
    private val activity: YunoActivity,
    private val runnable: Runnable,
    private val counter: java.util.concurrent.atomic.AtomicInteger,
    private val stepRef: kotlin.jvm.internal.Ref.IntRef
) : ResultHandler<List<HomeOverview>?> {

    override fun onSuccess(data: List<HomeOverview>?) {

        Console.log("${activity.dataLogTag} Get homepage overview :: END")
        activity.onLoadStepDone(runnable, counter, stepRef)
    }

    override fun onError(error: Throwable) {

        Console.error("${activity.dataLogTag} Get homepage overview :: FAILED: ${error.message}")
        Console.error(error)
        activity.onLoadStepDone(runnable, counter, stepRef)
    }
}

/*
 * Refreshes the user's progress and then the user record, one refresh at a time, and can end with
 * an app-wide broadcast. refreshProgress claims the refreshing flag and hands runProgressRefresh
 * to exec. That step may clear the UserRepository caches and then asks ContentManager for
 * progress. ProgressRefreshCallback continues to refreshUserData whether the fetch succeeds or
 * fails. refreshUserData fetches the user, clears the flag and broadcasts when chain is true. A
 * resume refresh is deferred through a flag that runScheduledRefresh consumes, while forceRefresh
 * clears the busy flag first and so can overlap a running refresh.
 */
package com.valrenix.api.managers.progress

import app.account.User
import android.annotation.SuppressLint
import android.content.Intent
import app.async.ResultHandler
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.user.UserManager
import com.valrenix.api.managers.user.UserRepository
import com.valrenix.api.models.content.Progress
import com.valrenix.screens.YunoActivity
import app.factories.Loadable
import app.factories.ResettableInstance
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor is private, so instances come only from the companion's create.
 */
@SuppressLint("StaticFieldLeak")
class ProgressRefreshManager private constructor() : Loadable {

    // The companion supplies the manager instances
    companion object : ResettableInstance<ProgressRefreshManager>() {

        /**
         * Reason strings passed to refreshProgress and copied into the broadcast extra; any other
         * string is accepted too.
         */
        const val APP_STARTED = "app_started"
        const val APP_RESUMED = "app_resumed"
        const val LANGUAGE_CHANGED = "language_changed"
        const val SUBSCRIPTION_ACTIVATED = "subscription_activated"
        const val STORY_COMPLETED = "story_completed"
        const val QUIZ_COMPLETED = "quiz_completed"
        const val CHALLENGE_COMPLETED = "challenge_completed"
        const val HEARTS_REFILLED = "hearts_refilled"
        const val PLAYLIST_QUIZ_COMPLETED = "playlist_quiz_completed"
        /**
         * broadcastRefresh sends this action, and the reason string travels under
         * EXTRA_REFRESH_REASON.
         */
        const val ACTION_REFRESH_COMPLETED = "UserProgressRefreshManager.Progress.Refresh.Completed"
        const val EXTRA_REFRESH_REASON = "UserProgressRefreshManager.Progress.Refresh.Reason"

        /**
         * Ignores params and returns a new manager on every call.
         */
        override fun create(vararg params: Any?): ProgressRefreshManager {

            return ProgressRefreshManager()
        }
    }

    /**
     * Set by scheduleRefreshOnResume and cleared on read by runScheduledRefresh.
     */
    private val scheduledOnResume = AtomicBoolean(false)
    /**
     * Starts false and gates the optional START, skip, cache and success log lines.
     */
    private val verboseLogging = AtomicBoolean(false)
    /**
     * Set by refreshProgress and cleared by the user-data step or by any exception path, so at
     * most one chain runs unless forceRefresh resets it.
     */
    private val refreshing = AtomicBoolean(false)

    fun isRefreshing(): Boolean {

        return refreshing.get()
    }

    private fun buildTag(): String {

        // The hash code lets log lines from different manager instances be told apart.
        return "UserProgressRefreshManager :: ${hashCode()} :: "
    }

    /**
     * The tag is built on first use and then reused.
     */
    private val tag = lazy { buildTag() }

    private fun getLazyTag(): String {

        return tag.value
    }

    fun getLogTag(): String {

        return getLazyTag()
    }

    private fun broadcastRefresh(reason: String) {

        try {

            // A failure to get the context or to send is logged and recorded but not rethrown, so
            // the handlers that call this still return normally.
            val context = BaseApplication.takeContext()

            val refreshBroadcastIntent = Intent(ACTION_REFRESH_COMPLETED).apply {

                putExtra(EXTRA_REFRESH_REASON, reason)
            }
            context.sendBroadcast(refreshBroadcastIntent)
            Console.log("${getLogTag()} Broadcast sent :: Reason = '${reason}'")

        } catch (e: Throwable) {

            Console.error("${getLogTag()} Failed to send refresh broadcast", *arrayOf<Any>(e))
            recordException(e)
        }

    }

    @Suppress("SameParameterValue")
    private fun refreshUserData(reason: String, invalidateCaches: Boolean, chain: Boolean) {

        val logTag = "${getLogTag()} Refresh user data :: Reason = '${reason}' ::"

        Console.log("$logTag START")

        try {

            // Both result branches below clear refreshing before broadcasting, so a receiver that
            // starts a new refresh is not rejected as already running.
            UserManager
                .supply()
                .getMe2(
                    "UserProgressRefreshManager.refreshUserData(reason='${reason}')",
                    object : ResultHandler<User?> {

                        override fun onSuccess(data: User?) {

                            // The refreshed user becomes the current user the screens read.
                            data?.let { YunoActivity.updateUser(it) }

                            if (verboseLogging.get()) {

                                Console.log(
                                    "$logTag User data refreshed :: " +
                                            "Data = ${data != null}"
                                )
                            }

                            // The flag is cleared even when data is null, so a missing user still
                            // ends the refresh.
                            refreshing.set(false)

                            if (chain) {

                                broadcastRefresh(reason = reason)
                            }
                        }

                        override fun onError(error: Throwable) {

                            Console.error("$logTag User data refresh failed", error)

                            recordException(error)

                            refreshing.set(false)

                            if (chain) {

                                broadcastRefresh(reason = reason)
                            }
                        }
                    },
                    refreshLanguage = false
                )

        } catch (e: Throwable) {

            // A synchronous throw from getMe2 releases the flag but sends no broadcast, even when
            // chain is true.
            Console.error("$logTag Exception during user data refresh", *arrayOf<Any>(e))
            recordException(e)

            refreshing.set(false)
        }
    }

    /**
     * Carries the refresh arguments from the progress request into the user-data step. Errors also
     * continue the chain, so a failed progress fetch still refreshes the user and releases the
     * flag.
     */
    private class ProgressRefreshCallback(

        private val manager: ProgressRefreshManager,
        private val logTag: String,
        private val reason: String,
        private val invalidateCaches: Boolean,
        private val chain: Boolean

    ) : ResultHandler<Progress> {

        override fun onSuccess(data: Progress?) {

            if (manager.verboseLogging.get()) {

                Console.log("$logTag Progress refreshed :: Data = ${data != null}")
            }

            manager.refreshUserData(reason, invalidateCaches, chain)
        }

        override fun onError(error: Throwable) {

            Console.error("$logTag Progress refresh failed", error)
            recordException(error)

            manager.refreshUserData(reason, invalidateCaches, chain)
        }
    }

    /**
     * Receives failures that exec reports for the refresh work; it releases the flag so later
     * refreshes are not blocked.
     */
    private fun handleRefreshFailure(logTag: String, e: Throwable) {

        Console.error("$logTag Failed to execute refresh", e)
        refreshing.set(false)

        recordException(e)
    }

    private fun runProgressRefresh(
        invalidateCaches: Boolean,
        logTag: String,
        reason: String,
        chain: Boolean
    ) {

        try {

            // Clearing happens before the progress request is made.
            if (invalidateCaches) {

                if (verboseLogging.get()) {

                    val message = "$logTag Invalidating UserRepository caches"
                    Console.log(message)
                }

                UserRepository.invalidateProgressCache()
                UserRepository.clearUserCache()
            }

            ContentManager.supply().getProgress(
                "UserProgressRefreshManager.refreshUserProgress(reason='${reason}')",
                ProgressRefreshCallback(this, logTag, reason, invalidateCaches, chain),
                true
            )

        } catch (e: Throwable) {

            // A synchronous throw here skips the user-data step and the broadcast, and only
            // releases the flag.
            Console.error("$logTag Exception during refresh", e)
            recordException(e)

            refreshing.set(false)
        }
    }

    fun runScheduledRefresh() {

        // getAndSet consumes the flag: two calls after one schedule run only one refresh.
        if (scheduledOnResume.getAndSet(false)) {

            Console.log("${getLogTag()} Executing scheduled refresh")
            refreshProgress(APP_RESUMED, true, true)
        }
    }

    fun forceRefresh(reason: String) {

        Console.log("${getLogTag()} Force immediate refresh :: Reason = '${reason}'")

        // Reset the refreshing flag to allow immediate refresh
        refreshing.set(false)
        // The claim in refreshProgress now succeeds even if an earlier chain is still outstanding,
        // so two chains can run at once.
        refreshProgress(reason, invalidateCaches = true, chain = true)
    }

    fun refreshProgress(reason: String, invalidateCaches: Boolean = true, chain: Boolean = true) {

        val logTag = "${getLogTag()} Refresh progress"

        if (verboseLogging.get()) {

            Console.log("$logTag START")
        }

        // For example, a second call made while the first chain is pending finds true, returns at
        // once, and its reason is never broadcast.
        if (!refreshing.compareAndSet(false, true)) {

            if (verboseLogging.get()) {

                Console.warning("$logTag Already refreshing, skipping")
            }

            return
        }

        // The first lambda takes the Throwable that exec reports, and the second runs the refresh.
        exec(
            { handleRefreshFailure(logTag, it) },
            { runProgressRefresh(invalidateCaches, logTag, reason, chain) }
        )
    }

    /**
     * reason is only logged, because runScheduledRefresh always refreshes with APP_RESUMED.
     */
    fun scheduleRefreshOnResume(reason: String = APP_RESUMED) {

        Console.log("${getLogTag()} Scheduled refresh on resume :: Reason = '${reason}'")
        scheduledOnResume.set(true)
    }
}

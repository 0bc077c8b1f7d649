package com.valrenix.screens.main

import android.widget.TextView
import app.account.User
import app.async.ResultHandler
import com.dalrovia.commons.extensions.c0
import com.dalrovia.commons.extensions.q0
import com.dalrovia.commons.logging.Console

abstract class GenericQuizActivity<T> {

    /**
     * Compares the answers given now with the stored history count and reports whether the new
     * count is higher.
     */
    internal class AnsweredHistoryCallback(

        private val logTag: String,
        private val callback: ResultHandler<Boolean>,
        private val answered: Int

    ) : ResultHandler<Int?> {

        override fun onSuccess(data: Int?) {

            // No history yet counts as progress.
            if (data == null) {

                Console.log("$logTag Get answered history count :: No answers yet")
                callback.onSuccess(true)
            }

            if (data != null) {

                Console.log("$logTag Get answered history count :: Answered = $answered, Answered history = $data")

                // The comparison is strict. Answered 5 against history 5 reports false, and 6
                // reports true.
                callback.onSuccess(answered > data)
            }
        }

        override fun onError(error: Throwable) {

            Console.error("$logTag Get answered history count :: ERROR ${error.message}")

            callback.onError(error)
        }

    }

    /**
     * Only logs the outcome; nothing is retried.
     */
    internal class TrackingCallback(

        private val logTag: String

    ) : ResultHandler<Boolean> {

        override fun onError(error: Throwable) {

            Console.error("$logTag ERROR: ${error.message}")

            Console.error(error)
        }

        override fun onSuccess(data: Boolean) {

            if (data) {

                Console.log("$logTag Tracked")

            } else {

                Console.log("$logTag Not tracked")
            }
        }
    }

    /**
     * Passes the refreshed count and both flags through to handleHeartsRefresh.
     */
    internal class HeartsRefreshCallback(

        private val logTag: String,
        private val firstFlag: Boolean,
        private val activity: GenericQuizActivity<*>,
        private val callback: (Boolean) -> Unit,
        private val secondFlag: Boolean

    ) : ResultHandler<Long> {

        override fun onSuccess(data: Long) {

            handleHeartsRefresh(
                callback = callback,
                logTag = logTag,
                activity = activity,
                firstFlag = firstFlag,
                secondFlag = secondFlag,
                count = data,
            )
        }

        /**
         * A failed refresh is handled like a count of 0, so the same handler runs on both paths.
         */
        override fun onError(error: Throwable) {

            error.q0()

            handleHeartsRefresh(
                callback = callback,
                logTag = logTag,
                activity = activity,
                firstFlag = firstFlag,
                secondFlag = secondFlag,
                count = 0,
            )
        }
    }

    internal class HeartsCountCallback(

        private val logTag: String,
        private val activity: GenericQuizActivity<*>,
        private val view: TextView

    ) : ResultHandler<Long> {

        override fun onSuccess(data: Long) {

            Console.log("$logTag Backend hearts = $data")

            activity.c0 {

                view.text = data.toString()
            }
        }

        override fun onError(error: Throwable) {

            error.q0()
        }
    }

    /**
     * Premium users have unlimited hearts. Others use the local override first, and ask the
     * backend only when no override is set.
     */
    internal class SubscriptionCheckCallback(

        private val logTag: String,
        private val activity: GenericQuizActivity<*>

    ) : ResultHandler<User?> {

        override fun onSuccess(data: User?) {

            // A null user is treated like a non-premium one.
            if (data == null || !data.isPremium) {

                val localHearts = activity.heartsOverride

                if (localHearts != null) {

                    if (localHearts == 0L) {

                        Console.log("$logTag No more hearts (local)")

                        val popupHearts = activity.refillPopup

                        // The no-hearts screen is skipped when a refill popup exists and its N0()
                        // returns true.
                        if (popupHearts == null || !popupHearts.N0()) {

                            activity.showNoHearts()
                        }

                    } else activity.updateProgress()

                    Console.log("$logTag END")

                } else {

                    MainActivity.requestHeartsCount(BackendHeartsCallback(logTag, activity))
                }

            } else {

                Console.log("$logTag User has unlimited hearts")

                // Clearing the override lets the hearts view show the unlimited state.
                activity.heartsOverride = null

                activity.c0 {

                    activity.heartsView?.let { activity.updateHeartsView(it) }
                }

                Console.log("$logTag END")
            }
        }

        override fun onError(error: Throwable) {

            Console.error("$logTag ERROR: ${error.message}")
        }

        internal class BackendHeartsCallback(

            private val logTag: String,
            private val activity: GenericQuizActivity<*>

        ) : ResultHandler<Long> {

            override fun onSuccess(data: Long) {

                handleHeartsCount(data)
            }

            override fun onError(error: Throwable) {

                Console.error("$logTag ERROR: ${error.message}")
            }

            private fun handleHeartsCount(count: Long) {

                // Same rule as the local path. Exactly 0 blocks play, and any other count just
                // updates progress.
                if (count == 0L) {

                    Console.log("$logTag No more hearts (backend)")

                    val popupHearts = activity.refillPopup

                    if (popupHearts == null || !popupHearts.N0()) {

                        activity.showNoHearts()
                    }

                } else activity.updateProgress()

                Console.log("$logTag END")
            }
        }
    }
}

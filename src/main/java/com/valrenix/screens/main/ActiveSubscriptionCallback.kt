/*
 * Decides, once a user has been fetched, whether the playlist quiz may go on or the no-hearts
 * popup must appear. A premium user gets the local hearts override cleared and the hearts view
 * redrawn. For anyone else a local override count decides, and without one the count is fetched
 * through MainActivity.getHearts into the nested NoHeartsCallback, which applies the same
 * zero-or-not rule. All view work is posted with onUiThread, while the override is read and
 * written on the calling thread; errors are only logged.
 */
package com.valrenix.screens.main

import app.account.User
import app.async.ResultHandler
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.logging.Console

internal class ActiveSubscriptionCallback(
    private val tag: String,
    private val activity: PlaylistQuizActivity,
) : ResultHandler<User?> {

    override fun onSuccess(result: User?) {

        // A null user counts as not premium and falls through to the hearts checks.
        if (result?.isPremium == true) {

            Console.log("$tag User has unlimited hearts")

            PlaylistQuizActivity.setHeartsOverride(activity, null)

            // The refresh is skipped when no hearts view exists yet.
            activity.onUiThread {

                val heartsView = PlaylistQuizActivity.getHeartsView(activity)

                if (heartsView != null) {

                    PlaylistQuizActivity.refreshHeartsView(activity, heartsView)
                }
            }

            Console.log("$tag END")

            // Returning here keeps premium users out of the hearts checks, so this callback never
            // shows them the popup.
            return
        }

        // Null means no local count, so the backend is asked; a set value is used as is, e.g. 3
        // refreshes the quiz and 0 shows the popup.
        val localHearts = PlaylistQuizActivity.getHeartsOverride(activity)

        if (localHearts != null) {

            // Only exactly 0 shows the popup; any other value, negatives included, refreshes the
            // quiz state.
            if (localHearts == 0L) {

                Console.log("$tag No more hearts (local)")

                activity.onUiThread {

                    val popup = PlaylistQuizActivity.getNoHeartsPopup(activity)

                    // Show the popup only when it is not already up
                    if (popup == null || !popup.N0()) {

                        PlaylistQuizActivity.showNoHeartsPopup(activity)
                    }
                }

            } else {

                activity.onUiThread {

                    PlaylistQuizActivity.refreshQuizState(activity)
                }
            }

            Console.log("$tag END")

        } else {

            // For this branch, END is logged by NoHeartsCallback once the backend answers, not
            // here.
            MainActivity.getHearts(NoHeartsCallback(tag, activity))
        }
    }

    override fun onError(error: Throwable) {

        Console.error("$tag ERROR: ${error.message}")
    }

    /**
     * Repeats the local-count branch with the backend count; on error nothing is shown or
     * refreshed, the failure is only logged.
     */
    class NoHeartsCallback(
        private val tag: String,
        private val activity: PlaylistQuizActivity,
    ) : ResultHandler<Long> {

        override fun onSuccess(result: Long) {

            handleHeartCount(result)
        }

        override fun onError(error: Throwable) {

            Console.error("$tag ERROR: ${error.message}")
        }

        private fun handleHeartCount(result: Long) {

            if (result == 0L) {

                Console.log("$tag No more hearts (backend)")

                activity.onUiThread {

                    val popup = PlaylistQuizActivity.getNoHeartsPopup(activity)

                    // Show the popup only when it is not already up
                    if (popup == null || !popup.N0()) {

                        PlaylistQuizActivity.showNoHeartsPopup(activity)
                    }
                }

            } else {

                activity.onUiThread {

                    PlaylistQuizActivity.refreshQuizState(activity)
                }
            }

            Console.log("$tag END")
        }
    }
}

/*
 * Chains a refill result into a possible quiz start. The session holder gets the raw result first;
 * then the progress delay is fetched, and RefillDelayCallback calls back into refillAfterDelay
 * with it. A quiz starts only when the refill result is true and isWithinTimeWindow accepts the
 * force flag and delay.
 */
package com.valrenix.screens.main

import app.async.ResultHandler

import java.util.UUID

internal class RefillCallback(
    private val activity: MainActivity,
    private val uuid: UUID,
    private val forceRefill: Boolean
) : ResultHandler<Boolean> {

    override fun onSuccess(value: Boolean) {
        activity.getSessionHolder().onSuccess(value)

        MainActivity.getProgressDelay(RefillDelayCallback(value, activity, uuid, forceRefill))
    }

    override fun onError(error: Throwable) {

        activity.getSessionHolder().onError(error)
    }

    internal companion object {

        internal fun refillAfterDelay(
            refill: Boolean,
            activity: MainActivity,
            uuid: UUID,
            forceRefill: Boolean,
            timeDiff: Long
        ) {
            refillIfNeeded(refill, activity, uuid, forceRefill, timeDiff)
        }

        private fun refillIfNeeded(
            refill: Boolean,
            activity: MainActivity,
            uuid: UUID,
            forceRefill: Boolean,
            timeDiff: Long
        ) {
            // A false refill result skips the quiz even when forceRefill is set, because both
            // conditions must hold.
            if (refill && MainActivity.isWithinTimeWindow(forceRefill, timeDiff)) {
                val source = "After refill"
                activity.startQuiz(uuid, source)
            }
        }
    }
}

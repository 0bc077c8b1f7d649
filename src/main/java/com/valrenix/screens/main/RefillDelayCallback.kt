/*
 * Carries the refill outcome across the progress delay fetch and passes the delay to
 * RefillCallback.refillAfterDelay. On failure, the error is recorded and zero is passed as the
 * time difference instead.
 */
package com.valrenix.screens.main

import app.async.ResultHandler

import com.dalrovia.commons.extensions.recordException

import java.util.UUID

internal class RefillDelayCallback(
    private val refill: Boolean,
    private val activity: MainActivity,
    private val uuid: UUID,
    private val forceRefill: Boolean
) : ResultHandler<Long> {

    override fun onSuccess(value: Long) {
        applyRefillDelay(value)
    }

    internal fun applyRefillDelay(value: Long) {
        RefillCallback.refillAfterDelay(refill, activity, uuid, forceRefill, value)
    }

    override fun onError(error: Throwable) {
        error.recordException()
        RefillCallback.refillAfterDelay(refill, activity, uuid, forceRefill, 0L)
    }
}

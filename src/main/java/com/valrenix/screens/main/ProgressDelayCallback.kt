/*
 * Applies a fetched progress delay for the user and view through MainActivity.applyProgressDelay.
 * If the delay fetch fails, the error is recorded and a delay of zero is used, so the step still
 * goes ahead.
 */
package com.valrenix.screens.main

import android.view.View

import app.account.User
import app.async.ResultHandler

import com.dalrovia.commons.extensions.recordException

private class ProgressDelayCallback(
    private val activity: MainActivity,
    private val user: User,
    private val view: View
) : ResultHandler<Long> {

    override fun onSuccess(value: Long) {
        applyDelay(value)
    }

    internal fun applyDelay(value: Long) {
        MainActivity.applyProgressDelay(activity, user, view, value)
    }

    override fun onError(error: Throwable) {
        error.recordException()
        MainActivity.applyProgressDelay(activity, user, view, 0L)
    }
}

/*
 * Ignores a successful progress refresh and only logs a failure, so neither outcome changes any
 * state here.
 */
package com.valrenix.screens.main

import app.async.ResultHandler

import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.Progress

internal class ProgressRefreshCallback : ResultHandler<Progress> {

    override fun onSuccess(value: Progress?) {
    }

    override fun onError(error: Throwable) {
        Console.error("Failed to refresh progress", error)
    }
}

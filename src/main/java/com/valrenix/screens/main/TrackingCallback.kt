/*
 * Logs whether a tracking call succeeded; a false result is logged as Not tracked. An error is
 * logged twice, first its message and then the throwable itself.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console

internal class TrackingCallback(private val tag: String) : ResultHandler<Boolean> {
    override fun onSuccess(result: Boolean) {
        if (result) Console.log("$tag Tracked") else Console.log("$tag Not tracked")
    }

    override fun onError(error: Throwable) {
        Console.error("$tag ERROR: ${error.message}")
        Console.error(error)
    }
}

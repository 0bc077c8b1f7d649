/*
 * Reports the outcome of a story status refresh only through logging. Success logs a message
 * without reading the list, and failure logs the error.
 */
package com.valrenix.screens.main

import app.async.ResultHandler

import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.StoryStatus

internal class StoryStatusesRefreshCallback : ResultHandler<List<StoryStatus>> {

    override fun onSuccess(value: List<StoryStatus>?) {
        Console.log("MainActivity :: Story statuses refreshed after playlist completion")
    }

    override fun onError(error: Throwable) {
        Console.error("Failed to refresh story statuses", error)
    }
}

/*
 * Logs the outcome of refreshing the current item after a playlist quiz is completed, and changes
 * no state. On success it logs the item with its story id and its playlist quiz id, which prints
 * null when there is no quiz. Errors are logged with the throwable under both the given tag and a
 * fixed debug tag.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.CurrentItem

internal class CurrentItemCallback(private val tag: String) : ResultHandler<CurrentItem> {
    override fun onSuccess(result: CurrentItem) {
        Console.log("$tag Current item refreshed after playlist quiz completion: $result")

        // DEBUG: Current item fetch completed
        Console.log("CURRENT_ITEM_DEBUG :: Current item fetch completed :: storyId=${result.storyId}, playlistQuiz=${result.playlistQuiz?.id}")
    }

    override fun onError(error: Throwable) {
        Console.error("$tag Failed to refresh current item", error)

        // DEBUG: Current item fetch failed
        Console.error("CURRENT_ITEM_DEBUG :: Current item fetch FAILED", error)
    }
}

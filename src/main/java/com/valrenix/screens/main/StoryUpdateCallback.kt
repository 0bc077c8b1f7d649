/*
 * Logs whether the backend accepted a current-story update. Each message is prefixed with the
 * caller's tag, and a success names the story id.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import java.util.UUID

internal class StoryUpdateCallback(
    private val tag: String,
    private val storyId: UUID
) : ResultHandler<Unit> {

    override fun onError(error: Throwable) {

        Console.error("$tag Backend current story update failed", error)
    }

    override fun onSuccess(value: Unit?) {

        Console.log("$tag Backend current story updated to $storyId")
    }
}

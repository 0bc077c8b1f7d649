/*
 * Chains two asynchronous steps. Once a Progress arrives, it asks that Progress to set the hearts
 * value on the manager's executor and report to the outer callback. With no Progress, the outer
 * callback gets 0 at once, and load errors pass straight through.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.valrenix.api.models.content.Progress

class HeartsCallback(
    private val tag: String,
    private val heartsMs: Long,
    private val contentManager: ContentManager,
    private val callback: ResultHandler<Long>
) : ResultHandler<Progress?> {

    override fun onError(error: Throwable) {

        callback.onError(error)
    }

    override fun onSuccess(progress: Progress?) {

        progress?.setHeartsOn(
            "manager.setHearts(from='$tag')", heartsMs,
            contentManager.executor, callback
        )

        if (progress == null) {

            callback.onSuccess(0L)
        }
    }
}

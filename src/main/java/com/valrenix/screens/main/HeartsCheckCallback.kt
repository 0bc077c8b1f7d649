/*
 * Passes a fetched hearts count to PlaylistQuizActivity.handleQuizFinishHearts, together with the
 * finished flag, the tag and the result function this callback was built with. A failed fetch is
 * recorded and then handled as 0 hearts, so the same handler runs either way.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import com.dalrovia.commons.extensions.recordException

internal class HeartsCheckCallback(
    private val finished: Boolean,
    private val activity: PlaylistQuizActivity,
    private val tag: String,
    private val onResult: (Boolean) -> Unit
) : ResultHandler<Long> {

    override fun onSuccess(result: Long) {

        PlaylistQuizActivity.handleQuizFinishHearts(
            finished,
            activity,
            tag,
            onResult,
            result
        )
    }

    override fun onError(error: Throwable) {

        recordException(error)

        PlaylistQuizActivity.handleQuizFinishHearts(
            finished,
            activity,
            tag,
            onResult,
            0L
        )
    }
}

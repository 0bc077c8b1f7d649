/*
 * When the request ends, refreshes the quiz state and then calls onHeartsSynced on the UI thread,
 * in that order. The count itself is ignored, and an error is recorded before the same two calls.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException

internal class QuizRefreshCallback(private val activity: PlaylistQuizActivity) : ResultHandler<Long> {
    override fun onSuccess(result: Long) { activity.onUiThread { PlaylistQuizActivity.refreshQuizState(activity); PlaylistQuizActivity.onHeartsSynced(activity) } }
    override fun onError(error: Throwable) { recordException(error); activity.onUiThread { PlaylistQuizActivity.refreshQuizState(activity); PlaylistQuizActivity.onHeartsSynced(activity) } }
}

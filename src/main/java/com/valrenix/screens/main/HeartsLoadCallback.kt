/*
 * Forwards the user and the loaded hearts count to PlaylistQuizActivity.onHeartsLoaded. A failed
 * load is recorded and forwarded as 0 hearts, so onHeartsLoaded runs on both success and failure.
 */
package com.valrenix.screens.main

import app.account.User
import app.async.ResultHandler
import com.dalrovia.commons.extensions.recordException

internal class HeartsLoadCallback(private val user: User, private val activity: PlaylistQuizActivity) : ResultHandler<Long> {
    override fun onSuccess(result: Long) { PlaylistQuizActivity.onHeartsLoaded(user, activity, result) }
    override fun onError(error: Throwable) { recordException(error); PlaylistQuizActivity.onHeartsLoaded(user, activity, 0L) }
}

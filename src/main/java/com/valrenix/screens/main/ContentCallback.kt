/*
 * Tells the LearnActivity that content loading has ended, whether the Progress request succeeded
 * or failed. On failure, the error is first passed to q0.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import com.dalrovia.commons.extensions.recordException as q0
import com.valrenix.api.models.content.Progress

class ContentCallback(private val activity: LearnActivity) : ResultHandler<Progress> {

    override fun onSuccess(progress: Progress) {

        activity.onContentLoadFinished()
    }

    override fun onError(error: Throwable) {

        error.q0()

        activity.onContentLoadFinished()
    }
}

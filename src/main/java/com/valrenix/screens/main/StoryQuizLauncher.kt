/*
 * Starts a story quiz in three async steps. A loaded story triggers a non-cached progress fetch,
 * whose callback calls proceedToStoryQuiz; that step fetches the progress delay and passes
 * everything to MainActivity.onContentLoaded. Errors in the progress and delay steps are recorded
 * but do not stop the flow, while a null story or a story load error ends it here.
 */
package com.valrenix.screens.main

import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.models.content.Story

import app.async.ResultHandler

import com.dalrovia.commons.extensions.recordException

import java.util.UUID

internal class StoryQuizLauncher constructor(
    private val activity: MainActivity,
    private val uuid: UUID,
    private val source: String
) : ResultHandler<Story?> {

    override fun onSuccess(value: Story?) {
        value?.let { story ->
            ContentManager.obtain().takeProgress(
                from = "startStoryQuiz",
                callback = StoryQuizResultCallback(story, activity, uuid, source),
                fromCache = false
            )
        }

        // A null story is only recorded as an exception; no progress fetch or quiz start follows.
        if (value == null) {
            IllegalArgumentException("Story is null").recordException()
        }
    }

    override fun onError(error: Throwable) {
        error.recordException()
    }

    internal companion object {

        internal fun proceedToStoryQuiz(
            story: Story,
            activity: MainActivity,
            uuid: UUID,
            source: String
        ) {
            MainActivity.getProgressDelay(object : ResultHandler<Long> {

                override fun onSuccess(value: Long) {
                    val progressDelay = value

                    MainActivity.onContentLoaded(activity, uuid, source, progressDelay, story)
                }

                override fun onError(error: Throwable) {
                    // A zero delay keeps the quiz start going when the delay cannot be fetched.
                    // The error is recorded after onContentLoaded runs.
                    val progressDelay = 0L

                    MainActivity.onContentLoaded(activity, uuid, source, progressDelay, story)

                    error.recordException()
                }
            })
        }
    }
}

/*
 * Moves on to proceedToStoryQuiz once the progress fetch ends, ignoring the Progress value. An
 * error is recorded first, so a failed fetch still reaches the delay step.
 */
package com.valrenix.screens.main

import com.valrenix.api.models.content.Progress
import com.valrenix.api.models.content.Story

import app.async.ResultHandler

import com.dalrovia.commons.extensions.recordException

import java.util.UUID

internal class StoryQuizResultCallback(
    private val story: Story,
    private val activity: MainActivity,
    private val uuid: UUID,
    private val source: String
) : ResultHandler<Progress> {

    override fun onSuccess(value: Progress) {
        StoryQuizLauncher.proceedToStoryQuiz(story, activity, uuid, source)
    }

    override fun onError(error: Throwable) {
        error.recordException()
        StoryQuizLauncher.proceedToStoryQuiz(story, activity, uuid, source)
    }
}

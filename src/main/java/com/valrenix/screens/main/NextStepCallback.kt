/*
 * Moves on to the quiz flow once a progress request ends, whether it succeeded or failed. The
 * Progress value is ignored. On error, the exception is recorded first, so a progress failure does
 * not block the quiz flow.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import com.valrenix.api.models.content.Progress
import com.valrenix.screens.main.adapter.home.QuizItem

import com.dalrovia.commons.extensions.recordException

import java.util.UUID

import kotlin.jvm.internal.Ref

private class NextStepCallback(
    private val activity: MainActivity,
    private val flag: Ref.BooleanRef,
    private val uuid: UUID,
    private val quizItem: QuizItem,
    private val source: String
) : ResultHandler<Progress?> {

    override fun onSuccess(value: Progress?) {
        StoryQuizStarter.startQuizFlow(activity, flag, uuid, quizItem, source)
    }

    override fun onError(error: Throwable) {
        error.recordException()
        StoryQuizStarter.startQuizFlow(activity, flag, uuid, quizItem, source)
    }
}

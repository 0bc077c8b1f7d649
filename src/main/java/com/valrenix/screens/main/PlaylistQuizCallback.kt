/*
 * Serves as the onDismissed handler of the PopupNoHearts that StoryQuizStarter shows when a quiz
 * is refused. A success goes to the activity's session holder first. Then MainActivity.fetchDelay
 * is called again, and the quiz opens only if the reported flag is true and
 * StoryQuizStarter.canStartQuiz accepts the new delay. The BooleanRef, UUID, item and tag are the
 * ones the starter passed in. An error is only forwarded to the session holder, and no quiz is
 * launched.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import com.dalrovia.commons.extensions.logError
import com.valrenix.screens.main.adapter.home.QuizItem
import java.util.UUID
import kotlin.jvm.internal.Ref

internal class PlaylistQuizCallback(

    private val activity: MainActivity,
    private val completed: Ref.BooleanRef,
    private val uuid: UUID,
    private val quizItem: QuizItem,
    private val tag: String

) : ResultHandler<Boolean> {

    companion object {

        private fun launchIfReady(

            allQuizzesChecked: Boolean,
            completed: Ref.BooleanRef,
            activity: MainActivity,
            uuid: UUID,
            quizItem: QuizItem,
            tag: String,
            delay: Long

        ) {

            if (allQuizzesChecked) {

                if (StoryQuizStarter.canStartQuiz(completed, delay)) {

                    StoryQuizStarter.openPlaylistQuiz(
                        activity = activity,
                        uuid = uuid,
                        completed = completed,
                        quizItem = quizItem,
                        tag = tag
                    )
                }
            }
        }
    }

    override fun onSuccess(value: Boolean) {

        onAllQuizzesChecked(value)
    }

    override fun onError(error: Throwable) {

        activity.getSessionHolder().onError(error)
    }

    private fun onAllQuizzesChecked(allQuizzesChecked: Boolean) {

        activity.getSessionHolder().onSuccess(allQuizzesChecked)

        MainActivity.fetchDelay(object : ResultHandler<Long> {

            override fun onSuccess(value: Long) {

                launchWithDelay(value)
            }

            override fun onError(error: Throwable) {

                logError(error)

                // A failed delay lookup counts as delay 0, so canStartQuiz then requires a premium
                // user or a completed quiz.
                launchWithDelay(delay = 0L)
            }

            private fun launchWithDelay(delay: Long) {

                launchIfReady(
                    allQuizzesChecked = allQuizzesChecked,
                    completed = completed,
                    activity = activity,
                    uuid = uuid,
                    quizItem = quizItem,
                    tag = tag,
                    delay = delay
                )
            }
        })
    }
}

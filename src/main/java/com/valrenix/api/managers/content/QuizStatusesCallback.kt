/*
 * Stores a fetched list of quiz statuses into the content data's playlistQuizStates, keyed by quiz
 * id, then completes the ProgressTracker and forwards the list. A null list is forwarded as a
 * success without touching state or the tracker. A missing data object becomes an error, and an
 * IllegalStateException thrown while storing is passed on as an error.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.QuizStatus
import progress.ProgressTracker

class QuizStatusesCallback(

    private val callback: ResultHandler<List<QuizStatus>?>,
    private val contentManager: ContentManager,
    private val completionHandler: ProgressTracker

) : ResultHandler<List<QuizStatus>?> {

    override fun onError(error: Throwable) {

        callback.onError(error)
    }

    override fun onSuccess(quizStatuses: List<QuizStatus>?) {

        quizStatuses?.let {

            try {

                val data = contentManager.data

                // Store each status in playlistQuizStates by quiz id
                data?.let { contentData ->

                    quizStatuses.forEach { quizStatus ->

                        quizStatus.quizId?.let { quizId ->

                            contentData.playlistQuizStates[quizId] = quizStatus

                            // Statuses without a quizId are skipped, and for a repeated id the
                            // last status in list order wins.
                            Console.log("QUIZ_CACHE :: Stored playlist quiz status: quizId=$quizId, completed=${quizStatus.isFinished()}")
                        }
                    }

                    completionHandler.complete()
                    callback.onSuccess(quizStatuses)
                }

                if (data == null) {

                    callback.onError(IllegalStateException("Content data is null"))
                }

            } catch (e: IllegalStateException) {

                callback.onError(e)
            }
        }

        if (quizStatuses == null) {

            callback.onSuccess(quizStatuses)
        }
    }
}

/*
 * Receives quiz progress results and only logs them: the progress on success and the throwable on
 * error.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import app.quiz.model.QuizProgress
import com.dalrovia.commons.logging.Console

class QuizProgressCallback : ResultHandler<QuizProgress> {

    override fun onSuccess(quizProgress: QuizProgress) {

        Console.log("Quiz progress $quizProgress")
    }

    override fun onError(error: Throwable) {

        Console.error(error)
    }
}

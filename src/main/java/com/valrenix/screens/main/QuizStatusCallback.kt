/*
 * Logs the result of refreshing quiz statuses on resume: the error with its throwable on failure,
 * or the number of statuses received on success.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.QuizStatus

internal class QuizStatusCallback : ResultHandler<List<QuizStatus>> {

    override fun onError(error: Throwable) {

        Console.error("MAIN_ACT :: Failed to refresh quiz statuses on resume", error)
    }

    override fun onSuccess(statuses: List<QuizStatus>?) {

        // A null list logs its size as null.
        Console.log("MAIN_ACT :: Quiz statuses refreshed on resume: ${statuses?.size} statuses")
    }
}

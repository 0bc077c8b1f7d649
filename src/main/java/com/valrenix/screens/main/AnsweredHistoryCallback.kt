/*
 * Turns an answered-history count into a yes or no for the wrapped callback: true when there is no
 * history yet or when answered exceeds it. For example, 5 against 4 gives true and 4 against 4
 * gives false; errors pass straight through.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console

internal class AnsweredHistoryCallback(
    private val tag: String,
    private val callback: ResultHandler<Boolean>,
    private val answered: Int
) : ResultHandler<Int?> {

    override fun onSuccess(result: Int?) {

        if (result == null) {

            Console.log("$tag Get answered history count :: No answers yet")

            callback.onSuccess(true)
        }

        // A null result skips this block, so the callback is called exactly once.
        result?.let {

            Console.log("$tag Get answered history count ::" +
                    " Answered = $answered, Answered history = $it")

            callback.onSuccess(answered > it)
        }
    }

    override fun onError(error: Throwable) {

        Console.error("$tag Get answered history count :: ERROR ${error.message}")

        callback.onError(error)
    }
}

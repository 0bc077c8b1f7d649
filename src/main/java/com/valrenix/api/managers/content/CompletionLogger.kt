/*
 * A terminal ResultHandler<Unit> that only logs how a labelled operation ended, as success or as
 * failure with its error, and forwards nothing.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console

class CompletionLogger(label: String) : ResultHandler<Unit> {

    private val label = label

    override fun onError(error: Throwable) {

        Console.error("$label END: Failure", error)
    }

    override fun onSuccess(result: Unit) {

        Console.log("$label END: Marked as finished")
    }
}

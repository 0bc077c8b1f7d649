/*
 * Discards results. On success it logs a fixed message without looking at the overviews, and
 * errors are only logged.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import home.HomeOverview

class LoggingCallback : ResultHandler<List<HomeOverview>> {

    override fun onError(error: Throwable) {
        Console.error(error)
    }

    override fun onSuccess(data: List<HomeOverview>?) {
        Console.log("Got data")
    }
}

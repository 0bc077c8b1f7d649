/*
 * Appends each successful variant list to the shared results list and logs errors. Both outcomes
 * count the latch down once, so a waiter can tell when fetches have finished.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import home.HomeVariant
import java.util.concurrent.CountDownLatch

class FilteredVariantsCallback(
    private val latch: CountDownLatch,
    private val results: MutableList<HomeVariant>
) : ResultHandler<List<HomeVariant>> {

    override fun onError(error: Throwable) {

        Console.error(error)
        latch.countDown()
    }

    override fun onSuccess(data: List<HomeVariant>?) {

        data?.let { results.addAll(it) }
        latch.countDown()
    }
}

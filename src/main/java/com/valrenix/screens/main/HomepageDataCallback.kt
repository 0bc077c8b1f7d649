/*
 * Adapts a ResultHandler of home variants to a plain list callback. Each success or error calls
 * the callback once with a non-null list, which is empty for null data or a failure.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import com.dalrovia.commons.extensions.logError
import com.dalrovia.commons.logging.Console
import home.HomeVariant

internal class HomepageDataCallback(

    private val callback: (List<HomeVariant>) -> Unit

) : ResultHandler<List<HomeVariant>> {

    override fun onSuccess(value: List<HomeVariant>?) {

        val data = value ?: listOf()

        Console.log("DEBUG_TEST :: MainActivity.loadUnifiedHomepageData() - unfiltered data loaded: ${data.size} items")

        callback(data)
    }

    override fun onError(error: Throwable) {

        logError(error)

        callback(listOf())
    }
}

package com.dalrovia.commons.net.api

import app.async.ResultHandler
import retrofit2.Response

/**
 * Hands a response to a [ResponseHandler], for callers that keep the handler apart from the call.
 */
object ResponseDispatcher {

    fun <T> dispatch(

        handler: ResponseHandler<T>,
        response: Response<out T>,
        callback: ResultHandler<T>,
        emptyAsUnit: Boolean = false

    ) = handler.handleResponse(response, callback, emptyAsUnit)
}

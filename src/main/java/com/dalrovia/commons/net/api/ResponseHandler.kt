package com.dalrovia.commons.net.api

import app.async.ResultHandler
import retrofit2.HttpException
import retrofit2.Response

/**
 * Turns a Retrofit response into one call on a [ResultHandler]: the body on a 2xx answer (or on a
 * code the caller lists), an [HttpException] carrying the response otherwise.
 */
class ResponseHandler<T> {

    /**
     * @param emptyAsUnit the endpoint answers Unit: an empty body counts as success and hands Unit
     * @param suppressedCodes codes that count as success; their body, usually empty, is handed as is
     */
    fun handleResponse(

        response: Response<out T>,
        callback: ResultHandler<T>,
        emptyAsUnit: Boolean = false,
        suppressedCodes: List<Int> = emptyList()

    ) {

        val code = response.code()

        if (!response.isSuccessful && code !in suppressedCodes) {

            callback.onError(HttpException(response))
            return
        }

        val body = response.body()

        @Suppress("UNCHECKED_CAST")
        callback.onSuccess(if (body == null && emptyAsUnit) Unit as T else body as T)
    }

    fun dispatch(

        response: Response<out T>,
        callback: ResultHandler<T>,
        emptyAsUnit: Boolean = false,
        treatAsSuccess: List<Int> = emptyList()

    ) = handleResponse(response, callback, emptyAsUnit, treatAsSuccess)

    fun process(response: Response<out T>, callback: ResultHandler<T>) = handleResponse(response, callback)

    fun handle(response: Response<out T>, callback: ResultHandler<T>) = handleResponse(response, callback)
}

/*
 * Importable names of the members above.
 */

fun <T> ResponseHandler<T>.handleResponse(

    response: Response<out T>,
    callback: ResultHandler<T>,
    emptyAsUnit: Boolean = false

) = handleResponse(response, callback, emptyAsUnit, emptyList())

fun <T> ResponseHandler<T>.dispatch(response: Response<out T>, callback: ResultHandler<T>) =
    dispatch(response, callback, false, emptyList())

fun <T> ResponseHandler<T>.process(response: Response<out T>, callback: ResultHandler<T>) =
    handleResponse(response, callback)

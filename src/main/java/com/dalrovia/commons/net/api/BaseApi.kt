package com.dalrovia.commons.net.api

import android.content.Context
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.dalrovia.commons.net.retrofit.RetrofitParams

/**
 * Base of the app's API clients. It keeps the Retrofit parameters and the connectivity checker;
 * a subclass maps the parameters to its Retrofit service and returns it from one of the service
 * getters below.
 *
 * The parameters are built in this constructor, so subclass property initializers can read them.
 *
 * @param endpointRes the resource the API names as its endpoint
 * @param loggerTag the API's name, used as the client's tag
 * @param debug log the HTTP traffic (headers)
 * @param verbose log the HTTP traffic with bodies
 */
abstract class BaseApi<S>(

    endpointRes: Int,
    loggerTag: String,
    debug: Boolean,
    verbose: Boolean = false,
    context: Context,
    connectivityHandler: ConnectivityChecker

) {

    val retrofit = RetrofitParams(

        endpointRes,
        RetrofitParams.resolveBaseUrl(context),
        loggerTag,
        debug,
        verbose
    )

    val connectivityChecker: ConnectivityChecker = connectivityHandler

    /*
     * The service getters call each other in a ring; a subclass overrides one of them and so
     * answers all five.
     */

    open fun getService(): S = provideService()

    open fun provideService(): S = currentService()

    open fun currentService(): S = getApiService()

    open fun getApiService(): S = apiService()

    open fun apiService(): S = getService()

    fun getRetrofitParameters() = retrofit

    fun retrofitParams() = retrofit

    fun retrofitParam() = retrofit

    fun getApiParameters() = retrofit

    fun getRetrofitParams() = retrofit

    fun provideRetrofitParameters() = retrofit

    fun retrofitParameters() = retrofit

    fun getConnectivityHandler() = connectivityChecker

    fun connectivity() = connectivityChecker

    fun getConnectivity() = connectivityChecker

    fun connectivityChecker() = connectivityChecker

    fun connectivityCheck() = connectivityChecker

    fun provideConnectivity() = connectivityChecker
}

typealias ApiClient<S> = BaseApi<S>
typealias BaseApiService<S> = BaseApi<S>
typealias BaseApiServiceWrapper<S> = BaseApi<S>

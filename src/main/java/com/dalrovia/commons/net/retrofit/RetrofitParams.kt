package com.dalrovia.commons.net.retrofit

import android.content.Context
import commons.R

/**
 * What a Retrofit instance is built from. Equal parameters share one instance in
 * [RetrofitProvider].
 *
 * [endpointRes] is the resource the API names as its endpoint; [baseUrl] is the server address
 * resolved by [resolveBaseUrl].
 */
data class RetrofitParams(

    val endpointRes: Int,
    val baseUrl: String,
    val tag: String,
    val debug: Boolean,
    val verbose: Boolean

) {

    companion object {

        /**
         * The server address: the system property [RetrofitConfig.BASE_URL_PROPERTY] when set,
         * otherwise the first entry of the `http_endpoints` array. Retrofit needs the trailing
         * slash.
         */
        @JvmStatic
        fun resolveBaseUrl(context: Context): String {

            val url = System.getProperty(RetrofitConfig.BASE_URL_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }
                ?: context.resources.getStringArray(R.array.http_endpoints).first().trim()

            return if (url.endsWith("/")) url else "$url/"
        }
    }
}

typealias RetrofitApiParameters = RetrofitParams
typealias RetrofitClient = RetrofitParams
typealias RetrofitParam = RetrofitParams
typealias RetrofitParameters = RetrofitParams

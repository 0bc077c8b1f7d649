package com.dalrovia.commons.net.retrofit

import com.google.gson.GsonBuilder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds and caches one Retrofit per [RetrofitParams]. The factory names the APIs use all lead to
 * [obtain].
 */
object RetrofitProvider {

    private const val TIMEOUT_SECONDS = 30L

    private val instances = ConcurrentHashMap<RetrofitParams, Retrofit>()

    /**
     * While set, a call that failed on a stale pooled connection is retried on a fresh one.
     */
    private val autoRefresh = AtomicBoolean(true)

    private val gson = GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
        .create()

    fun obtain(params: RetrofitParams): Retrofit =
        instances.getOrPut(params) { build(params, autoRefresh.get()) }

    fun forParam(params: RetrofitParams) = obtain(params)

    fun provide(params: RetrofitParams) = obtain(params)

    fun instantiate(params: RetrofitParams) = obtain(params)

    fun createRetrofit(params: RetrofitParams) = obtain(params)

    fun create(params: RetrofitParams) = obtain(params)

    fun getRetrofit(params: RetrofitParams) = obtain(params)

    fun build(params: RetrofitParams) = obtain(params)

    /**
     * Drops every cached instance, so the next call builds a new client (after a language change
     * or a logout).
     */
    fun reset() {

        instances.clear()
    }

    /**
     * Turns off retrying on stale connections for every client built from now on, and drops the
     * cached ones.
     */
    fun disableAutoRefresh() {

        autoRefresh.set(false)
        reset()
    }

    private fun build(params: RetrofitParams, retry: Boolean): Retrofit {

        val client = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(retry)

        if (RetrofitConfig.DEBUG.get() || params.debug || params.verbose) {

            val level = if (params.verbose || RetrofitConfig.DEBUG.get()) {

                HttpLoggingInterceptor.Level.BODY

            } else {

                HttpLoggingInterceptor.Level.HEADERS
            }

            client.addInterceptor(HttpLoggingInterceptor(RetrofitLogger()).apply { this.level = level })
        }

        return Retrofit.Builder()
            .baseUrl(params.baseUrl)
            .client(client.build())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }
}

typealias RetrofitFactory = RetrofitProvider
typealias ResourceIds = RetrofitProvider

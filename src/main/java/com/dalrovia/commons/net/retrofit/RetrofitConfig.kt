package com.dalrovia.commons.net.retrofit

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide Retrofit switches. The application sets them before its managers build any client.
 */
object RetrofitConfig {

    /**
     * With DEBUG set, every client logs its HTTP traffic through [RetrofitLogger].
     */
    @JvmField
    val DEBUG = AtomicBoolean(false)

    /**
     * A system property with this name replaces the server address from the resources, so a test
     * can point the app at a local server.
     */
    const val BASE_URL_PROPERTY = "app.api.url"
}

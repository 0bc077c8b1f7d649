package com.dalrovia.commons.net.connectivity

import android.content.Context

/**
 * Answers whether the device has a usable network before an API call is sent.
 */
interface ConnectivityChecker {

    fun isNetworkAvailable(ctx: Context): Boolean

    fun isConnected(ctx: Context): Boolean = isNetworkAvailable(ctx)

    fun isOnline(ctx: Context): Boolean = isNetworkAvailable(ctx)
}

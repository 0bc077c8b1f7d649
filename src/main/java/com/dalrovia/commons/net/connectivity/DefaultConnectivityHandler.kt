/*
 * Reports whether a network is usable by reading the active network from the system connectivity
 * service; instances come only from the companion, whose factory functions each delegate to
 * obtain.
 */
package com.dalrovia.commons.net.connectivity

import android.content.Context
import android.net.ConnectivityManager

/**
 * Reads the active network from the system ConnectivityManager.
 */
class DefaultConnectivityHandler private constructor(

    private val context: Context,
    val blockState: ConnectionBlockState

) : ConnectivityChecker {

    @Suppress("DEPRECATION")
    override fun isNetworkAvailable(ctx: Context): Boolean {

        // The caller's context is asked first, then the context held since construction; if
        // neither yields the service, the answer is false.
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false

        // No active network, or one that is not connected, gives false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    companion object {

        val FACTORY get() = this

        /**
         * Stores the application context when there is one, otherwise the context passed in.
         */
        fun obtain(context: Context, defaultBlockingState: ConnectionBlockState) =
            DefaultConnectivityHandler(context.applicationContext ?: context, defaultBlockingState)

        fun create(context: Context, state: ConnectionBlockState) = obtain(context, state)

        fun createProvider(context: Context, state: ConnectionBlockState) = obtain(context, state)

        fun instantiate(context: Context, state: ConnectionBlockState) = obtain(context, state)
    }
}

typealias ConnectivityHandler = DefaultConnectivityHandler
typealias ConnectivityGate = DefaultConnectivityHandler
typealias ConnectivityMonitor = DefaultConnectivityHandler
typealias ConnectivityProvider = DefaultConnectivityHandler
typealias DefaultConnectivity = DefaultConnectivityHandler
typealias ConnectivityBlocker = DefaultConnectivityHandler

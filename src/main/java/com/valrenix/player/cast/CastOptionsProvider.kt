/*
 * Supplies the Cast framework configuration, with the receiver application id read from a string
 * resource through the companion lookup. No extra session providers are registered.
 */
package com.valrenix.player.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.valrenix.player.ResourceIds

/**
 * CastOptionsProvider (yuno-player library)
 *
 * Builds the Cast options with the receiver application id
 * taken from the string resources.
 */
class CastOptionsProvider : OptionsProvider {

    override fun getCastOptions(context: Context): CastOptions {

        val appId = getAppId(context)

        return CastOptions.Builder()
            .setReceiverApplicationId(appId)
            .build()
    }

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {

        // Null adds no session providers beyond the default one.
        return null
    }

    companion object {

        /**
         * Kept in the companion so other code can read the same receiver id without an instance.
         */
        fun getAppId(context: Context): String {

            return context.resources.getString(ResourceIds.ExtendedResourceIds.castReceiverAppId)
        }
    }
}

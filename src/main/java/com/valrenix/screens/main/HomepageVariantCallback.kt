/*
 * Handles a homepage variant load. A success reaches the callback with a null list turned into an
 * empty one. An error is recorded and triggers a retry through loadPlaylistData with fromCache set
 * to true, unless this load already came from cache; in that case the callback gets an empty list.
 */
package com.valrenix.screens.main

import app.async.ResultHandler
import home.HomeVariant

import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console

import java.util.UUID

private class HomepageVariantCallback(
    private val callback: (List<HomeVariant>) -> Unit,
    private val fromCache: Boolean,
    private val activity: MainActivity,
    private val uuid: UUID
) : ResultHandler<List<HomeVariant>?> {

    override fun onSuccess(value: List<HomeVariant>?) {
        onHomepageVariantsLoaded(value)
    }

    internal fun onHomepageVariantsLoaded(variants: List<HomeVariant>?) {
        Console.log("DEBUG_TEST :: MainActivity.getHomepageVariantFiltered() - onCompleted with ${variants?.size ?: 0} items")
        // Null becomes an empty list, so the callback never receives null from this path.
        callback(variants ?: emptyList())
    }

    override fun onError(error: Throwable) {
        error.recordException()
        if (!fromCache) {
            Console.log("MainActivity :: getHomepageVariantFiltered :: Trying cache fallback after API failure")
            MainActivity.loadPlaylistData(activity, uuid, true, callback)
        } else {
            callback(emptyList())
        }
    }
}

/*
 * Hands the fresh and cached progress, together with the source label, to
 * MainActivity.refreshFromCache.
 */
package com.valrenix.screens.main

import com.valrenix.api.models.content.Progress

internal fun refreshProgressCoroutine(
    activity: MainActivity,
    source: String,
    progress: Progress?,
    cached: Progress?
) {
    MainActivity.refreshFromCache(activity, source, progress, cached)
}

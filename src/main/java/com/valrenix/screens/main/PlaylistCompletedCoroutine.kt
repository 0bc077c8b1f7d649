/*
 * Tracks the playlist-completed event, passing true as trackEvent's flag.
 */
package com.valrenix.screens.main

internal fun playlistCompletedCoroutine(activity: MainActivity) {

    activity.trackEvent("PlaylistCompleted", true)
}

/*
 * Tracks the playlist-completed background event, passing false as trackEvent's flag.
 */
package com.valrenix.screens.main

internal fun playlistCompletedBackgroundCoroutine(activity: MainActivity) {

    activity.trackEvent("PlaylistCompletedBackground", false)
}

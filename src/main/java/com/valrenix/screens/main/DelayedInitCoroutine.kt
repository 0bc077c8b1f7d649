/*
 * Asks HomeRepository for the homepage overview without forcing a refresh, catching any exception
 * so run returns normally.
 */
package com.valrenix.screens.main

import com.valrenix.api.managers.content.HomeRepository

private class DelayedInitCoroutine {

    suspend fun run() {

        try {

            HomeRepository.fetchHomepageOverview(
                forceRefresh = false
            )

        } catch (e: Exception) {

            // Failures are ignored here
        }
    }
}

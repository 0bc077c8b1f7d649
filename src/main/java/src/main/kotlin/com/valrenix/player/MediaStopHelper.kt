package com.valrenix.player

import android.content.Context
import com.dalrovia.commons.logging.Console

/**
 * Helper utility for stopping media playback and clearing notifications from anywhere in the app.
 */
object MediaStopHelper {

    private const val LOG_TAG = "MediaStopHelper ::"

    /**
     * Stops media playback and clears notifications for the specified reason.
     *
     * @param context Optional context for static method fallback when service is not available
     * @param reason The reason for stopping media and clearing notifications
     */
    fun stopMedia(context: Context? = null, reason: String = "unknown") {

        Console.log("$LOG_TAG Stopping media and clearing notifications - reason: $reason")

        try {
            // Try to get the PlayerService instance
            val playerServiceHolder = PlayerService
            // With a running service, playback is stopped and notifications are cleared. Without
            // one, only notifications are cleared, and only if a context was given.
            val playerService = playerServiceHolder.getServiceOrNull()

            if (playerService != null) {
                // Service is available, use the direct method
                Console.log("$LOG_TAG PlayerService found, using direct method")
                playerService.stopMediaAndClearNotifications(reason)
            } else {
                // Service is not available, use static notification cleanup method
                Console.log("$LOG_TAG PlayerService not available, using static cleanup method")
                if (context != null) {
                    // Use the static method for notification cleanup
                    playerServiceHolder.clearMediaNotifications(context)
                } else {
                    // No context means nothing is cleared beyond this log line.
                    Console.log("$LOG_TAG No context available for static notification cleanup")
                }
            }
            
            // Logged even when nothing was stopped or cleared.
            Console.log("$LOG_TAG Media stop and notification cleanup completed for reason: $reason")
        } catch (e: Exception) {
            // Errors are logged and swallowed, so flows like logout or language change carry on.
            Console.error("$LOG_TAG Unexpected error during media stop and cleanup", e)
        }
    }

    /**
     * Convenience method for stopping media when app is cleared from recent tasks.
     */
    fun stopOnAppClearedFromRecents(context: Context?) {

        stopMedia(context, "app cleared from recents")
    }

    /**
     * Convenience method for stopping media when language changes.
     */
    fun stopOnLanguageChange(context: Context?) {

        stopMedia(context, "language change")
    }

    /**
     * Convenience method for stopping media on user logout.
     */
    fun stopOnLogout(context: Context?) {

        stopMedia(context, "user logout")
    }

    /**
     * Convenience method for stopping media when opening a quiz screen.
     */
    fun stopOnQuizOpening(context: Context?) {

        stopMedia(context, "quiz opening")
    }
}

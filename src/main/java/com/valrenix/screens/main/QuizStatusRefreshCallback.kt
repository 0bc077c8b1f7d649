/*
 * Handles the refreshed playlist quiz statuses after a quiz is completed. On success it logs how
 * many came back, with 0 for a null list, and sends a broadcast whose extra names
 * PlaylistQuizCompleted as the source, so receivers of that action can re-read progress. On error
 * it only logs, under both the given tag and a fixed debug tag, and no broadcast is sent.
 */
package com.valrenix.screens.main

import android.content.Intent
import app.async.ResultHandler
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.QuizStatus

internal class QuizStatusRefreshCallback(private val tag: String) : ResultHandler<List<QuizStatus>?> {
    override fun onSuccess(result: List<QuizStatus>?) {
        Console.log("$tag Playlist quiz statuses refreshed: ${result?.size ?: 0}")

        // DEBUG: Log quiz status refresh completed
        Console.log("CURRENT_ITEM_DEBUG :: Playlist quiz status updated after completion")

        // Broadcast that the progress was obtained
        try {
            // Any exception while building or sending the broadcast is caught and logged here, so
            // it never escapes onSuccess; the broadcast goes out through the application instance
            // rather than an activity.
            val app = BaseApplication.getInstance()
            // Receivers must register for this exact action string, and the extra tells them which
            // source sent it.
            val intent = Intent("ContentManager.Action.Progress.Obtained")
            intent.putExtra("ContentManager.Action.Progress.Obtained.From", "PlaylistQuizCompleted")
            app.sendBroadcast(intent)
            Console.log("$tag Broadcast sent: PlaylistQuizCompleted")
        } catch (e: Exception) {
            Console.error("$tag Failed to send broadcast", e)
        }
    }

    override fun onError(error: Throwable) {
        Console.error("$tag Failed to refresh playlist quiz statuses", error)
        Console.error("CURRENT_ITEM_DEBUG :: Playlist quiz status fetch FAILED", error)
    }
}

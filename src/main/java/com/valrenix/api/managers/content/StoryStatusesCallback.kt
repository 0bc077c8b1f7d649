/*
 * Handles one of several parallel story-status requests that share a counter and a latch. Each
 * success writes its statuses into data.storyStatuses, keyed by story id, and increments the
 * counter. The success that makes the counter equal totalCalls completes the ProgressTracker and
 * broadcasts a progress intent. An error is only stored in errorRef, replacing any earlier one,
 * for the waiting thread, and both paths count the latch down once.
 */
package com.valrenix.api.managers.content

import android.content.Intent
import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.Data
import com.valrenix.api.models.content.StoryStatus
import progress.ProgressTracker
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

class StoryStatusesCallback(

    private val counter: AtomicInteger,
    private val debug: Boolean,
    private val label: String,
    private val totalCalls: Int,
    private val progressTracker: ProgressTracker,
    private val contentManager: ContentManager,
    private val latch: CountDownLatch,
    private val data: Data,
    private val errorRef: Ref.ObjectRef<Throwable?>

) : ResultHandler<List<StoryStatus>?> {

    override fun onError(error: Throwable) {

        errorRef.element = error

        // Signal completion
        latch.countDown()
    }

    override fun onSuccess(storyStatuses: List<StoryStatus>?) {

        storyStatuses?.let {

            if (debug) Console.log("$label Got data from API")
            if (debug) Console.log("$label Raw data: ${storyStatuses.count()}")

            // The existing map is extended in place, so entries from earlier responses stay and a
            // repeated storyId is overwritten; statuses without a storyId are dropped.
            val map = data.storyStatuses

            storyStatuses.forEach {

                it.storyId?.let { uuid ->

                    map[uuid] = it
                }
            }

            if (debug) Console.log("$label Mapped data: ${map.count()}")
            if (debug) Console.log("$label Mapped data content: ${map.count()}")

            data.storyStatuses = map
        }

        // Increment counter and check if all calls are complete
        val completed = counter.incrementAndGet()

        if (debug) Console.log("$label Completed $completed/$totalCalls API calls")

        // Only send broadcast when all calls are complete
        if (completed == totalCalls) {

            // A null list still counts as a finished call, but a failed call never increments, so
            // any failure keeps this broadcast from being sent.
            progressTracker.complete()

            // Add intent extras to identify the source
            val intent = Intent("ContentManager.Action.Progress.Obtained")
            intent.putExtra("ContentManager.Action.Progress.Obtained.From", "getStoryStatusesWithException")
            contentManager.application.sendBroadcast(intent)

            if (debug) Console.log("$label Broadcast sent after all calls completed")

        } else {

            if (debug) Console.log("$label Waiting for remaining calls before broadcast")
        }

        // Signal completion
        latch.countDown()
    }
}

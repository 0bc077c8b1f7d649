/*
 * Stores fetched progress in the manager's data and reports the outcome through
 * progressCallbackOnCompleted, passing tag, flag and a label that marks which branch ran: .2 when
 * data exists, .3 when it is null, .4 when the progress itself is null. A failure while storing or
 * reporting goes to notifyProgressCallbacks instead, and upstream errors go there directly.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.Progress
import progress.ProgressTracker

/**
 * Callback for progress fetch
 */
internal class ProgressCallback(
    private val tracker: ProgressTracker,
    private val from: String,
    private val manager: ContentManager,
    private val tag: String,
    private val flag: Boolean
) : ResultHandler<Progress?> {

    override fun onSuccess(progress: Progress?) {

        progress?.let {

            try {

                val data = manager.getData()

                data?.let {

                    data.setProgress(progress)

                    manager.progressCallbackOnCompleted(
                        tag,
                        flag,
                        "getProgress(from='$from').2",
                        progress
                    )
                }

                data ?: manager.progressCallbackOnCompleted(
                    tag,
                    flag,
                    "getProgress(from='$from').3",
                    null
                )

            } catch (e: Throwable) {

                // Any failure while storing or forwarding is reported here instead of through
                // progressCallbackOnCompleted.
                manager.notifyProgressCallbacks(null, e)

            } finally {

                // Runs whether or not storing succeeded, so the tracker is completed for every
                // non-null progress.
                tracker.complete()

                Console.log("$tag Transaction :: END")
            }
        }

        progress ?: run {

            // Here the tracker is completed before reporting, and no try guards the report.
            tracker.complete()

            manager.progressCallbackOnCompleted(
                tag,
                flag,
                "getProgress(from='$from').4",
                progress
            )

        }
    }

    override fun onError(error: Throwable) {

        manager.notifyProgressCallbacks(null, error)
    }
}

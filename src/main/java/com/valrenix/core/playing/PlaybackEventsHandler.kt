/*
 * Reacts to player events for stories. Seek positions become queued progress updates. Pause
 * selects the story's playlist and publishes a starting progress. Completion saves the final
 * progress, refreshes progress and moves the playlist on to the next story. The ContentManager
 * work runs on AsyncExecutor, so the listener calls return at once. Several paths first ask
 * ContentManager whether the story is already completed, treat a failed check as not completed,
 * and use the answer to decide whether to skip progress, refresh or advance. Both nested
 * ResultHandler classes report setPlaylistStory outcomes through the single CurrentStoryCallback
 * the handler holds.
 */
package com.valrenix.core.playing

import app.async.ResultHandler
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.progress.ProgressRefreshManager
import com.valrenix.api.models.content.Playlist
import com.valrenix.api.models.content.Story
import com.valrenix.core.transmission.QueuedItem
import com.valrenix.core.transmission.YunoTransmissionManager
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.UUID

class PlaybackEventsHandler : PlaybackListener {

    private val logPrefix = "Events handler ::"
    /**
     * The pattern "#.##" with RoundingMode.DOWN truncates to at most two decimals and drops
     * trailing zeros: for example, 12.3456 becomes 12.34 and 5.0 becomes 5. DecimalFormat is not
     * thread-safe, so its use below is synchronized on it.
     */
    private val progressFormat = DecimalFormat("#.##").also {

        it.roundingMode = RoundingMode.DOWN
    }

    // Shared callback for current story updates
    private val currentStoryCallback = CurrentStoryCallback(this)

    private fun buildLogPrefix(uuid: UUID?) = "$logPrefix $uuid ::"

    /**
     * Called from onSeek on an AsyncExecutor thread. Converts the position to seconds, truncates
     * it, and queues it unless the story is already completed. A null uuid is only logged.
     */
    private fun reportProgress(
        uuid: UUID?,
        position: Long
    ) {

        val src = buildLogPrefix(uuid)

        if (null == uuid) {

            Console.error("$src Progress :: identifier is null")

            return
        }

        Console.log("$src Progress :: Position = $position")

        try {

            // Position is in milliseconds, progress is reported in seconds
            val floatPosition = position / 1000f

            // Format to at most 2 decimal places, rounding down
            var roundedFloat = floatPosition.let { synchronized(progressFormat) { progressFormat.format(it) } }

            // The formatted text uses the default locale's decimal separator, so a locale that
            // writes decimals with a comma yields "12,34". Replacing the comma gives a form
            // toFloat can parse.
            if (roundedFloat.contains(",")) {

                // Calling .toFloat() on a String containing a comma will cause
                // a NumberFormatException
                roundedFloat = roundedFloat.replace(",", ".")
            }

            // Convert to float
            val progressFloat = try {

                // Worked example: a position of 12345 ms gives 12.345, which is formatted to
                // "12.34" and parsed to 12.34. A parse failure is recorded and sends 0 as the
                // progress instead of aborting.
                roundedFloat.toFloat()

            } catch (e: Exception) {

                AsyncExecutor.recordException(e)

                0f
            }

            Console.log("$src Progress :: Rounded=$progressFloat")

            // Check if story is already completed - don't report progress for completed stories
            val isStoryCompleted = try {

                // Uses cached completion state. If the check throws, the story is treated as not
                // completed and progress is still queued.
                ContentManager.FACTORY.supply()
                    .isStoryCompleted(uuid, useCache = true)

            } catch (e: Exception) {

                Console.error(e)

                false
            }

            if (isStoryCompleted) {

                Console.log("$src Progress :: SKIPPED: Story completed")

            } else {

                // The identifier is the uuid's hashCode, so every update for one story carries the
                // same identifier.
                val progress = QueuedItem(

                    storyId = uuid,
                    identifier = uuid.hashCode(),
                    progress = progressFloat
                )

                // A true result is logged as scheduled-and-updated and false as plain scheduling;
                // neither case counts as a failure.
                val scheduled = YunoTransmissionManager.schedule(progress)

                if (scheduled) {

                    Console.log("$src Progress :: Progress scheduled and updated")

                } else {

                    Console.log("$src Progress :: Progress scheduled")
                }
            }

        } catch (e: IllegalStateException) {

            Console.error(e)

        } catch (e: NumberFormatException) {

            // NumberFormatException is a subclass of IllegalArgumentException, so its clause must
            // stay before the IllegalArgumentException clause to be reached.
            AsyncExecutor.recordException(e)

        } catch (e: IllegalArgumentException) {

            Console.error(e)
        }
    }

    /**
     * Only logs the length; the text itself is not kept.
     */
    override fun onSourceChanged(
        uuid: UUID?,
        copyright: String
    ) {

        Console.log("${buildLogPrefix(uuid)} Copyright :: Length=${copyright.length}")
    }

    override fun onTagsChanged(
        uuid: UUID?,
        images: List<String>
    ) {

        Console.log("${buildLogPrefix(uuid)} Image Gallery :: Count=${images.size}")
    }

    /**
     * Only logs; no other state is touched.
     */
    override fun onPlay(uuid: UUID?) {

        Console.log("${buildLogPrefix(uuid)} Stopped")
    }

    /**
     * Reporting moves off the caller's thread because it reaches ContentManager and the
     * transmission queue.
     */
    override fun onSeek(uuid: UUID?, location: Long) {

        AsyncExecutor.execute {

            reportProgress(uuid, location)
        }
    }

    /**
     * A null itemId is only logged. Otherwise the playlist is looked up with fallback to the API,
     * and the steps run in order: select it as current, point it at this story, and then publish 0
     * progress if selection succeeded and the story is not completed.
     */
    override fun onPause(itemId: UUID?) {

        val src = buildLogPrefix(itemId)

        Console.log("$src Playing")

        itemId?.let { uuid ->

            AsyncExecutor.execute {

                val contentManager = ContentManager.FACTORY

                val playlist = contentManager.supply()
                    .getPlaylist(
                        uuid,
                        fallbackToApi = true
                    )

                if (playlist == null) {

                    Console.warning("$src Got no playlist for: $uuid")
                }

                playlist?.let {

                    Console.log("$src Got playlist: $it")

                    // The boolean returned here decides whether initial progress is published
                    // below.
                    val set = contentManager.supply()
                        .selectCurrentPlaylist(it.id)

                    // Update the current story to match what is playing
                    val storyId = it.id

                    // This block uses the playlist's id. setPlaylistStory runs only when that
                    // id is non-null; otherwise the shared callback receives the error below.
                    storyId?.let { id ->

                        contentManager.supply()
                            .setPlaylistStory(
                                playlistId = id,
                                storyId = uuid,
                                callback = currentStoryCallback
                            )
                    }

                    // Complements the block above, so a null playlist id is still reported to the
                    // shared callback, which logs it.
                    if (it.id == null) {

                        currentStoryCallback.onError(
                            IllegalArgumentException("Null id")
                        )
                    }

                    if (set) {

                        Console.log("$src Playlist set: $it")

                        // Only publish initial progress if story is NOT already completed
                        val isCompleted = try {
                            // A failed completion check counts as not completed, so 0 progress may
                            // still be published.
                            contentManager.supply()
                                .isStoryCompleted(uuid, useCache = true)
                        } catch (e: Exception) {
                            Console.error(e)
                            false
                        }

                        if (isCompleted) {

                            Console.log("$src Story completed - skipping initial progress")
                        } else {

                            // Sends a starting progress of 0 with done = false for this story and
                            // playlist.
                            val published = contentManager.supply()
                                .saveStoryProgress(

                                    storyId = uuid,
                                    playlistId = it.id,
                                    progress = 0f,
                                    done = false
                                )

                            if (published) {

                                Console.log("$src Initial progress published")
                            } else {

                                Console.error("$src Initial progress not published")
                            }
                        }

                    } else {

                        Console.warning("$src Playlist not set")
                    }
                }
            }
        }
    }

    /**
     * Only logs.
     */
    override fun onStop(uuid: UUID?) {

        Console.log("${buildLogPrefix(uuid)} Skipped")
    }

    /**
     * Only logs.
     */
    override fun onReady(uuid: UUID?) {

        Console.log("${buildLogPrefix(uuid)} Paused")
    }

    /**
     * A null throwable, or one without a message, is logged as Unknown.
     */
    override fun onError(
        uuid: UUID?,
        throwable: Throwable?
    ) {

        val src = buildLogPrefix(uuid)

        Console.error("$src Error :: ${throwable?.message ?: "Unknown"}")
    }

    /**
     * Does nothing beyond logging unless both the playlist and the story details are found.
     * Completion state is read before the final save, so it reflects the story's state from before
     * this playback ended.
     */
    override fun onComplete(uuid: UUID?) {

        val src = buildLogPrefix(uuid)

        Console.log("$src Ended")

        uuid?.let { itemId ->

            AsyncExecutor.execute {

                val contentManager = ContentManager.FACTORY

                val playlist = contentManager.supply()
                    .getPlaylist(
                        itemId,
                        fallbackToApi = true
                    )

                val currentStory = contentManager.supply()
                    .getStoryWithDetails(itemId)

                if (null != playlist && null != currentStory) {

                    // NOTE: Check if story was already completed before auto-advancing
                    val wasAlreadyCompleted = try {

                        contentManager.supply()
                            .isStoryCompleted(itemId, useCache = true)

                    } catch (e: Exception) {

                        Console.error(e)
                        false
                    }

                    // Without a duration, 180000 is used. The duration value itself is sent as the
                    // final progress with done = true.
                    val itemDuration = currentStory.duration?.toFloat()
                        ?: 180000f

                    val published = contentManager.supply()
                        .saveStoryProgress(

                            storyId = itemId,
                            playlistId = playlist.id,
                            progress = itemDuration,
                            done = true
                        )

                    // Complete tracking for this story to clean up scheduler state
                    YunoTransmissionManager.unscheduleStory(itemId)

                    // Unscheduling above happens whether or not the save succeeded.
                    if (published) {

                        if (wasAlreadyCompleted) {

                            Console.log("$src Final progress published (story was already complete - ensuring backend status)")
                        } else {

                            Console.log("$src Final progress published")
                        }

                        // Refresh progress only if the story was NOT already completed
                        if (!wasAlreadyCompleted) {
                            // A refresh failure is only logged and does not stop the playlist
                            // check or the auto-advance that follow.
                            try {
                                ProgressRefreshManager.FACTORY.supply()
                                    .refreshProgress(
                                        reason = "story_completed",
                                        invalidateCaches = true,
                                        chain = true
                                    )
                            } catch (e: Exception) {
                                Console.error("$src Failed to refresh progress after story completion", e)
                            }
                        }
                    } else {

                        Console.error("$src Final progress not published")
                    }

                    // Runs for every completion that found a playlist and story, whether or not it
                    // is a replay and whether or not the save succeeded.
                    contentManager.supply()
                        .checkPlaylistFinished(playlist.id)

                    // Only auto-advance if story was newly completed
                    // If already complete (replay), stay on current playlist item
                    if (!wasAlreadyCompleted) {

                        // The next story arrives asynchronously in AutoAdvanceCallback, which
                        // points the same playlist at it.
                        Console.log("$src Story newly completed - auto-advancing to next story")

                        // Advance to next story
                        contentManager.supply()
                            .getNextStory(
                                storyId = currentStory.id,
                                callback = AutoAdvanceCallback(playlist, this@PlaybackEventsHandler)
                            )
                    } else {

                        Console.log("$src Story was already completed - skipping auto-advance (keeping current item on replayed story)")
                    }
                }
            }
        }
    }

    /**
     * Callback that logs when the current story has been updated
     */
    class CurrentStoryCallback(
        private val handler: PlaybackEventsHandler
    ) : ResultHandler<Unit> {

        /**
         * Reads the handler's private logPrefix, which a nested class is allowed to access.
         */
        override fun onSuccess(result: Unit?) {

            Console.log("${handler.logPrefix} Current story updated")
        }

        override fun onError(error: Throwable) {

            Console.error(error)
        }
    }

    /**
     * Holds the playlist the finished story belonged to and the handler whose shared callback logs
     * the result. A null next story is ignored, leaving the playlist on its current story.
     */
    class AutoAdvanceCallback(
        private val playlist: Playlist,
        private val handler: PlaybackEventsHandler
    ) : ResultHandler<Story> {

        override fun onSuccess(result: Story?) {

            result?.let { newStory ->

                val playlistId = playlist.id

                playlistId?.let {

                    val storyId = newStory.id

                    storyId?.let {

                        ContentManager.FACTORY.supply()
                            .setPlaylistStory(
                                playlistId = playlistId,
                                storyId = storyId,
                                callback = handler.currentStoryCallback
                            )
                    }
                }

                // Covers the cases skipped by the nested lets above, so a missing playlist or
                // story id is reported to the shared callback.
                if (playlist.id == null || newStory.id == null) {

                    handler.currentStoryCallback.onError(
                        IllegalArgumentException("Null id")
                    )
                }
            }
        }

        /**
         * Errors from getNextStory are only logged, and nothing retries the advance.
         */
        override fun onError(error: Throwable) {

            Console.error(error)
        }
    }
}

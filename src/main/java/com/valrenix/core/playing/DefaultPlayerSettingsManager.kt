/*
 * Supplies player settings and the position to resume playback from. Defaults come from a
 * SettingsManager and story progress comes from ContentManager. getState and release work on the
 * settings held by the supplied SettingsManager: getState reads their playerSettings, and release
 * writes that value back and saves it. getLevels scans story statuses from the end of the list and
 * returns the first started story that has details, paired with its progress value. getVolume uses
 * the same reversed scan to find the progress for one requested story id.
 */
package com.valrenix.core.playing

import app.async.Supplier
import app.player.PlayerController
import app.player.PlayerSettings
import app.resources3.MediaSource
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.media.player.base.PlayerBase
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.models.content.StoryProgressState
import com.valrenix.api.models.content.StoryStatus
import com.valrenix.core.settings.SettingsManager
import java.util.UUID

class DefaultPlayerSettingsManager(

    private val obtain: Supplier<SettingsManager>

) : PlayerController() {

    /**
     * Throws instead of returning a default when either the settings or their playerSettings are
     * null, so callers must be ready for IllegalStateException.
     */
    @Throws(IllegalStateException::class)
    override fun getState(): PlayerSettings {

        val defaultSettings = obtain.supply().settings

        return defaultSettings?.playerSettings

            ?: throw IllegalStateException("Default player settings manager " +
                    "has not provided default player settings")
    }

    /**
     * The blocking ContentManager lookups run on the calling thread; a main-thread call is only
     * logged as an error, not prevented. The body sits inside run so that return@run can leave the
     * loop as soon as a playable is found.
     */
    override fun getLevels(): Pair<MediaSource, Float>? = run {

        if (AsyncExecutor.isOnMainThread()) {

            Console.error("RUNNING ON MAIN THREAD :: getPlayable")
        }

        val src = "Get current playable ::"

        Console.log("$src START")

        val storyStatuses = ContentManager.FACTORY.supply().getStoryStatusesList()

        // A null statuses list skips the scan entirely, and the method falls through to return
        // null.
        storyStatuses?.let { statuses ->

            Console.log("$src Story statuses count: ${statuses.size}")

            val sortedStatuses = ArrayList<StoryStatus>().apply {

                addAll(statuses)
            }

            // The statuses are copied into a new list before it is reversed, so the list
            // returned by getStoryStatuses is never reversed. The loop below walks the copy in
            // the order it has after that call.
            sortedStatuses.reverse()

            // An empty list only produces a warning; the loop then does nothing and null is
            // returned.
            if (sortedStatuses.isEmpty()) {

                Console.warning("$src No story statuses found")
            }

            for (status in sortedStatuses) {

                // Statuses without a storyId are skipped. Worked example: statuses [A: NONE, B:
                // any other state, C: UNKNOWN] become [C, B, A] after reversing. C is skipped, B
                // is returned if getStoryWithDetails finds it, and A is never reached.
                status.storyId?.let { currentStoryId ->

                    val progressState = status.progressStatus

                    Console.log("$src Story status $currentStoryId :: $progressState")

                    // Only started stories are playable
                    (progressState != StoryProgressState.UNKNOWN
                            && progressState != StoryProgressState.NONE)
                        .let { started ->

                            if (!started) {

                                // This lookup serves only the skip log line; return@let then moves
                                // on to the next status.
                                val story = ContentManager.FACTORY.supply()
                                    .getStoryWithDetails(currentStoryId)

                                Console.log("$src Skipping playable: ${story?.id}")

                                return@let
                            }

                            if (started) {

                                val story = ContentManager.FACTORY.supply()
                                    .getStoryWithDetails(currentStoryId)

                                // A started status whose story details come back null is passed
                                // over, and the scan continues with the next status.
                                story?.let { playable ->

                                    Console.log("$src Current playable: $playable")

                                    // The pair wraps the story in PlayableStory and uses the
                                    // status's progressValue as its second element.
                                    return@run Pair(

                                        PlayableStory(playable),
                                        status.progressValue

                                    ).also { Console.log("$src END: Playable found") }
                                }
                            }
                        }
                }
            }
        }

        Console.log("$src END: No playable found")

        null
    }

    /**
     * Ignores the player argument, so every player gets the same result as getLevels.
     */
    override fun getLevelsFor(player: PlayerBase): Pair<MediaSource, Float>? =
        getLevels()

    /**
     * Returns the progressValue of the last status in the list whose storyId matches contentId and
     * whose state is neither UNKNOWN nor NONE. Matching entries in those two states are logged,
     * and the scan goes on. Any exception from ContentManager is logged and turned into null.
     */
    override fun getVolume(contentId: UUID?): Float? {

        val logPrefix = "Get playable progress :: $contentId ::"

        Console.log("$logPrefix START")

        if (null == contentId) {

            Console.log("$logPrefix Story ID is null, returning null")

            return null
        }

        try {

            val storyStatuses = ContentManager.FACTORY.supply()
                .getStoryStatusesList()

            if (null != storyStatuses) {

                Console.log("$logPrefix Story statuses count: ${storyStatuses.size}")

                val sortedStatuses = ArrayList<StoryStatus>()
                sortedStatuses.addAll(storyStatuses)
                sortedStatuses.reverse()

                var progressValue: Float? = null

                if (sortedStatuses.isEmpty()) {

                    Console.warning("$logPrefix No story statuses found")

                    return null
                }

                for (status in sortedStatuses) {

                    val statusStoryId = status.storyId

                    if (statusStoryId != null) {

                        Console.log("$logPrefix Checking story: $statusStoryId against requested: $contentId")

                        // Compares lowercase string forms, so ids that differ only in letter case
                        // still match.
                        if (statusStoryId.toString().lowercase() == contentId.toString().lowercase()) {

                            val progressState = status.progressStatus
                            Console.log("$logPrefix Found matching story ${contentId} with state: $progressState")

                            if (progressState != StoryProgressState.UNKNOWN
                                && progressState != StoryProgressState.NONE) {

                                progressValue = status.progressValue
                                Console.log("$logPrefix Progress found for $statusStoryId: $progressValue (state: $progressState)")

                                return progressValue
                            } else {

                                Console.log("$logPrefix No progress found for $statusStoryId (state: $progressState)")
                            }
                        }
                    }
                }
            } else {

                Console.warning("$logPrefix ContentManager.getStoryStatuses() returned null")
            }

        } catch (e: Exception) {

            Console.error("$logPrefix Error getting playable progress", e)
        }

        Console.log("$logPrefix END: No progress found for story $contentId")

        return null
    }

    /**
     * Copies the value returned by getState into the settings object fetched here, then saves it.
     * When getState throws because no player settings exist, the exception propagates and nothing
     * is saved. Null settings skip the save silently.
     */
    @Throws(IllegalStateException::class)
    override fun release() {

        obtain.supply()
            .settings?.let { defaultSettings ->

                defaultSettings.playerSettings = getState()

                obtain.supply().saveSettings(defaultSettings)
            }
    }
}

package com.valrenix.player.implementation

import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.media.player.ExoMediaPlayer
import app.resources3.MediaSource
import app.player.PlayerController
import app.player.PlayerManager
import app.player.PlayerSettings

/**
 * Default Exo Player
 *
 * Keeps the auto-play setting and the volume levels in the [PlayerController]
 * that [PlayerManager] provides for this player's id.
 */
open class DefaultExoPlayer : ExoMediaPlayer() {

    /**
     * Selects controller 0 unless a subclass overrides getPlayerId.
     */
    private val playerId: Int = 0

    @Throws(IllegalStateException::class)
    private fun getSettings(): PlayerSettings? = getController()?.getState()

    protected open fun getPlayerId(): Int = playerId

    @Throws(IllegalStateException::class)
    protected fun getController(): PlayerController? =
        PlayerManager.instance.getController(getPlayerId())

    /**
     * Enable or disable auto-play and save the settings
     *
     * @param on true to enable auto-play, false to disable it
     * @return true if setting applied successfully, false on failure
     */
    override fun autoPlay(on: Boolean): Boolean {

        return try {

            // Without settings nothing is changed and the call reports failure.
            val settings = getSettings() ?: return false

            settings.autoPlayOn = on

            val controller = getController()

            controller?.release()

            true

        } catch (e: IllegalStateException) {

            recordException(e)

            false
        }
    }

    /**
     * Flips the auto-play setting and saves it
     */
    override fun toggleAutoPlay(): Boolean {

        try {

            Console.log("AUTOPLAY_DEBUG :: DefaultExoPlayer :: toggleAutoPlay CALLED")

            Console.log("DefaultExoPlayer :: toggleAutoPlay CALLED")

            val settings = getSettings()

            Console.log("AUTOPLAY_DEBUG :: DefaultExoPlayer :: settings = $settings")

            Console.log("DefaultExoPlayer :: settings = $settings")

            if (settings == null) {

                Console.log("AUTOPLAY_DEBUG :: DefaultExoPlayer :: settings is NULL, returning false")

                Console.log("DefaultExoPlayer :: settings is NULL, returning false")

                return false
            }

            // Kept only so the log can show the old and new values.
            val current = settings.autoPlayOn

            // true becomes false; any other value becomes true.
            settings.autoPlayOn = settings.autoPlayOn != true

            Console.log("AUTOPLAY_DEBUG :: DefaultExoPlayer :: autoPlayOn changed from $current to ${settings.autoPlayOn}")

            Console.log("DefaultExoPlayer :: autoPlayOn changed from $current to ${settings.autoPlayOn}")

            val controller = getController()

            controller?.release()

            Console.log("AUTOPLAY_DEBUG :: DefaultExoPlayer :: Settings saved")

            Console.log("DefaultExoPlayer :: Settings saved")

        } catch (e: IllegalStateException) {

            Console.log("AUTOPLAY_DEBUG :: DefaultExoPlayer :: Exception in toggleAutoPlay: ${e.message}")

            Console.log("DefaultExoPlayer :: Exception in toggleAutoPlay: ${e.message}")

            recordException(e)

            return false
        }

        // Reached only after the flip; null settings or an IllegalStateException return false
        // before this point.
        Console.log("AUTOPLAY_DEBUG :: DefaultExoPlayer :: toggleAutoPlay returning true")

        Console.log("DefaultExoPlayer :: toggleAutoPlay returning true")

        return true
    }

    /**
     * Get current auto-play state
     *
     * @return true if auto-play is enabled, false otherwise
     */
    override fun isAutoPlayOn(): Boolean {
        return try {

            // Missing settings or a failure both read as auto-play off.
            getSettings()?.autoPlayOn ?: false

        } catch (e: IllegalStateException) {

            recordException(e)

            false
        }
    }

    /**
     * Check if the player is muted
     *
     * This is the opposite of `isAutoPlayOn()`.
     *
     * @return true if the player is muted, false otherwise
     */
    override fun isMuted(): Boolean {

        // Any failure that makes isAutoPlayOn return false reports the player as muted.
        return !isAutoPlayOn()
    }

    override fun getVolumeForMediaSource(from: MediaSource): Float {

        val mediaSourceId = from.getIdentifier()

        // With no controller the volume is 0.0f. An IllegalStateException from getController is
        // not caught here and reaches the caller.
        return getController()?.getVolume(mediaSourceId) ?: 0.0f
    }

    @Throws(IllegalStateException::class)
    override fun getVolumeLevelFor(): Pair<MediaSource, Float>? {

        // Null when no controller exists for this player's id.
        return getController()?.getLevels()
    }
}

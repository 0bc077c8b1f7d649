/*
 * Keeps playback state for player id 1: the current item, playlist, ExoPlayer and volume are plain
 * fields written by the one-argument overrides and read by matching getters, and the prepared flag
 * is an AtomicBoolean. Overriding the id makes the inherited controller lookups target id 1.
 */
package com.valrenix.player.implementation

import androidx.media3.exoplayer.ExoPlayer
import com.dalrovia.commons.extensions.recordException
import app.resources3.MediaSource
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Playlist Exo Player
 *
 * Player with id 1 that holds:
 * - Prepared state
 * - Playlist (current item + full list)
 * - ExoPlayer instance
 * - Volume
 */
class PlaylistExoPlayer : DefaultExoPlayer() {

    private var currentItem: MediaSource? = null

    private var playlist: List<MediaSource>? = null

    private var player: ExoPlayer? = null

    private val defaultPlayerId = 1

    private var volume = 1f

    /**
     * Atomic set and get let the prepared flag be read from other threads without locking.
     */
    private val prepared = AtomicBoolean()

    override fun isPrepared(): Boolean = prepared.get()

    override fun getCurrentMediaSource(): MediaSource? = currentItem

    override fun getPlaylist(): List<MediaSource>? = playlist

    override fun getInternalPlayer(): ExoPlayer? = player

    override fun getVolumeLevelForPlayer(): Pair<MediaSource, Float>? {

        return try {

            // Gives null both when no controller exists and when the lookup throws
            // IllegalStateException, which is recorded first.
            getController()?.getLevelsFor(this)

        } catch (e: IllegalStateException) {

            recordException(e)

            null
        }
    }

    override fun getPlayerId(): Int = defaultPlayerId

    override fun volume(): Float = volume

    override fun volume(value: Float) {

        volume = value
    }

    override fun internalPlayer(value: ExoPlayer) {

        player = value
    }

    override fun prepared(value: Boolean) {

        prepared.set(value)
    }

    override fun currentMediaSource(item: MediaSource) {

        currentItem = item
    }

    override fun playlist(items: List<MediaSource>) {

        playlist = items
    }
}

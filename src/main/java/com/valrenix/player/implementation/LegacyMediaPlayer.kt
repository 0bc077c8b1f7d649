/*
 * Keeps the playlist, current item, volume, busy flag and platform MediaPlayer reference in plain
 * fields behind the BasePlayer overrides, and does not drive playback itself. Items and the
 * current item stay null until set. The only logic is in resolveNextItem, which defers to the
 * levels provider, and in release, which lets the base class run before dropping the MediaPlayer
 * reference.
 */
package com.valrenix.player.implementation

import android.media.MediaPlayer
import com.dalrovia.commons.extensions.AsyncExecutor
import app.resources3.MediaSource
import java.util.concurrent.atomic.AtomicBoolean

@Deprecated(message = "We have migrated to Exo player")
class LegacyMediaPlayer : BasePlayer() {

    private var currentItem: MediaSource? = null
    private var items: List<MediaSource>? = null

    private val playerType = 1

    private var volume = 1F

    private var mediaPlayer: MediaPlayer? = null

    /**
     * Atomic so that a value written by setBusy on one thread is seen by isBusy on another.
     */
    private val busy = AtomicBoolean()

    override fun getItems(): List<MediaSource>? = items

    override fun getCurrentItem(): MediaSource? = currentItem

    override fun isBusy(): Boolean {

        return busy.get()
    }

    override fun setCurrentItem(item: MediaSource) {

        currentItem = item
    }

    override fun setItems(items: List<MediaSource>) {

        this.items = items
    }

    override fun getMediaPlayer(): MediaPlayer? {

        return mediaPlayer
    }

    override fun setBusy(value: Boolean) {

        busy.set(value)
    }

    override fun setMediaPlayer(value: MediaPlayer) {

        mediaPlayer = value
    }

    override fun resolveNextItem(): Pair<MediaSource, Float>? {

        // Returns null when no levels provider is set. An IllegalStateException from the provider
        // is recorded and also gives null, so callers treat both cases as "no next item".
        return try {

            getLevelsProvider()?.getLevelsFor(this)

        } catch (e: IllegalStateException) {

            AsyncExecutor.recordException(e)

            null
        }
    }

    override fun setVolume(volume: Float) {

        this.volume = volume
    }

    override fun getVolume() = volume

    override fun getPlayerType() = playerType

    override fun release() {

        super.release()

        // Cleared only after super.release has run, so the base class can still reach the player
        // through getMediaPlayer while it releases.
        mediaPlayer = null
    }
}

/*
 * Plays a playlist of media sources one at a time on a lazily built ExoPlayer and reports each
 * source's life through its own hooks. play, playItem, playStoriesAt and queueStoriesAt choose the
 * playlist and the start position, then start() and load() fetch the stream address and hand it to
 * the engine. Engine events come back through the listener: READY fires onStarted once per start,
 * and ENDED moves to the next source when auto-play is on. Engine calls go through onMain, so the
 * calling thread waits for the main thread. The flags are atomic because they are read on both
 * threads.
 */
package com.dalrovia.commons.media.player

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player as EnginePlayer
import androidx.media3.exoplayer.ExoPlayer
import app.resources3.MediaSource
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.media.player.base.Player
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A playlist player on media3's ExoPlayer. One source is loaded at a time; its hooks
 * (onStarted, onPaused, onProgress, ...) report what happens to it. At the end of a source the
 * next one starts when auto-play is on.
 *
 * The state (prepared flag, playlist, current source, engine, volume) sits behind open accessors,
 * so a subclass may keep it itself. The engine lives on the main thread; calls from other threads
 * are handed over to it.
 */
abstract class ExoMediaPlayer : Player<ExoPlayer> {

    /**
     * Created on the first load() by createEngine() and released and dropped by close(). The next
     * load builds a new one.
     */
    private var engine: ExoPlayer? = null
    private var items: List<MediaSource>? = null
    private var item: MediaSource? = null
    /**
     * The volume set through setVolume, kept so that each load() can apply it to the engine. It
     * starts at full volume.
     */
    private var level = 1f
    private val ready = AtomicBoolean()
    /**
     * Auto-play is on until autoPlay(false) or toggleAutoPlay() turns it off.
     */
    private val autoPlayOn = AtomicBoolean(true)

    /**
     * Set while a source is paused by pause() or the sleep timer, cleared by any start.
     */
    private val paused = AtomicBoolean()

    /**
     * Set when a source has been asked to start and its onStarted is still due.
     */
    private val starting = AtomicBoolean()

    private val main = Handler(Looper.getMainLooper())

    /**
     * Runs once a second on the main thread while a source loads or plays. For example, a 200 s
     * source at 50 000 ms reports onProgress(50000, 25). It skips the report while the engine is
     * not playing and stops rescheduling itself once the engine or the current source is gone.
     */
    private val progress = object : Runnable {

        override fun run() {

            val engine = getInternalPlayer() ?: return
            val source = getCurrentMediaSource() ?: return

            if (engine.isPlaying) {

                val duration = source.getDuration() * 1000
                val position = engine.currentPosition

                source.onProgress(position, if (duration > 0) (100 * position / duration).toInt() else 0)
            }

            main.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    private val sleep = Runnable { pause() }

    private val listener = object : EnginePlayer.Listener {

        // Called on the main thread, because the engine is built inside onMain.
        override fun onPlaybackStateChanged(state: Int) {

            when (state) {

                EnginePlayer.STATE_READY -> {

                    prepared(true)

                    // A rebuffer also ends in READY, so the starting flag keeps onStarted to one
                    // call per start.
                    if (starting.getAndSet(false)) {

                        getCurrentMediaSource()?.onStarted()
                    }
                }

                EnginePlayer.STATE_ENDED -> onSourceEnded()
            }
        }

        override fun onPlayerError(error: PlaybackException) {

            Console.error(error, "$TAG Playback failed")

            // Both flags are cleared, so seekTo and resume refuse until a new load and a later
            // READY does not report onStarted.
            prepared(false)
            starting.set(false)

            getCurrentMediaSource()?.onError(error)
        }
    }

    /*
     * State accessors; a subclass may keep the state itself.
     */

    open fun isPrepared(): Boolean = ready.get()

    open fun prepared(value: Boolean) = ready.set(value)

    open fun getCurrentMediaSource(): MediaSource? = item

    open fun currentMediaSource(item: MediaSource) {

        this.item = item
    }

    override fun getPlaylist(): List<MediaSource>? = items

    open fun playlist(items: List<MediaSource>) {

        this.items = items
    }

    override fun getInternalPlayer(): ExoPlayer? = engine

    open fun internalPlayer(value: ExoPlayer) {

        engine = value
    }

    open fun volume(): Float = level

    open fun volume(value: Float) {

        level = value
    }

    /*
     * Settings of the app; a subclass reads them from its own store.
     */

    open fun autoPlay(on: Boolean): Boolean {

        autoPlayOn.set(on)

        return true
    }

    override fun toggleAutoPlay() = autoPlay(!isAutoPlayOn())

    override fun isAutoPlayOn() = autoPlayOn.get()

    override fun isAutoPlayEnabled() = isAutoPlayOn()

    override fun isAutoPlayDisabled() = !isAutoPlayOn()

    open fun isMuted() = level == 0f

    /**
     * The saved progress of a source in percent; 0 starts it from the beginning.
     */
    open fun getVolumeForMediaSource(from: MediaSource): Float = 0f

    /**
     * The source to continue with when play() finds none, with its progress in percent.
     */
    open fun getVolumeLevelFor(): Pair<MediaSource, Float>? = null

    open fun getVolumeLevelForPlayer(): Pair<MediaSource, Float>? = getVolumeLevelFor()

    /*
     * Playback.
     */

    override fun isPlaying() = onMain {

        // A buffering engine that is set to play counts as playing, and a paused engine
        // (playWhenReady false) does not.
        val engine = getInternalPlayer()

        engine != null && engine.playWhenReady &&
                (engine.playbackState == EnginePlayer.STATE_READY || engine.playbackState == EnginePlayer.STATE_BUFFERING)
    }

    override fun isPaused() = paused.get()

    override fun play(): Boolean {

        // A source that is already current restarts from the beginning rather than from its saved
        // progress.
        val source = getCurrentMediaSource()

        if (source != null) {

            return start(source, 0L)
        }

        val next = getVolumeLevelForPlayer() ?: return false

        // The continued source brings its own playlist, or plays alone when it has none.
        playlist(next.first.getPlaylistItems() ?: listOf(next.first))

        return start(next.first, startPosition(next.first, next.second))
    }

    override fun pause() {

        // Reports onPaused only when the engine was actually set to play, so a second pause() is
        // silent.
        val paused = onMain {

            val engine = getInternalPlayer()

            if (engine != null && engine.playWhenReady) {

                engine.playWhenReady = false
                true

            } else false
        }

        if (paused) {

            this.paused.set(true)
            getCurrentMediaSource()?.onPaused()
        }
    }

    override fun resume() {

        val source = getCurrentMediaSource() ?: return

        // Resumes in place only on a prepared engine that is held. Otherwise, when nothing plays,
        // the current source is loaded again from the start.
        val resumed = onMain {

            val engine = getInternalPlayer()

            if (engine != null && isPrepared() && !engine.playWhenReady) {

                engine.playWhenReady = true
                true

            } else false
        }

        if (resumed) {

            paused.set(false)
            source.onResumed()

        } else if (!isPlaying()) {

            start(source, 0L)
        }
    }

    override fun stop() {

        val stopped = onMain {

            // A stop also cancels a pending sleep timer.
            main.removeCallbacks(sleep)

            val engine = getInternalPlayer()

            // An idle engine has nothing loaded, so onStopped is reported only when a source was
            // really stopped. The flags are cleared either way.
            if (engine != null && engine.playbackState != EnginePlayer.STATE_IDLE) {

                engine.stop()
                true

            } else false
        }

        paused.set(false)
        starting.set(false)
        prepared(false)

        if (stopped) {

            getCurrentMediaSource()?.onStopped()
        }
    }

    override fun reset() {

        stop()

        items = null
        item = null
        // Goes through the open accessor as well, so a subclass that keeps the playlist itself
        // also sees it emptied.
        playlist(emptyList())
    }

    override fun close() {

        reset()

        // Releasing on the main thread keeps the engine on the thread it was built on. The next
        // load after close() builds a fresh engine.
        onMain {

            main.removeCallbacks(progress)
            getInternalPlayer()?.release()
        }

        engine = null
    }

    /**
     * Seconds from the caller become milliseconds for the engine. The call is refused until READY
     * has marked the source prepared.
     */
    override fun seekTo(seconds: Int): Boolean = onMain {

        val engine = getInternalPlayer()

        if (engine != null && isPrepared()) {

            engine.seekTo(seconds * 1000L)
            true

        } else false
    }

    override fun getPosition(): Int = onMain { getInternalPlayer()?.currentPosition?.toInt() ?: 0 }

    override fun getCurrentPosition() = getPosition()

    override fun getDuration(): Long = getCurrentMediaSource()?.getDuration() ?: 0L

    override fun current(): MediaSource? = getCurrentMediaSource()

    override fun getSource(): MediaSource? = getCurrentMediaSource()

    override fun hasNext() = getNext() != null

    override fun hasPrevious(): Boolean = indexOfCurrent() > 0

    /**
     * With playlist [a, b, c] and b current, the next source is c. With c current it is null, and
     * it is also null when the current source is not in the playlist.
     */
    override fun getNext(): MediaSource? {

        val playlist = getPlaylist() ?: return null
        val index = indexOfCurrent()

        return if (index >= 0) playlist.getOrNull(index + 1) else null
    }

    override fun playItem(item: MediaSource): Boolean {

        // A playlist that already contains the item is kept, so the item plays in place within it.
        if (getPlaylist()?.contains(item) != true) {

            playlist(item.getPlaylistItems() ?: listOf(item))
        }

        return start(item, startPosition(item, savedProgress(item)))
    }

    override fun playStories(items: List<MediaSource>) = playStoriesAt(items, 0)

    override fun playStoriesAt(items: List<MediaSource>, index: Int): Boolean {

        // An index outside the list returns false before anything changes.
        val source = items.getOrNull(index) ?: return false

        // Takes a copy, so later changes to the caller's list do not change the playlist.
        playlist(items.toList())

        return start(source, startPosition(source, savedProgress(source)))
    }

    override fun queueStoriesAt(items: List<MediaSource>, activeIndex: Int, index: Int): Boolean {

        val source = items.getOrNull(activeIndex) ?: return false

        playlist(items.toList())

        // Here index is a position in seconds, so 30 starts at 30 000 ms.
        return start(source, index * 1000L)
    }

    override fun setVolume(volume: Float) {

        volume(volume)

        onMain { getInternalPlayer()?.volume = volume }
    }

    override fun setSpeed(speed: Float): Boolean = onMain {

        val engine = getInternalPlayer()

        if (engine != null) {

            engine.setPlaybackSpeed(speed)
            true

        } else false
    }

    /**
     * A new timer replaces the old one. When it fires it calls pause() on the main thread.
     */
    override fun setSleepTimer(seconds: Int) {

        onMain {

            main.removeCallbacks(sleep)

            if (seconds > 0) {

                main.postDelayed(sleep, seconds * 1000L)
            }
        }
    }

    override fun showInfo() {

        getCurrentMediaSource()?.invokeCopyRights()
    }

    override fun onCoverClicked() {

        getCurrentMediaSource()?.invokeImageGallery()
    }

    override fun share() {

        val url = getCurrentMediaSource()?.getShareUrl() ?: return
        val context = BaseApplication.takeContext()

        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, url)

        // The flag lets the chooser start from a context that is not an activity.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Opens the system's cast settings, where the device picks a screen to mirror to.
     */
    override fun cast() {

        BaseApplication.takeContext()
            .startActivity(Intent(Settings.ACTION_CAST_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /*
     * Internals.
     */

    private fun indexOfCurrent(): Int {

        // Returns -1 when there is no current source or no playlist, or when the current source is
        // not in the playlist.
        val source = getCurrentMediaSource() ?: return -1

        return getPlaylist()?.indexOf(source) ?: -1
    }

    /**
     * A source whose progress cannot be read starts from the beginning.
     */
    private fun savedProgress(source: MediaSource): Float = try {

        // Only IllegalStateException is caught and recorded. Any other exception reaches the
        // caller of playItem or playStoriesAt.
        getVolumeForMediaSource(source)

    } catch (e: IllegalStateException) {

        AsyncExecutor.recordException(e)
        0f
    }

    private fun startPosition(source: MediaSource, percent: Float): Long {

        // Source durations are in seconds. At 120 s and 25 % the start is 30 000 ms. Values of 0
        // or less and 100 or more start at 0, so a finished source starts over.
        val duration = source.getDuration() * 1000

        return if (percent > 0f && percent < 100f) (duration * percent / 100).toLong() else 0L
    }

    /**
     * Loads the source and starts it at the position in milliseconds. The stream address is read
     * off the main thread; from the main thread the start completes later and true means it is
     * under way.
     */
    private fun start(source: MediaSource, positionMs: Long): Boolean {

        // The source being replaced hears onSkipped only while it is still playing and is not the
        // one being started again.
        getCurrentMediaSource()?.takeIf { it != source && isPlaying() }?.onSkipped()

        // The new source becomes current before its stream is loaded, so it stays current even
        // when load() fails.
        currentMediaSource(source)
        paused.set(false)

        if (Looper.myLooper() == Looper.getMainLooper()) {

            // From the main thread the load runs on AsyncExecutor, and its failures reach the
            // source's onError. Off the main thread, load() runs in place and its result is
            // returned.
            AsyncExecutor.execute({ e -> source.onError(e) }) { load(source, positionMs) }

            return true
        }

        return load(source, positionMs)
    }

    private fun load(source: MediaSource, positionMs: Long): Boolean {

        val url = source.getStreamUrl()

        // A missing address leaves the engine as it was and returns false.
        if (url.isNullOrEmpty()) {

            Console.error("$TAG No stream for ${source.getIdentifier()}")

            return false
        }

        onMain {

            val engine = getInternalPlayer() ?: createEngine()

            // The prepared flag is cleared and starting is set before the new item, so the next
            // READY marks this source prepared and fires its onStarted.
            prepared(false)
            starting.set(true)

            // The start position is given with the media item, so no separate seek is needed after
            // prepare.
            engine.setMediaItem(MediaItem.fromUri(url), positionMs)
            engine.volume = volume()
            engine.prepare()
            engine.playWhenReady = true

            // The progress loop is removed before it is posted, so repeated loads never run two
            // loops.
            main.removeCallbacks(progress)
            main.postDelayed(progress, PROGRESS_INTERVAL_MS)
        }

        return true
    }

    private fun createEngine(): ExoPlayer {

        val attributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()

        // Audio focus is handled by the service that plays.
        val engine = ExoPlayer.Builder(BaseApplication.takeContext())
            .setAudioAttributes(attributes, false)
            .build()

        // The listener is added once for each engine built, so events are not delivered twice.
        engine.addListener(listener)
        internalPlayer(engine)

        return engine
    }

    /**
     * Runs on the main thread from the listener, so start() for the next source takes the
     * asynchronous path.
     */
    private fun onSourceEnded() {

        val source = getCurrentMediaSource() ?: return

        main.removeCallbacks(progress)
        prepared(false)

        source.onEnded()

        val next = getNext()

        // The next source starts from its beginning rather than from saved progress.
        if (next != null && isAutoPlayOn()) {

            start(next, 0L)
        }
    }

    /**
     * On the main thread the block runs at once, which avoids a deadlock. Other threads post it
     * and wait up to ENGINE_TIMEOUT_SECONDS. FutureTask.get then throws TimeoutException, or
     * ExecutionException when the block failed.
     */
    private fun <R> onMain(block: () -> R): R {

        if (Looper.myLooper() == Looper.getMainLooper()) {

            return block()
        }

        val task = FutureTask<R> { block() }

        main.post(task)

        return task.get(ENGINE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    companion object {

        private const val TAG = "Player ::"

        private const val PROGRESS_INTERVAL_MS = 1000L

        private const val ENGINE_TIMEOUT_SECONDS = 10L
    }
}

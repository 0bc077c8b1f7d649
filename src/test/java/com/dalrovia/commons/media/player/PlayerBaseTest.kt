/*
 * Plays a generated silent WAV file through an ExoMediaPlayer under Robolectric and checks its
 * state and callback order. After playStories the player reports prepared and playing with only
 * "started" recorded, and after pause it reports paused with "paused" appended. Source records
 * each MediaSource callback as a string, and idleUntil advances the main looper's clock so the
 * player's scheduled work can run.
 */
package com.dalrovia.commons.media.player

import android.os.Looper
import app.resources3.MediaSource
import com.dalrovia.commons.application.BaseApplication
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = PlayerBaseTest.TestApp::class)
class PlayerBaseTest {

    class TestApp : BaseApplication()

    /**
     * Serves a local file through its file URI. Every callback appends to events, and errors carry
     * their message, so the test can compare the exact order.
     */
    class Source(private val file: File) : MediaSource {
        val events = CopyOnWriteArrayList<String>()
        private val id = UUID.randomUUID()
        override fun getIdentifier() = id
        override fun getDuration() = 30L
        override fun getStreamUrl() = file.toURI().toString()
        override fun getTitle(): String? = null
        override fun getSubTitle(): String? = null
        override fun getImageUrl(): String? = null
        override fun getImageGallery(): List<String>? = null
        override fun getCopRight(): String? = null
        override fun getShareUrl(): String? = null
        override fun invokeImageGallery() = false
        override fun invokeCopyRights() = false
        override fun getPlaylistItems(): List<MediaSource>? = null
        override fun onStarted() { events.add("started") }
        override fun onResumed() { events.add("resumed") }
        override fun onPaused() { events.add("paused") }
        override fun onSkipped() { events.add("skipped") }
        override fun onStopped() { events.add("stopped") }
        override fun onEnded() { events.add("ended") }
        override fun onError(error: Throwable) { events.add("error:${error.message}") }
        override fun onProgress(position: Long, percent: Int) {}
    }

    /** Thirty seconds of 16-bit mono silence: long enough that the story is still playing when it is paused. */
    private fun wav(): File {
        // 8000 samples per second at 2 bytes each for 30 seconds gives 480000 bytes of zeros.
        val rate = 8000; val data = rate * 2 * 30
        val f = File.createTempFile("silence", ".wav")
        RandomAccessFile(f, "rw").use { r ->
            fun i(v: Int) = r.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
            fun s(v: Int) = r.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
            // i and s write 32-bit and 16-bit values in little-endian order, as WAV requires. The
            // header follows the 44-byte PCM layout, so the RIFF size is 36 plus the data length.
            r.writeBytes("RIFF"); i(36 + data); r.writeBytes("WAVEfmt "); i(16); s(1); s(1); i(rate); i(rate * 2); s(2); s(16)
            r.writeBytes("data"); i(data); r.write(ByteArray(data))
        }
        return f
    }

    private fun idleUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // The loop gives up after 15 seconds without failing, and the assertions that follow
        // report whatever state was reached.
        while (!check() && System.currentTimeMillis() < end) {
            // The engine's playback thread schedules its work on the (paused) system clock, so time moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    @Test
    fun preparedThenPlayingThenPaused() {
        val source = Source(wav())
        val player = object : ExoMediaPlayer() {}

        assertTrue(player.playStories(listOf(source)))
        // The wait also ends on any error event, so a failed load stops early and the next
        // assertion shows the error in events.
        idleUntil { player.isPrepared() || source.events.any { it.startsWith("error") } }

        assertEquals(listOf("started"), source.events)
        assertTrue(player.isPrepared())
        assertTrue(player.isPlaying())

        player.pause()

        assertFalse(player.isPlaying())
        assertTrue(player.isPaused())
        assertEquals(listOf("started", "paused"), source.events)
        player.close()
    }
}

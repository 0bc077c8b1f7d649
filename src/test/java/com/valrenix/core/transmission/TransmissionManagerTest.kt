/*
 * Runs a minimal TransmissionManager over QueuedItem with a no-op cipher, a policy that sends
 * items below full progress, and at most two attempts. The test shows that the queue outlives the
 * manager instance, that a sent item leaves it, and that an item failing twice is dropped.
 */
package com.valrenix.core.transmission

import android.app.Application
import android.content.Context
import app.crypto2.Codec
import app.crypto2.StringCodec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TransmissionManagerTest {

    /** Sends the items whose progress is below 1, and fails the others. */
    class TestManager : TransmissionManager<QueuedItem>("test") {

        private var codec: StringCodec = object : StringCodec {

            override fun supply() = NoOpCipher()
        }

        private val policy = object : TransmissionState<QueuedItem> {

            // Example: 0.5 sends, 1 fails, and a null progress counts as 0 and sends.
            override fun apply(data: QueuedItem) = (data.progress() ?: 0f) < 1f

            override fun isBusy() = false
        }

        override fun getContext(): Context = RuntimeEnvironment.getApplication()
        override fun getEncryption() = codec
        override fun setEncryption(e: StringCodec) { codec = e }
        override fun getPolicy() = policy
        override fun setPolicy(h: TransmissionState<QueuedItem>) {}
        override fun getDefaultPolicy() = policy
        override fun getMaxAttempts() = 2
        override fun decodeItem(encrypted: String, encryption: Codec<String, String>) = QueuedItem.decode(encrypted, encryption)
        override fun getManagerName() = "test"
        override fun getSimpleName() = "TestManager"
        override fun getScheduledItems() = queue.map { decodeItem(it, codec.supply()) }

        override fun schedule(scheduled: QueuedItem): Boolean {

            enqueue(scheduled)
            return true
        }

        /**
         * Decodes entries in order and removes only the first whose id matches, returning it; no
         * match gives null.
         */
        override fun unschedule(scheduled: QueuedItem): QueuedItem? {

            val iterator = queue.iterator()

            while (iterator.hasNext()) {

                val item = decodeItem(iterator.next(), codec.supply())

                if (item.id() == scheduled.id()) {

                    iterator.remove()
                    return item
                }
            }

            return null
        }

        /**
         * Counts stored entries without decoding them.
         */
        fun size() = queue.size
    }

    @Test
    fun queueIsKeptSentItemsLeaveAndFailingOnesAreDropped() {

        val story = UUID.randomUUID()

        TestManager().apply {

            schedule(QueuedItem(identifier = 1, storyId = story, progress = 0.5f))
            schedule(QueuedItem(identifier = 2, storyId = story, progress = 1f))
        }

        // A new manager reads the stored queue.
        val manager = TestManager()

        // A new instance sees both items, so scheduling stored them beyond the first instance.
        assertEquals(2, manager.size())
        assertEquals(story, manager.getScheduledItems().first().storyId())

        // Traced: item 1 at 0.5 is sent and leaves; item 2 at 1 fails its first attempt and stays,
        // so one item counts as sent.
        assertEquals(1, manager.transmit())
        assertEquals(listOf(2), manager.getScheduledItems().map { it.id() })

        // The failing item leaves after its second attempt.
        assertEquals(0, manager.transmit())
        assertEquals(0, manager.size())
        // A fresh instance also finds the queue empty, so the drop was stored.
        assertEquals(0, TestManager().size())
    }
}

package com.valrenix.core.transmission

import android.content.Context
import app.crypto2.Codec
import app.crypto2.StringCodec
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.scheduling.alarm.AlarmScheduler
import com.dalrovia.commons.transmission.TransmissionService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A queue of items kept, encoded, in the app's preferences until they are sent. Each time the
 * transmission service runs, every item goes through the current policy; a sent item leaves the
 * queue, and so does one that failed getMaxAttempts() times.
 */
abstract class TransmissionManager<T : Any>(private val name: String) {

    abstract fun getContext(): Context

    abstract fun getEncryption(): StringCodec

    abstract fun setEncryption(e: StringCodec)

    abstract fun getPolicy(): TransmissionState<T>

    abstract fun setPolicy(h: TransmissionState<T>)

    abstract fun getDefaultPolicy(): TransmissionState<T>

    abstract fun getMaxAttempts(): Int

    abstract fun decodeItem(encrypted: String, encryption: Codec<String, String>): T

    abstract fun getManagerName(): String

    abstract fun getSimpleName(): String?

    abstract fun getScheduledItems(): Collection<T>

    abstract fun schedule(scheduled: T): Boolean

    abstract fun unschedule(scheduled: T): T?

    private val gson = Gson()

    /**
     * Failed attempts by item, the item as JSON.
     */
    private val attempts = HashMap<String, Int>()

    /**
     * The encoded items, stored again on every change.
     */
    protected val queue: MutableList<String> by lazy { StoredQueue() }

    init {

        TransmissionService.register(Runnable { transmit() })
    }

    /**
     * Adds the item, encoded with the current codec, at the end of the queue, and sets the
     * transmission alarm that flushes it.
     */
    @Throws(IllegalStateException::class)
    protected fun enqueue(item: T) {

        queue.add(getEncryption().supply().encode(gson.toJson(item)))
        scheduleFlush()
    }

    private fun scheduleFlush() {

        AlarmScheduler.schedule(getContext(), TransmissionService.getAlarmId(), FLUSH_DELAY_MS)
    }

    /**
     * Sends what is queued and returns how many items were sent.
     */
    @Synchronized
    fun transmit(): Int {

        val policy = getPolicy()

        if (!policy.isReady()) {

            return 0
        }

        var sent = 0

        getScheduledItems().forEach { item ->

            val done = try {

                policy.apply(item)

            } catch (e: Exception) {

                Console.error(e, "$name :: Transmit failed")
                false
            }

            val key = gson.toJson(item)
            val tries = if (done) 0 else (attempts[key] ?: 0) + 1

            if (done || tries >= getMaxAttempts()) {

                unschedule(item)
                attempts.remove(key)

                if (done) sent++ else Console.warning("$name :: Dropped after $tries attempts")

            } else {

                attempts[key] = tries
            }
        }

        // What is left is tried again at the next alarm.
        if (queue.isNotEmpty()) scheduleFlush()

        return sent
    }

    private companion object {

        const val FLUSH_DELAY_MS = 60_000L
    }

    private inner class StoredQueue : AbstractMutableList<String>() {

        private val key = "queue_${getManagerName()}"

        private val items: MutableList<String> = ArrayList(
            preferences().getString(key, null)
                ?.let { gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type) }
                .orEmpty()
        )

        private fun preferences() = getContext().getSharedPreferences("transmissions", Context.MODE_PRIVATE)

        private fun save() {

            preferences().edit().putString(key, gson.toJson(items)).apply()
        }

        override val size: Int
            @Synchronized get() = items.size

        @Synchronized
        override fun get(index: Int): String = items[index]

        @Synchronized
        override fun add(index: Int, element: String) {

            items.add(index, element)
            save()
        }

        @Synchronized
        override fun removeAt(index: Int): String = items.removeAt(index).also { save() }

        @Synchronized
        override fun set(index: Int, element: String): String = items.set(index, element).also { save() }
    }
}

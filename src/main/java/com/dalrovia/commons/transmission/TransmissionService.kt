package com.dalrovia.commons.transmission

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Started by the transmission alarm: runs every registered flush (e.g. a queue of answers kept
 * while offline) off the main thread, then stops.
 */
class TransmissionService : Service() {

    companion object {

        private const val TAG = "Transmission :: Service ::"

        private const val ALARM_ID = 7301

        private val flushes = CopyOnWriteArrayList<Runnable>()

        @JvmStatic
        fun getAlarmId() = ALARM_ID

        /**
         * Adds a flush to run whenever the service starts.
         */
        @JvmStatic
        fun register(flush: Runnable) {

            flushes.addIfAbsent(flush)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        val pending = AtomicInteger(flushes.size)

        if (pending.get() == 0) {

            stopSelf(startId)
            return START_NOT_STICKY
        }

        flushes.forEach { flush ->

            AsyncExecutor.execute({ e ->

                Console.error(e, "$TAG Flush failed")
                if (pending.decrementAndGet() == 0) stopSelf(startId)

            }) {

                flush.run()
                if (pending.decrementAndGet() == 0) stopSelf(startId)
            }
        }

        return START_NOT_STICKY
    }
}

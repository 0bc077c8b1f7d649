package com.dalrovia.commons.scheduling.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * Sets alarms through AlarmManager. When one goes off, Receiver hands its id to the callback the
 * app set when it started.
 */
object AlarmScheduler {

    private const val EXTRA_ALARM = "com.dalrovia.commons.scheduling.alarm.ID"

    @Volatile
    var callback: AlarmCallback? = null

    /**
     * When each alarm goes off, in elapsed real time.
     */
    private val due = ConcurrentHashMap<Int, Long>()

    /**
     * Sets the alarm to go off after delayMillis, unless it is already set.
     */
    fun schedule(context: Context, alarm: Int, delayMillis: Long) {

        val now = SystemClock.elapsedRealtime()

        if ((due[alarm] ?: 0L) > now) return

        due[alarm] = now + delayMillis

        val intent = Intent(context, Receiver::class.java).putExtra(EXTRA_ALARM, alarm)
        val operation = PendingIntent.getBroadcast(
            context, alarm, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .set(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + delayMillis, operation)
    }

    class Receiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            val alarm = intent.getIntExtra(EXTRA_ALARM, -1)

            due.remove(alarm)
            callback?.onAlarm(alarm)
        }
    }
}

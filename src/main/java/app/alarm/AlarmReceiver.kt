/*
 * Handles alarm callbacks: the alarm whose id equals TransmissionService.getAlarmId() starts that
 * service through the application context, and any other id is only logged as an error.
 */
package app.alarm

import android.content.Context
import android.content.Intent
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.scheduling.alarm.AlarmCallback
import com.dalrovia.commons.transmission.TransmissionService

class AlarmReceiver(private val ctx: Context) : AlarmCallback {

    private val tag = "Alarm ::"

    override fun onAlarm(alarm: Int) {

        Console.log(String.format("%s Received: %s", tag, alarm))

        if (alarm == TransmissionService.getAlarmId()) {

            val intent = Intent(ctx, TransmissionService::class.java)

            try {

                // On newer Android versions startService can throw IllegalStateException while the
                // app is in the background, so it is recorded below instead of crashing the
                // callback.
                ctx.applicationContext.startService(intent)

            } catch (e: IllegalStateException) {

                e.recordException()
            }

        } else {

            Console.error(String.format("%s Unknown alarm received: %s", tag, alarm))
        }
    }
}

package com.dalrovia.commons.application

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalrovia.commons.logging.Console

/**
 * Started with the app and told by the system when the user removes the app's task from the
 * recent apps. It then broadcasts its own class name as the action, asks the application to stop
 * and stops itself.
 */
class OnClearFromRecentService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_NOT_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {

        Console.log("On clear from recent service :: Task removed")

        val app = application as? BaseApplication
        val intent = Intent(javaClass.name)

        if (app?.isLocalBroadcastEnabled() == true) {

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

        } else {

            sendBroadcast(intent)
        }

        app?.onStopRequested()

        stopSelf()
    }
}

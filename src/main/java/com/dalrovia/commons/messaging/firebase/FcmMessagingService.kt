/*
 * Receives FCM's token updates and foreground messages. A new token goes to
 * BaseApplication.onTokenReceived. A message with a notification part is posted on a channel that
 * is created when needed, and tapping it launches the app with the message data as intent extras.
 * Data-only messages are dropped.
 */
package com.dalrovia.commons.messaging.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.logging.Console
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the FCM token and the messages that arrive while the app is in the foreground. The
 * token goes to the application's onTokenReceived; a message with a notification part is shown
 * on the app's notification channel and opens the app.
 */
class FcmMessagingService : FirebaseMessagingService() {

    /**
     * When the application is not a BaseApplication, the token is only logged.
     */
    override fun onNewToken(token: String) {

        Console.log("$TAG New token")

        (application as? BaseApplication)?.onTokenReceived(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {

        val notification = message.notification ?: return

        Console.log("$TAG Message :: ${message.messageId}")

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on every message. Creating a channel that already exists leaves
        // its settings as they are.
        manager.createNotificationChannel(

            NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT)
        )

        // The message data goes into the launch intent as string extras, so the opened activity
        // can read it.
        val launch = packageManager.getLaunchIntentForPackage(packageName)?.apply {

            message.data.forEach { (key, value) -> putExtra(key, value) }
        }

        // The message may name another channel. Only CHANNEL_ID is created here.
        val builder = NotificationCompat.Builder(this, notification.channelId ?: CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setAutoCancel(true)

        if (launch != null) {

            // The request code comes from the message id, so different messages get separate
            // pending intents. FLAG_UPDATE_CURRENT refreshes the extras when a code repeats.
            builder.setContentIntent(

                PendingIntent.getActivity(
                    this, message.messageId?.hashCode() ?: 0, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }

        // The same message id replaces its earlier notification. Every message without an id
        // shares id 0 and replaces the one before.
        manager.notify(message.messageId?.hashCode() ?: 0, builder.build())
    }

    companion object {

        private const val TAG = "FCM :: Service ::"

        const val CHANNEL_ID = "fcm_default_channel"
    }
}

/*
 * Fetches the current FCM token at startup or on reload and passes it to the application's
 * onTokenReceived. It does nothing when Firebase has no app initialized. The token arrives
 * asynchronously, and an empty token or a failed task is only logged.
 */
package com.dalrovia.commons.messaging.firebase

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.logging.Console
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Asks FCM for the current token and hands it to the application's onTokenReceived, as
 * [FcmMessagingService] does for a new one.
 */
object FirebaseMessagingManager {

    private const val TAG = "FCM :: Manager ::"

    fun initialize() {

        val app = BaseApplication.takeContext()

        if (FirebaseApp.getApps(app).isEmpty()) {

            Console.warning("$TAG Firebase is not configured")
            return
        }

        // The listener runs after the fetch finishes, so initialize() returns before the token is
        // delivered.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->

            if (task.isSuccessful && !task.result.isNullOrEmpty()) {

                app.onTokenReceived(task.result)

            } else {

                Console.error("$TAG Token not received", task.exception)
            }
        }
    }

    /**
     * The token is fetched again and delivered again, even when it has not changed.
     */
    fun reload() = initialize()
}

/**
 * These aliases are other names for the same object, not separate managers.
 */
typealias MessagingManager = FirebaseMessagingManager
typealias FcmManager = FirebaseMessagingManager

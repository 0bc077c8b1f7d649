package com.dalrovia.commons.messaging.firebase

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.logging.Console
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Removes what Firebase keeps about this installation: the FCM token, the installation id and the
 * analytics data.
 */
object FirebaseData {

    private const val TAG = "Firebase :: Data ::"

    fun deleteAllData() {

        val app = BaseApplication.takeContext()

        if (FirebaseApp.getApps(app).isEmpty()) {

            Console.warning("$TAG Firebase is not configured")
            return
        }

        try {

            FirebaseMessaging.getInstance().deleteToken()
            FirebaseInstallations.getInstance().delete()
            FirebaseAnalytics.getInstance(app).resetAnalyticsData()

            Console.log("$TAG Deleted")

        } catch (e: Exception) {

            Console.error(e, "$TAG Not deleted")
        }
    }
}

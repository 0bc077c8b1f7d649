/*
 * Erases this installation's Firebase data: it deletes the FCM token and the installation and
 * resets analytics. Nothing happens when Firebase has no app initialized. Both deletions run
 * asynchronously, and the outcome is only logged once both finish.
 */
package com.dalrovia.commons.messaging.firebase

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.logging.Console
import com.google.android.gms.tasks.Tasks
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

        // Without an initialized Firebase app the getInstance calls below would fail, so the
        // method only warns.
        if (FirebaseApp.getApps(app).isEmpty()) {

            Console.warning("$TAG Firebase is not configured")
            return
        }

        try {

            // The token and installation deletions start here and finish later. The analytics
            // reset is not among the tasks that are awaited.
            val token = FirebaseMessaging.getInstance().deleteToken()
            val installation = FirebaseInstallations.getInstance().delete()
            FirebaseAnalytics.getInstance(app).resetAnalyticsData()

            // whenAll fails if either deletion fails, and the whole result is logged as not
            // deleted.
            Tasks.whenAll(token, installation)
                .addOnSuccessListener { Console.log("$TAG Deleted") }
                .addOnFailureListener { e -> Console.error(e, "$TAG Not deleted") }

        } catch (e: Exception) {

            // Catches exceptions thrown while the deletions are being started. Later task failures
            // reach the failure listener instead.
            Console.error(e, "$TAG Not deleted")
        }
    }
}

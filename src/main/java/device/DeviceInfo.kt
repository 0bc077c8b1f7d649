package device

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

/**
 * What the app tells the backend about this device.
 */
object DeviceInfo {

    /** The token the messaging service handed last. */
    @Volatile
    var lastToken: String? = null

    /**
     * That token, else the current FCM token, or null when Firebase is not set up or gives none.
     * Blocks, so it is called off the main thread.
     */
    fun getFcmToken(): String? {

        return lastToken ?: try {

            Tasks.await(FirebaseMessaging.getInstance().token)

        } catch (e: Exception) {

            null
        }
    }

    @SuppressLint("HardwareIds")
    fun getDeviceIdentifier(context: Context): String {

        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    fun getDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun getOsVersion(): String = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
}

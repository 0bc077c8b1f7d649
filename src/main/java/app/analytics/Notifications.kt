package app.analytics

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Checks whether the app can show notifications.
 * - API 33+: uses POST_NOTIFICATIONS permission state.
 * - Below: notifications must be enabled and no channel may be IMPORTANCE_NONE.
 */
fun Context.areNotificationsAllowed(): Boolean {
    // On API 33+ only the runtime permission is checked; disabled app notifications or blocked
    // channels still give true here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    // With no NotificationManager available, notifications count as not allowed.
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        ?: return false
    if (!nm.areNotificationsEnabled()) return false

    // If any channel is IMPORTANCE_NONE, treat as blocked
    return nm.notificationChannels.none { it.importance == NotificationManager.IMPORTANCE_NONE }
}

/*
 * Turns window insets into view padding and applies it. computePadding first runs
 * detectSoftwareCutout on the insets, then picks padding by SDK level: zero on every side from
 * Android 15 (API 35) up, or the system bar insets below that. The returned EdgeToEdgePadding is
 * passed to applyPadding, which sets it on the view and logs its reason and values when logging is
 * on.
 */
package app.ui

import android.os.Build
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import app.resources8.BuildInfo
import com.dalrovia.commons.logging.Console

object EdgeToEdgeHelper {

    fun applyPadding(view: View, padding: EdgeToEdgePadding, tag: String, logEnabled: Boolean = true) {

        view.setPadding(padding.left, padding.top, padding.right, padding.bottom)

        // Both logEnabled and BuildInfo.FALSE_BOXED must be true for any logging, and the same
        // check runs again inside the posted block.
        if (logEnabled && BuildInfo.FALSE_BOXED) {

            Console.log("$tag Padding Decision: ${padding.reason}")
            Console.log("$tag Applied Padding: left=${padding.left}, top=${padding.top}, right=${padding.right}, bottom=${padding.bottom}")
        }

        // Log actual view padding after applying
        view.post {

            // The posted block runs later on the view's message queue, so it reports the padding
            // the view holds at that moment rather than at the setPadding call.
            if (logEnabled && BuildInfo.FALSE_BOXED) {

                Console.log("$tag Actual View Padding After Apply: top=${view.paddingTop}, bottom=${view.paddingBottom}, left=${view.paddingLeft}, right=${view.paddingRight}")
            }
        }
    }

    fun computePadding(insets: WindowInsetsCompat, deviceInfo: DeviceInfo = DeviceInfo()): EdgeToEdgePadding {

        val cutoutInfo = detectSoftwareCutout(insets)
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

        return when {

            // From API 35 up, every side is zero whatever the insets. Cutout data only changes the
            // reason text; for example, an 80px cutout gives "software cutout (80px)".
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> {

                EdgeToEdgePadding(
                        left = 0,
                        top = 0,
                        right = 0,
                        bottom = 0,
                        reason = if (cutoutInfo.detected)
                            "Android 15+ with software cutout (${cutoutInfo.cutoutHeight}px) - no padding (handled by view margins)" else "Android 15+ normal edge-to-edge"
                )
            }

            else -> { EdgeToEdgePadding(

                left = systemBars.left,
                top = systemBars.top,
                right = systemBars.right,
                bottom = systemBars.bottom,
                reason = "Android 14 and below - full system bar padding")
            }
        }
    }

    fun detectSoftwareCutout(insets: WindowInsetsCompat): SoftwareCutoutInfo {

        val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

        val hasTopInset = statusBars.top > 0
        val hasCutout = displayCutout.top > 0
        val topEqualsCutout = statusBars.top == displayCutout.top
        val hasSidesInset = statusBars.left != 0 || statusBars.right != 0
        // Detected only when the status bar top inset is positive, equals the cutout top, and the
        // status bar has no left or right inset. For example, status top 80 with cutout top 80 and
        // zero sides is detected, but status top 96 against cutout 80 is not.
        val expectedRounded = hasTopInset && hasCutout && topEqualsCutout && !hasSidesInset
        val detected = expectedRounded

        return SoftwareCutoutInfo(
                detected = detected,
                cutoutHeight = displayCutout.top,
                statusBarHeight = statusBars.top,
                systemBarInsets = systemBars
        )
    }

    data class DeviceInfo(val manufacturer: String = Build.MANUFACTURER, val model: String = Build.MODEL, val sdkVersion: Int = Build.VERSION.SDK_INT)

    data class SoftwareCutoutInfo(
            val detected: Boolean,
            val cutoutHeight: Int,
            val statusBarHeight: Int,
            val systemBarInsets: Insets
    )

    data class EdgeToEdgePadding(
            val left: Int,
            val top: Int,
            val right: Int,
            val bottom: Int,
            val reason: String
    )
}

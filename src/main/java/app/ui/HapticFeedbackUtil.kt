package app.ui

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console

/**
 * Utility class for managing haptic feedback (vibration) throughout the app.
 * Provides consistent vibration patterns for different user interactions.
 */
object HapticFeedbackUtil {

    private const val TAG = "HapticFeedbackUtil"

    /**
     * Gets the device's default vibrator through the VibratorManager.
     * 
     * @param context The application context
     * @return Vibrator instance or null if not available
     */
    private fun getVibrator(context: Context): Vibrator? {
        // A null service fails the non-null cast and is caught here. The failure is logged and
        // recorded, then null is returned so callers skip vibrating.
        return try {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } catch (e: Exception) {
            Console.error("$TAG :: Error getting vibrator service: ${e.message}")
            e.recordException()
            null
        }
    }

    /**
     * Performs a short click vibration feedback for button presses.
     * Uses a quick, single vibration to provide subtle haptic feedback.
     * 
     * @param context The application context
     */
    fun clickFeedback(context: Context) {
        try {
            val vibrator = getVibrator(context)
            
            // Create a very short vibration for click feedback (10ms)
            val vibrationEffect = VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE)
            // With no vibrator this does nothing and reports no error.
            vibrator?.vibrate(vibrationEffect)
            
        } catch (e: Exception) {
            Console.error("$TAG :: Error performing button click haptic feedback: ${e.message}")
            e.recordException()
        }
    }

    /**
     * Performs a medium vibration feedback.
     * Uses a vibration slightly longer than the click feedback.
     * 
     * @param context The application context
     */
    fun mediumFeedback(context: Context) {
        try {
            val vibrator = getVibrator(context)

            // 20 ms, between the 10 ms click and the 30 ms strong feedback.
            val vibrationEffect = VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE)
            vibrator?.vibrate(vibrationEffect)
        } catch (e: Exception) {
            Console.error("$TAG :: Error performing medium haptic feedback: ${e.message}")
            e.recordException()
        }
    }

    /**
     * Performs a stronger vibration feedback.
     * Uses a slightly longer vibration to provide more noticeable feedback.
     * 
     * @param context The application context
     */
    fun strongFeedback(context: Context) {
        try {
            val vibrator = getVibrator(context)

            val vibrationEffect = VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE)
            vibrator?.vibrate(vibrationEffect)
        } catch (e: Exception) {
            Console.error("$TAG :: Error performing strong haptic feedback: ${e.message}")
            e.recordException()
        }
    }

    /**
     * Performs a double tap vibration feedback for double tap actions.
     * Uses a two-pulse waveform pattern at full amplitude.
     * 
     * @param context The application context
     */
    fun doubleTapFeedback(context: Context) {
        try {
            val vibrator = getVibrator(context)

            // Segment durations in ms: wait 0, buzz 50, pause 100, buzz 150, for 300 ms in total.
            val timings = longArrayOf(0, 50, 100, 150)
            // Paired by index with timings, so both arrays must keep the same length. 255 is the
            // maximum amplitude.
            val amplitudes = intArrayOf(0, 255, 0, 255)

            // A repeat index of -1 plays the pattern once.
            val vibrationEffect = VibrationEffect.createWaveform(timings, amplitudes, -1)
            vibrator?.vibrate(vibrationEffect)
        } catch (e: Exception) {
            Console.error("$TAG :: Error performing double tap haptic feedback: ${e.message}")
            e.recordException()
        }
    }
}

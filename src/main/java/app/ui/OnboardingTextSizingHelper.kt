package app.ui

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics

import androidx.core.view.WindowInsetsCompat

import app.resources8.BuildInfo

import com.dalrovia.commons.logging.Console

/**
 * Utility object to calculate responsive text sizes for Onboarding screen elements.
 */
object OnboardingTextSizingHelper {

    private const val TAG = "OnboardingTextSizing"

    // Factors and min/max sizes for different elements of the onboarding screen.
    private const val BASE_FACTOR = 0.04f
    /**
     * These bounds are applied to all three sizes before any scaling in calculateScaledSizes.
     */
    private const val MIN_SIZE = 16f
    private const val MAX_SIZE = 48f
    private const val ASPECT_FACTOR = 0.8f
    private const val DENSITY_FACTOR = 0.8f

    /**
     * Formats a [dpi] value as a named density bucket with an approximate scale multiplier,
     * e.g. 480 -> "xxhdpi (3.0x)".
     */
    private fun densityBucket(dpi: Int): String = when {
        // Values between thresholds fall to the lower bucket, e.g. 420 gives "xhdpi (2.0x)".
        dpi >= 640 -> "xxxhdpi (4.0x)"
        dpi >= 480 -> "xxhdpi (3.0x)"
        dpi >= 320 -> "xhdpi (2.0x)"
        dpi >= 240 -> "hdpi (1.5x)"
        dpi >= 160 -> "mdpi (1.0x)"
        else -> "ldpi (0.75x)"
    }

    /**
     * Calculates text sizes using the given [Context] and an optional [DisplayMetrics].
     * Returns an array of three [Float] values:
     * - Size for the top title.
     * - Size for the question text.
     * - Size for the subtitle text.
     *
     * This function retrieves device metrics, applies various adjustment factors, and logs debug info.
     */
    fun calculateTextSizes(context: Context, metrics: DisplayMetrics? = null, cutoutSource: WindowInsetsCompat? = null): Array<Float> {

        // Explicit metrics take precedence over the context's own.
        val displayMetrics = metrics ?: context.resources.displayMetrics
        val heightPx = displayMetrics.heightPixels
        val widthPx = displayMetrics.widthPixels
        val density = displayMetrics.density
        val dpi = displayMetrics.densityDpi

        // Example: 1080x2400 px at density 2.625 (420 DPI) gives 914 dp of height. That makes a
        // base of 36.6, with every factor 1.0, so the title is 36.6, the question 29.3 and the
        // subtitle 23.4.
        val heightDp = heightPx / density
        val widthDp = widthPx / density
        val aspectRatio = heightPx.toFloat() / widthPx.toFloat()
        // Orientation-independent. It is compared against 600 dp for the large-screen boost.
        val smallestWidth = minOf(widthDp, heightDp)

        // Log device characteristics for debugging.
        if (BuildInfo.DEBUG) {
            Console.log("${TAG} \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            Console.log("${TAG} Device Info:")
            Console.log("${TAG}   Manufacturer: ${Build.MANUFACTURER}")
            Console.log("${TAG}   Model: ${Build.MODEL}")
            Console.log("${TAG}   Android: ${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})")
            Console.log("${TAG} Screen Dimensions:")
            Console.log("${TAG}   Pixels: ${widthPx}x${heightPx}px")
            Console.log("${TAG}   DP: ${widthDp.toInt()}x${heightDp.toInt()}dp")
            Console.log("${TAG}   Density: ${density} (${dpi} DPI)")
            Console.log("${TAG}   Aspect Ratio: ${"%.2f".format(aspectRatio)} (1:${"%.2f".format(aspectRatio)})")
            Console.log("${TAG}   Smallest Width: ${smallestWidth.toInt()}dp")
        }

        // Base text size: 4% of screen height in dp.
        val baseSize = heightDp * BASE_FACTOR

        // Density factor: adjust slightly based on DPI buckets.
        val densityFactor = when {
            // DPI from 300 to 550 inclusive keeps the factor at 1.0.
            dpi > 550 -> 0.95f
            dpi < 300 -> 1.05f
            else -> 1f
        }

        // Narrow screens (aspect ratio > 2.3) require smaller text.
        val aspectFactor = if (aspectRatio > 2.3f) 0.97f else 1f

        // Large screens: increase text size.
        val smallestWidthFactor = if (smallestWidth >= 600) 1.2f else 1f

        // Apply adjustments.
        var titleSizeSp = baseSize * densityFactor * aspectFactor * smallestWidthFactor

        // The cutout reduction applies only on VANILLA_ICE_CREAM and later, and only when a source
        // is passed. Otherwise the title is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && cutoutSource != null) {
            val cutoutInfo = EdgeToEdgeHelper.detectSoftwareCutout(cutoutSource)
            if (cutoutInfo.detected) {
                titleSizeSp *= 0.98f
                if (BuildInfo.DEBUG) {
                    Console.log("${TAG} Edge-to-Edge Adjustment:")
                    Console.log("${TAG}   Software cutout detected: ${cutoutInfo.cutoutHeight}px")
                    Console.log("${TAG}   Applying 0.98x reduction for limited space")
                }
            }
        }

        // Each smaller text is 0.8 of the one above, taken from the title before clamping. A title
        // of 60 gives a question of 48 and a subtitle of 38.4. After clamping these become 48, 48
        // and 38.4.
        var questionSizeSp = titleSizeSp * DENSITY_FACTOR
        var subtitleSizeSp = questionSizeSp * DENSITY_FACTOR

        // Ensure sizes remain within min and max bounds.
        titleSizeSp = titleSizeSp.coerceIn(MIN_SIZE, MAX_SIZE)
        // The floor can flatten the ratio. A title of 20 gives a question of 16 and a subtitle of
        // 12.8, and the subtitle is raised to 16.
        questionSizeSp = questionSizeSp.coerceIn(MIN_SIZE, MAX_SIZE)
        subtitleSizeSp = subtitleSizeSp.coerceIn(MIN_SIZE, MAX_SIZE)

        if (BuildInfo.DEBUG) {
            Console.log("${TAG} Calculation:")
            // Integer truncation in this log only, not in the returned sizes.
            Console.log("${TAG}   Base: 0.04 × ${heightDp.toInt()}dp = ${baseSize.toInt()}sp")
            Console.log("${TAG}   Density adjustment: ${"%.2f".format(densityFactor)}x")
            Console.log("${TAG}   Aspect ratio factor: ${"%.2f".format(aspectFactor)}x")
            Console.log("${TAG}   Smallest width factor: ${"%.2f".format(smallestWidthFactor)}x")
            Console.log("${TAG} Final Sizes (SP):")
            Console.log("${TAG}   Top Title: ${"%.1f".format(titleSizeSp)}sp")
            Console.log("${TAG}   Question: ${"%.1f".format(questionSizeSp)}sp")
            Console.log("${TAG}   Subtitle: ${"%.1f".format(subtitleSizeSp)}sp")
            Console.log("${TAG} \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        }

        // Order is fixed: title, question, subtitle.
        return arrayOf(titleSizeSp, questionSizeSp, subtitleSizeSp)
    }

    /**
     * Adjusts text sizes based on a scale factor relative to the original base factor (0.04).
     */
    fun calculateScaledSizes(
        context: Context,
        baseFactor: Float,
        metrics: DisplayMetrics? = null,
        cutoutSource: WindowInsetsCompat? = null
    ): Array<Float> {
        val originalSizes = calculateTextSizes(context, metrics, cutoutSource)
        // Example: a baseFactor of 0.05 gives 1.25x. Scaling happens after clamping, so results
        // can leave 16..48, e.g. 48 becomes 60.
        val scaleFactor = baseFactor / BASE_FACTOR

        return originalSizes.map { it * scaleFactor }.toTypedArray()
    }

    /**
     * Returns device info for debugging or support purposes.
     */
    fun getDeviceInfo(context: Context): Map<String, String> {
        // Always reads the context's metrics, with no override.
        val metrics = context.resources.displayMetrics
        val heightDp = metrics.heightPixels / metrics.density
        val widthDp = metrics.widthPixels / metrics.density

        return mapOf(
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "android_version" to "${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})",
            "screen_pixels" to "${metrics.widthPixels}x${metrics.heightPixels}",
            "screen_dp" to "${widthDp.toInt()}x${heightDp.toInt()}",
            "density" to "${metrics.density} (${metrics.densityDpi} DPI)",
            "density_bucket" to densityBucket(metrics.densityDpi)
        )
    }
}

/*
 * Builds a plain-text diagnostic report of device, display, window-inset, window-configuration,
 * app and runtime details, and lets the user read, copy or share it. The screen opens only while
 * the debug flag is on. onCreate inflates the layout and shows a placeholder, then posts the
 * collection step to the decor view's queue. There collectDeviceInfo fills a key-to-string map,
 * buildReport turns it into fixed sections, and that one string is shown and handed to the copy
 * and share handlers. Those two buttons get their listeners only once a report exists.
 */
package com.valrenix.screens.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import app.BuildConfig
import app.R

import com.dalrovia.commons.extensions.toast
import com.dalrovia.commons.logging.Console
import com.valrenix.screens.YunoActivity

import app.ui.HapticFeedbackUtil

import java.util.Locale

class DeviceDebugActivity : YunoActivity() {

    /**
     * Nullable because these are set only after setContentView, and they stay null when the
     * activity finishes early with the flag off; every access uses the safe-call operator.
     */
    private var closeButton: ImageView? = null
    private var copyButton: Button? = null
    private var shareButton: Button? = null
    private var infoView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only allow access if the debug feature is enabled
        if (!DeviceDebugFlags.isDebugEnabled()) {
            Console.error("DeviceDebug :: Activity accessed but feature is DISABLED!")
            // finish() does not end onCreate, so the return is what stops the layout from being
            // inflated and collection from being posted for a screen that is already closing.
            finish()
            return
        }

        Console.log("DeviceDebug :: Activity.onCreate")

        // Must run before the findViewById calls below, which look up views in this layout and
        // would return null without it.
        setContentView(R.layout.yuno_device_debug)

        infoView = findViewById(R.id.yuno_device_info)
        copyButton = findViewById(R.id.yuno_copy_button)
        shareButton = findViewById(R.id.yuno_share_button)
        closeButton = findViewById(R.id.yuno_close_button)

        // Attached right away, unlike copy and share, so the screen can be closed while the report
        // is still loading.
        closeButton?.setOnClickListener {
            HapticFeedbackUtil.clickFeedback(this)
            finish()
        }

        // Show loading message
        infoView?.text = "Loading device info..."

        // Wait for view to be laid out before collecting metrics
        window.decorView.post {
            // Runs on the main thread after the posted runnable is dequeued. collectDeviceInfo
            // catches its own exceptions, so this catch covers anything that escapes it or
            // buildReport. On failure the error text replaces the placeholder and the copy and
            // share buttons keep no listener.
            try {
                val info = collectDeviceInfo()
                val debugReport = buildReport(info)

                // Display the report
                infoView?.text = debugReport

                // Setup copy button
                copyButton?.setOnClickListener {
                    copyToClipboard(debugReport)
                }

                // Setup share button
                shareButton?.setOnClickListener {
                    // Sharing reuses the same captured report string as the copy action.
                    shareReport(debugReport)
                }

            } catch (e: Exception) {
                Console.error("Failed to collect device info", e)
                infoView?.text = "Error collecting device info: ${e.message}"
            }
        }
    }

    /**
     * Returns display-ready strings keyed by name. Most steps run inside a single try. If an
     * unguarded step throws, collection stops there: the keys already set stay, an "error" key is
     * added, and every later key is absent. buildReport then prints those missing keys as "null".
     */
    private fun collectDeviceInfo(): Map<String, String> {
        val info = mutableMapOf<String, String>()

        try {
            // Timestamp
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            // Locale.US keeps the digits and separators fixed whatever the device language is. The
            // time is formatted in the default time zone.
            info["timestamp"] = dateFormat.format(java.util.Date())

            // Device basic info
            info["manufacturer"] = Build.MANUFACTURER
            info["model"] = Build.MODEL
            info["brand"] = Build.BRAND
            info["product"] = Build.PRODUCT
            info["device"] = Build.DEVICE

            // Android version
            info["androidVersion"] = Build.VERSION.RELEASE
            info["sdkLevel"] = Build.VERSION.SDK_INT.toString()
            info["buildId"] = Build.ID
            info["buildType"] = Build.TYPE

            // Display metrics
            val displayMetrics = resources.displayMetrics
            info["screenSize"] = "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}px"
            // The dp size is px divided by density, truncated by toInt. For example, 1080 px at
            // density 2.625 gives 411.43, which is shown as 411dp.
            info["screenSizeDp"] = "${(displayMetrics.widthPixels / displayMetrics.density).toInt()}x${(displayMetrics.heightPixels / displayMetrics.density).toInt()}dp"
            info["density"] = "${displayMetrics.density}"
            info["dpi"] = "${displayMetrics.densityDpi} dpi"
            // Checks run in order, and the first upper bound that densityDpi does not exceed wins.
            // For example, 420 dpi is above 320 but at most 480, so it reports xxhdpi. Anything
            // above 640 is reported with its raw dpi value.
            info["densityBucket"] = when {
                displayMetrics.densityDpi <= 120 -> "ldpi"
                displayMetrics.densityDpi <= 160 -> "mdpi"
                displayMetrics.densityDpi <= 240 -> "hdpi"
                displayMetrics.densityDpi <= 320 -> "xhdpi"
                displayMetrics.densityDpi <= 480 -> "xxhdpi"
                displayMetrics.densityDpi <= 640 -> "xxxhdpi"
                else -> "ultra-high (${displayMetrics.densityDpi} dpi)"
            }

            // Current window bounds
            val windowMetrics = windowManager.currentWindowMetrics
            // These are the bounds of the current window from WindowManager, listed next to the
            // resource display metrics so the two can be compared.
            info["realScreenSize"] = "${windowMetrics.bounds.width()}x${windowMetrics.bounds.height()}px"

            // Orientation
            info["orientation"] = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) "Portrait" else "Landscape"

            // Refresh rate
            try {
                // A null display gives 0f, and any non-positive rate becomes "N/A". This has its
                // own try so a failure here does not abort the rest of the collection.
                val currentDisplay = display
                val mode = currentDisplay?.refreshRate ?: 0f
                info["refreshRate"] = if (mode > 0) "${mode}Hz" else "N/A"
            } catch (e: Exception) {
                info["refreshRate"] = "N/A"
            }

            // STATUS BAR & NAVIGATION BAR
            val insets = ViewCompat.getRootWindowInsets(window.decorView.rootView)

            // Both branches set the same eight keys, so the WINDOW INSETS section has a value for
            // each line whether or not root insets are available.
            if (insets != null) {
                // System bars insets (LTRB)
                val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Joined in left, top, right, bottom order to match the "LTRB" label in the
                // report.
                info["systemBarsInsets"] = "${systemBarsInsets.left},${systemBarsInsets.top},${systemBarsInsets.right},${systemBarsInsets.bottom}"

                // IME (keyboard) insets
                val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
                val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
                info["imeInsets"] = "visible=$imeVisible, bottom=${imeInsets.bottom}px"

                // Status bar height
                val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
                info["statusBarHeight"] = "${statusBarInsets.top}px"

                // Navigation bar height
                val navBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                info["navBarHeight"] = "${navBarInsets.bottom}px"
                // The threshold is in raw pixels, not dp, so it does not scale with density. For
                // example, a bottom inset of 48 px reads as Gesture Navigation and 126 px reads as
                // Button Navigation.
                info["navBarType"] = if (navBarInsets.bottom < 50) "Gesture Navigation" else "Button Navigation"

                // Gesture insets
                val gestureInsets = insets.getInsets(WindowInsetsCompat.Type.systemGestures())
                info["gestureInsets"] = "${gestureInsets.left},${gestureInsets.top},${gestureInsets.right},${gestureInsets.bottom}"

                // Display cutout (notch)
                val cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout())

                // Only the top and bottom insets decide this. A cutout inset only on the left or
                // right is reported as "None".
                if (cutoutInsets.top > 0 || cutoutInsets.bottom > 0) {
                    info["displayCutout"] = "Yes"
                    info["cutoutSafeInsets"] = "top=${cutoutInsets.top}, bottom=${cutoutInsets.bottom}, left=${cutoutInsets.left}, right=${cutoutInsets.right}"
                } else {
                    info["displayCutout"] = "None"
                    info["cutoutSafeInsets"] = "N/A"
                }
            } else {
                // If insets are null, use fallback methods
                Console.log("DeviceDebug :: WindowInsets not available, using fallback methods")

                // Fallback: Get status bar height from resources
                val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
                // getIdentifier returns 0 when no such resource exists, and the height then falls
                // back to 0.
                val statusBarHeight = if (statusBarHeightId > 0) {
                    resources.getDimensionPixelSize(statusBarHeightId)
                } else 0
                info["statusBarHeight"] = "${statusBarHeight}px (fallback)"

                // Fallback: Get navigation bar height from resources
                val navBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
                val navBarHeight = if (navBarHeightId > 0) {
                    resources.getDimensionPixelSize(navBarHeightId)
                } else 0
                info["navBarHeight"] = "${navBarHeight}px (fallback)"
                // Uses the same 50 px rule as the insets branch. A height of 0 from a missing
                // resource is therefore classed as Gesture Navigation.
                info["navBarType"] = if (navBarHeight < 50) "Gesture Navigation" else "Button Navigation"

                info["systemBarsInsets"] = "N/A (insets not available)"
                info["imeInsets"] = "N/A (insets not available)"
                info["gestureInsets"] = "N/A (insets not available)"
                info["displayCutout"] = "N/A (insets not available)"
                info["cutoutSafeInsets"] = "N/A (insets not available)"
            }

            // Status bar color
            try {
                // toHexString prints the ARGB int as unsigned hex without leading zeros. For
                // example, -16777216 becomes "ff000000" and then "0xFF000000". Locale.ROOT keeps
                // the uppercasing independent of the device language.
                info["statusBarColor"] = "0x${Integer.toHexString(window.statusBarColor).uppercase(java.util.Locale.ROOT)}"
            } catch (e: Exception) {
                info["statusBarColor"] = "N/A"
            }

            // Navigation bar color
            try {
                info["navBarColor"] = "0x${Integer.toHexString(window.navigationBarColor).uppercase(java.util.Locale.ROOT)}"
            } catch (e: Exception) {
                info["navBarColor"] = "N/A"
            }

            // WINDOW FLAGS that affect system bars (safe reading only)
            try {
                // A null attributes object gives 0, which makes both flags read "false". Each flag
                // is tested by masking its bit.
                val flags = window.attributes?.flags ?: 0
                info["flagFullscreen"] = ((flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0).toString()
                info["flagDrawsSystemBarBg"] = ((flags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0).toString()
            } catch (e: Exception) {
                info["flagFullscreen"] = "N/A"
                info["flagDrawsSystemBarBg"] = "N/A"
            }

            // Display cutout mode
            try {
                val cutoutMode = window.attributes?.layoutInDisplayCutoutMode ?: 0
                // The report shows each known mode constant's name with its number. Any other
                // value is reported as UNKNOWN with the raw number.
                val cutoutModeName = when(cutoutMode) {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT -> "DEFAULT (0)"
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES -> "SHORT_EDGES (1)"
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER -> "NEVER (2)"
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS -> "ALWAYS (3)"
                    else -> "UNKNOWN ($cutoutMode)"
                }
                info["cutoutMode"] = cutoutModeName
            } catch (e: Exception) {
                info["cutoutMode"] = "N/A"
            }

            // Whether the decor view fits system windows
            try {
                val decorView = window.decorView
                // Only an explicit true reads "true", and a null decor view reads "false".
                info["decorFitsSystemWindows"] = (decorView?.fitsSystemWindows == true).toString()
            } catch (e: Exception) {
                info["decorFitsSystemWindows"] = "N/A"
            }

            // App info
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            info["appVersion"] = packageInfo.versionName ?: "Unknown"
            info["versionCode"] = packageInfo.longVersionCode.toString()
            info["packageName"] = packageName

            // Build info
            info["appBuildType"] = BuildConfig.BUILD_TYPE
            info["appFlavor"] = BuildConfig.FLAVOR
            info["loggingEnabled"] = BuildConfig.LOGGING_ENABLED.toString()

            // Process info
            info["processId"] = android.os.Process.myPid().toString()

            // Memory info
            val runtime = Runtime.getRuntime()
            // Runtime reports bytes, and dividing by 1048576 gives whole MiB, truncated. Used
            // memory is computed from the truncated values: for example, total 256 and free 100
            // give 156MB. The max value is the heap ceiling, not the current size.
            val totalMemory = runtime.totalMemory() / 1048576
            val freeMemory = runtime.freeMemory() / 1048576
            val maxMemory = runtime.maxMemory() / 1048576
            info["totalMemory"] = "${totalMemory}MB (max: ${maxMemory}MB)"
            info["usedMemory"] = "${totalMemory - freeMemory}MB"
            info["availableMemory"] = "${freeMemory}MB"

            // Locale
            info["locale"] = Locale.getDefault().toString()
            info["timezone"] = java.util.TimeZone.getDefault().id

            // Is tablet?
            val smallestWidthDp = resources.configuration.smallestScreenWidthDp
            // A smallest width of 600 dp or more counts as a tablet, so 599 gives "false".
            info["isTablet"] = (smallestWidthDp >= 600).toString()

        } catch (e: Exception) {
            // Logs the failure and records its message, or "Unknown error" when the exception has
            // none. buildReport prints it right under the timestamp.
            Console.error("Failed to collect device debug info", e)
            info["error"] = e.message ?: "Unknown error"
        }

        return info
    }

    /**
     * Lays out the map in fixed sections and a fixed order, whatever order the map holds. A
     * missing key shows as "null", and keys that collectDeviceInfo sets but no line reads, such as
     * buildType, do not appear.
     */
    private fun buildReport(info: Map<String, String>): String {
        return buildString {
            appendLine("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            appendLine("YUNO DEVICE DEBUG REPORT")
            appendLine("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            appendLine("Generated: ${info["timestamp"]}")
            // This line appears only when collection recorded an error, so a complete report has
            // no Error line.
            info["error"]?.let { appendLine("Error: $it") }
            appendLine()

            appendLine("DEVICE INFORMATION")
            appendLine("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
            appendLine("Manufacturer: ${info["manufacturer"]}")
            appendLine("Model: ${info["model"]}")
            appendLine("Brand: ${info["brand"]}")
            appendLine("Product: ${info["product"]}")
            appendLine("Device: ${info["device"]}")
            appendLine("Android Version: ${info["androidVersion"]}")
            appendLine("SDK Level: ${info["sdkLevel"]}")
            appendLine("Build ID: ${info["buildId"]}")
            appendLine()

            appendLine("DISPLAY METRICS")
            appendLine("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
            appendLine("Screen Size: ${info["screenSize"]}")
            appendLine("Screen Size (DP): ${info["screenSizeDp"]}")
            appendLine("Density: ${info["density"]}")
            appendLine("DPI: ${info["dpi"]}")
            appendLine("Density Bucket: ${info["densityBucket"]}")
            appendLine("Real Screen Size: ${info["realScreenSize"]}")
            appendLine("Orientation: ${info["orientation"]}")
            appendLine("Refresh Rate: ${info["refreshRate"]}")
            appendLine()

            appendLine("WINDOW INSETS")
            appendLine("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
            appendLine("Status Bar Height: ${info["statusBarHeight"]}")
            appendLine("Navigation Bar Height: ${info["navBarHeight"]}")
            appendLine("Navigation Bar Type: ${info["navBarType"]}")
            appendLine("Display Cutout: ${info["displayCutout"]}")
            appendLine("Cutout Safe Insets: ${info["cutoutSafeInsets"]}")
            appendLine("System Bars (LTRB): ${info["systemBarsInsets"]}")
            appendLine("IME Insets: ${info["imeInsets"]}")
            appendLine("Gesture Insets: ${info["gestureInsets"]}")
            appendLine()

            appendLine("WINDOW CONFIGURATION")
            appendLine("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
            appendLine("Status Bar Color: ${info["statusBarColor"]}")
            appendLine("Nav Bar Color: ${info["navBarColor"]}")
            appendLine("Display Cutout Mode: ${info["cutoutMode"]}")
            appendLine("FLAG_FULLSCREEN: ${info["flagFullscreen"]}")
            appendLine("FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS: ${info["flagDrawsSystemBarBg"]}")
            appendLine("Decor Fits System Windows: ${info["decorFitsSystemWindows"]}")
            appendLine()

            appendLine("APP INFORMATION")
            appendLine("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
            appendLine("App Version: ${info["appVersion"]}")
            appendLine("Version Code: ${info["versionCode"]}")
            appendLine("Package Name: ${info["packageName"]}")
            appendLine("Build Type: ${info["appBuildType"]}")
            appendLine("Flavor: ${info["appFlavor"]}")
            appendLine("Process ID: ${info["processId"]}")
            appendLine("Logging Enabled: ${info["loggingEnabled"]}")
            appendLine()

            appendLine("RUNTIME INFORMATION")
            appendLine("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
            appendLine("Total Memory: ${info["totalMemory"]}")
            appendLine("Used Memory: ${info["usedMemory"]}")
            appendLine("Available Memory: ${info["availableMemory"]}")
            appendLine("Locale: ${info["locale"]}")
            appendLine("Timezone: ${info["timezone"]}")
            appendLine("Is Tablet: ${info["isTablet"]}")
            appendLine()

            appendLine("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            appendLine("END OF REPORT")
            appendLine("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        }
    }

    /**
     * Puts the report on the system clipboard as plain text under a fixed label. If the service is
     * null, the cast throws and the catch shows a failure toast with the exception message.
     */
    private fun copyToClipboard(text: String) {
        try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Device Debug Info", text)
            clipboard.setPrimaryClip(clip)

            toast("Copied to clipboard")
            Console.log("Device debug info copied to clipboard")
        } catch (e: Exception) {
            Console.error("Failed to copy to clipboard", e)
            toast("Failed to copy: ${e.message}")
        }
    }

    /**
     * Sends the report as the EXTRA_TEXT body of an ACTION_SEND intent through a chooser, with no
     * file attached. Any exception from building or starting the intent is logged and shown as a
     * toast.
     */
    private fun shareReport(debugReport: String) {
        try {
            // Generate filename with timestamp
            val dateFormat = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US)
            // This timestamp is taken at share time, so it can differ from the "Generated" line
            // inside the report, which was taken when the report was built.
            val timestamp = dateFormat.format(java.util.Date())
            // With the pattern above, the name is the prefix, an eight-digit date, an underscore,
            // a six-digit time and ".txt". It is used only as the intent title, not as a real
            // file.
            val fileName = "yuno_device_debug_$timestamp.txt"

            // Create share intent
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, debugReport)
                putExtra(Intent.EXTRA_TITLE, fileName)
                putExtra(Intent.EXTRA_SUBJECT, "Yuno Device Debug Report - $timestamp")
            }

            // Show share chooser
            startActivity(Intent.createChooser(shareIntent, "Share Device Debug Info"))
            Console.log("Device debug info shared as text")

        } catch (e: Exception) {
            Console.error("Failed to share as file", e)
            toast("Failed to share: ${e.message}")
        }
    }
}

package app.ui

import android.app.ActivityManager
import android.content.Context
import android.os.Build

import com.dalrovia.commons.logging.Console

/**
 * Detects device performance tier based on the media performance class, CPU cores, and memory.
 */
object DevicePerformance {

    enum class PerformanceTier {
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * Volatile so a tier written by one thread is seen by the others. Two threads calling first
     * may both run detection, and the last write wins.
     */
    @Volatile
    private var cachedTier: PerformanceTier? = null

    /**
     * Gets the performance tier, detecting it once and caching the result.
     */
    fun getTier(context: Context): PerformanceTier {
        // Read the field once so the null check and the return see the same value.
        val cached = cachedTier
        if (cached != null) {
            return cached
        }

        val tier = tierFromApiLevel(context)

        cachedTier = tier
        // cpuCount and totalRamMb run again here only for the log, even when the media performance
        // class already decided the tier.
        Console.log("DevicePerformance :: Detected tier: $tier (API ${Build.VERSION.SDK_INT}, Cores: ${cpuCount()}, RAM: ${totalRamMb(context)}MB)")
        return tier
    }

    /**
     * Gets a numeric weight for the current tier (higher = better).
     *
     * @return 0 for LOW tier, 100 for MEDIUM, 150 for HIGH
     */
    fun getTierScore(context: Context): Int {
        return when (getTier(context)) {
            PerformanceTier.HIGH -> 150
            PerformanceTier.MEDIUM -> 100
            PerformanceTier.LOW -> 0
        }
    }

    /**
     * Uses the media performance class for quick classification,
     * falling back to manual detection when it is below 30.
     */
    private fun tierFromApiLevel(context: Context): PerformanceTier {
        val mediaPerformanceClass = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Build.VERSION.MEDIA_PERFORMANCE_CLASS
        } else {
            0
        }

        return when {
            // MEDIA_PERFORMANCE_CLASS is 0 when the device declares no class, so such devices
            // always reach detectTier.
            mediaPerformanceClass >= 31 -> PerformanceTier.HIGH
            mediaPerformanceClass >= 30 -> PerformanceTier.MEDIUM
            else -> detectTier(context) // Otherwise fall back to manual detection
        }
    }

    /**
     * Manual detection using CPU cores, RAM, and low-RAM flag.
     * Scoring: CPU cores + RAM amount + bonus when not a low-RAM device
     */
    private fun detectTier(context: Context): PerformanceTier {
        val cores = cpuCount()
        val ramMb = totalRamMb(context)
        val lowRamDevice = isLowRam(context)

        val deviceScore = run {
            var score = 0

            // CPU: 30 points
            score += when {
                cores >= 8 -> 30 // Flagship with 8+ cores
                cores >= 6 -> 20 // Mid-range with 6 cores
                cores >= 4 -> 10 // Entry-level with 4 cores
                else -> 0
            }

            // RAM: 40 points
            score += when {
                ramMb >= 6144 -> 40 // 6GB
                ramMb >= 4096 -> 30 // 4GB
                ramMb >= 3072 -> 20 // 3GB
                ramMb >= 2048 -> 10 // 2GB
                else -> 0
            }

            // Bonus for devices that are not flagged as low-RAM
            if (!lowRamDevice) score += 20

            score
        }

        // Maximum is 90. For example, 8 cores (30) plus 4096 MB (30) plus the not-low-RAM bonus
        // (20) gives 80, which is HIGH. 4 cores (10) plus 3072 MB (20) plus the bonus (20) gives
        // 50, which is MEDIUM.
        return when {
            deviceScore >= 70 -> PerformanceTier.HIGH
            deviceScore >= 40 -> PerformanceTier.MEDIUM
            else -> PerformanceTier.LOW
        }
    }

    private fun cpuCount(): Int = try {
        Runtime.getRuntime().availableProcessors()
    } catch (_: Exception) {
        // The fallback of 4 cores scores 10.
        4 // Default to medium
    }

    private fun totalRamMb(context: Context): Long = try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        // Bytes to MB with truncation, e.g. 6442450944 / 1048576 = 6144. A total just under that
        // lands in the 4096 band.
        memInfo.totalMem / (1024 * 1024)
    } catch (_: Exception) {
        // The fallback of 2048 scores 10 in the RAM bands.
        2048 // Default to 2GB
    }

    private fun isLowRam(context: Context): Boolean = try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.isLowRamDevice
    } catch (_: Exception) {
        // On failure the device counts as not low-RAM, so it still gets the 20-point bonus.
        false
    }

    /**
     * True for every tier except LOW.
     */
    fun isAboveLowTier(context: Context): Boolean {
        val tier = getTier(context)
        return tier == PerformanceTier.HIGH || tier == PerformanceTier.MEDIUM
    }
}

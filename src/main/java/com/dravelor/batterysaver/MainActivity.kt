/*
 * Android activity that registers a native method channel and supplies helpers for it. The helpers
 * sample CPU load from /proc/stat, delete this app's cache files, read a package's cache size,
 * check usage-stats access and read battery capacity by reflection. Each helper catches its own
 * failures and returns a fallback value rather than throwing.
 */
package com.dravelor.batterysaver

import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Build
import android.os.storage.StorageManager
import app.system.ChannelHandler

import x4.e_2

/**
 * MainActivity for BatterySaver.
 * Native helpers for CPU usage, clearing this app's cache, another app's cache size,
 * usage stats access and battery capacity.
 */
class MainActivity : e_2() {

    /**
     * Channel name that the handler is registered under in configureFlutterEngine.
     */
    @JvmField
    val nativeChannel = "com.dravelor.batterysaver/native"

    override fun configureFlutterEngine() {
        setMethodCallHandler(nativeChannel, ChannelHandler(0, this))
    }

    companion object {
        @JvmField
        val DEFAULT_FLAGS: Int = 0

        /**
         * Sample /proc/stat twice over 200ms to calculate real busy %.
         */
        @JvmStatic
        fun sampleCpuUsage(): Double {
            return try {
                // If either reading fails, the result is a fixed 25.0 instead of an error.
                val s1 = readCpuStats() ?: return 25.0
                Thread.sleep(200)
                val s2 = readCpuStats() ?: return 25.0
                // Index 3 is the idle counter, and the total is the sum of every counter on the
                // line.
                val idle1 = s1[3]
                val total1 = s1.sum()
                val idle2 = s2[3]
                val total2 = s2.sum()
                val totalDelta = total2 - total1
                val idleDelta = idle2 - idle1
                // Guards against division by zero when the counters did not advance between the
                // two reads.
                if (totalDelta <= 0) return 25.0
                // For example, a total delta of 1000 ticks with an idle delta of 600 gives (1 -
                // 0.6) * 100 = 40.0 percent.
                val usage = (1.0 - idleDelta.toDouble() / totalDelta) * 100.0
                usage.coerceIn(0.0, 100.0)
            } catch (e: Exception) { 25.0 }
        }

        /** Read CPU line from /proc/stat: [user, nice, system, idle, ...]. */
        @JvmStatic
        fun readCpuStats(): LongArray? {
            return try {
                val reader = java.io.BufferedReader(java.io.FileReader("/proc/stat"))
                val line = reader.use { it.readLine() }
                // Only the first line is read, which is the aggregate cpu line, and its label
                // token is dropped below.
                val parts = line!!.trim().split("\\s+".toRegex())
                // A line with fewer than eight tokens is rejected and returns null.
                if (parts.size < 8) return null
                return LongArray(parts.size - 1) { parts[it + 1].toLong() }
            } catch (e: java.io.IOException) { null }
        }
    }

    /**
     * Clear app cache by deleting the cache directory files.
     * Returns a map with "freedSpaceMB" (Double) and "deletedFiles" (Int).
     */
    fun clearAppCache(): Map<String, Any> {
        var totalFreed = 0L
        var deletedCount = 0
        // Starts with the internal cache directory, then adds each external cache directory that
        // is not null.
        val cacheDirs = arrayListOf(cacheDir)
        externalCacheDirs?.forEach { dir ->
            if (dir != null) cacheDirs.add(dir)
        }
        for (dir in cacheDirs) {
            if (dir.exists()) {
                // walkTopDown also visits the root and its subdirectories, and only regular files
                // are deleted, so the directories themselves remain.
                dir.walkTopDown().forEach { f ->
                    if (f != dir && f.isFile) {
                        try {
                            val size = f.length()
                            // The size is read before deleting and counted only when the delete
                            // succeeds.
                            if (f.delete()) {
                                totalFreed += size
                                deletedCount++
                            }
                        } catch (e: Exception) { }
                    }
                }
            }
        }
        // Bytes are converted to MB, so 3,145,728 freed bytes become 3.0.
        return mapOf(
            "freedSpaceMB" to (totalFreed.toDouble() / (1024.0 * 1024.0)),
            "deletedFiles" to deletedCount
        )
    }

    /**
     * Get app cache size in MB from storage stats, or before API 26 by walking the app's cache directory.
     */
    fun getAppCacheSizeMB(packageName: String): Double {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val ssm = getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
                val sm = getSystemService(Context.STORAGE_SERVICE) as StorageManager
                val storageVolume = sm.primaryStorageVolume
                // The primary volume reports a null uuid, so the default storage UUID is used in
                // its place.
                val uuid = storageVolume.uuid ?: StorageManager.UUID_DEFAULT.toString()
                @Suppress("MissingPermission")
                val uuidObj = java.util.UUID.fromString(uuid)
                @Suppress("MissingPermission")
                val stats = ssm.queryStatsForPackage(
                    uuidObj, packageName,
                    android.os.Process.myUserHandle()
                )
                stats.cacheBytes.toDouble() / (1024.0 * 1024.0)
            } else {
                // Before API 26, the size is estimated by summing the length of every entry under
                // the package's data cache directory.
                val pi = packageManager.getPackageInfo(packageName, 0)
                val cacheDir = java.io.File(pi.applicationInfo!!.dataDir, "cache")
                if (!cacheDir.exists()) return 0.0
                var size = 0L
                cacheDir.walkTopDown().forEach { f -> size += f.length() }
                size.toDouble() / (1024.0 * 1024.0)
            }
        } catch (e: Exception) { 0.0 }
    }

    /**
     * Check whether usage stats for the last day can be read.
     */
    fun hasUsageAccess(): Boolean {
        try {
            val am = getSystemService(ACTIVITY_SERVICE) as android.app.ActivityManager
            val usm = getSystemService(USAGE_STATS_SERVICE) as? android.app.usage.UsageStatsManager
                ?: return false
            val time = System.currentTimeMillis()
            // The query covers the 24 hours up to now, which is 86,400,000 ms.
            val stats = usm.queryUsageStats(
                android.app.usage.UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60 * 60 * 24, time
            )
            // A null or empty result is treated as no access.
            return stats != null && stats.isNotEmpty()
        } catch (e: Exception) { return false }
    }

    /**
     * Get real battery capacity via hidden PowerProfile API.
     */
    fun getBatteryCapacity(): Int {
        return try {
            // PowerProfile is a hidden class, so it is reached through reflection with a Context
            // constructor.
            val clazz = Class.forName("com.android.internal.os.PowerProfile")
            val ctor = clazz.getConstructor(Context::class.java)
            val profile = ctor.newInstance(this)
            val getCapacity = clazz.getMethod("getBatteryCapacity")
            // The capacity comes back as a Double in mAh and is truncated to an Int.
            val mAh = getCapacity.invoke(profile) as Double
            mAh.toInt()
        } catch (e: Exception) { 4500 }
    }
}

/*
 * Drives MainActivity's native channel under Robolectric the way the Dart side does, checking each
 * method's reply against values planted in shadow system services, files and a fake media
 * provider. send hands a method call to the activity and captures whatever the callback receives,
 * and call then requires a one-entry success list and unwraps it. Helpers install packages, mount
 * a primary volume, set per-package cache stats, fake running processes and register filesystem
 * sizes, and each test sets up only what its methods read. Sizes come back in MiB or GiB built
 * from powers of 1024, and storage totals are rounded up to a size tier.
 */
package com.dravelor.batterysaver

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.AppOpsManager
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.app.usage.UsageStatsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.BatteryManager
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityChannelTest {
    private lateinit var activity: MainActivity
    private val gib = 1024L * 1024 * 1024
    private val mib = 1024L * 1024
    /**
     * The same UUID tags the primary volume in addPrimaryVolume and the stats in setCache, so
     * cache lookups on that volume find the planted numbers.
     */
    private val volumeUuid = UUID.fromString("5f2b9c1e-3d4a-4b6c-8e7f-9a0b1c2d3e4f")

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Sends [method] on the channel as the Dart side does and returns the raw reply. */
    private fun send(method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
        // Starts as a non-null marker so that a missing callback differs from a null
        // not-implemented reply. It is read right after send returns, so replies must arrive
        // synchronously.
        var reply: Any? = "no reply"
        activity.send(activity.nativeChannel, I4.m_2(method, arguments), object : I4.b_2 {
            override fun h(o: Any?) { reply = o }
        })
        return reply
    }

    /** The value of a success reply. */
    private fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
        val reply = send(method, arguments) as List<*>
        // A success reply is a one-entry list, and any other size fails here.
        assertEquals(1, reply.size)
        return reply[0]
    }

    private fun installApp(name: String, sourceDir: String? = null) {
        // sourceDir stays null unless a test needs an APK file to measure.
        val app = ApplicationInfo().apply { packageName = name; this.sourceDir = sourceDir; enabled = true }
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name; applicationInfo = app })
    }

    private fun addPrimaryVolume() = shadowOf(activity.getSystemService(StorageManager::class.java)).addStorageVolume(
        StorageVolumeBuilder("emulated", activity.filesDir, "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .setIsPrimary(true).setFsUuid(volumeUuid.toString()).build()
    )

    private fun setCache(name: String, bytes: Long) {
        val stats = StorageStats().apply { cacheBytes = bytes }
        shadowOf(activity.getSystemService(StorageStatsManager::class.java))
            .addStorageStats(volumeUuid, name, Process.myUserHandle(), stats)
    }

    private fun process(importance: Int, vararg packages: String) =
        RunningAppProcessInfo().apply { this.importance = importance; pkgList = arrayOf(*packages) }

    private fun setProcesses(vararg processes: RunningAppProcessInfo) =
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setProcesses(processes.toList())

    private fun registerStats(path: File, totalGiB: Long, availableGiB: Long) {
        // Converts GiB to StatFs blocks, so the counts passed on are whole-block numbers cast to
        // Int.
        val blocksPerGiB = gib / ShadowStatFs.BLOCK_SIZE
        // Free and available blocks are set to the same count.
        ShadowStatFs.registerStats(path, (totalGiB * blocksPerGiB).toInt(), (availableGiB * blocksPerGiB).toInt(),
            (availableGiB * blocksPerGiB).toInt())
    }

    @Test
    fun batteryReadsChargeCounterEstimateAndTemperature() {
        val battery = shadowOf(activity.getSystemService(BatteryManager::class.java))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 1600000)
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50)
        battery.setChargeTimeRemaining(5400000L)
        activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312))
        // A charge of 1600000 µAh at 50 percent gives a full charge of 1600000 / 50 * 100 =
        // 3200000 µAh, which comes back as 3200 mAh.
        assertEquals(3200, call("getBatteryCapacity"))
        assertEquals(5400000, call("getChargingTimeEstimate"))
        // The sticky battery intent gives temperature in tenths of a degree, so 312 reads as 31.2.
        assertEquals(31.2, call("getDeviceTemperature") as Double, 1e-9)
    }

    @Test
    fun storageRoundsToTierAndSumsMediaByType() {
        registerStats(Environment.getDataDirectory(), 110, 40)
        registerStats(Environment.getRootDirectory(), 4, 0)
        // 110 GiB of data rounds up to the 128 tier, so used is 128 - 40 = 88. systemMB is the 18
        // GiB gap between tier and data size: 18 * 1024 = 18432.
        assertEquals(mapOf("total" to 128.0, "free" to 40.0, "used" to 88.0, "systemMB" to 18432.0), call("getStorageInfo"))

        // rows must be set before the provider is created, since onCreate copies them into its
        // table.
        MediaProvider.rows = listOf("image/jpeg" to mib, "image/png" to 2 * mib, "video/mp4" to 3 * mib,
            "application/pdf" to mib / 2, "text/plain" to mib / 4, null to 4 * mib)
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        // Images are 1 + 2 = 3 MiB and documents are the PDF and text files, 0.5 + 0.25 = 0.75.
        // Nothing is audio, and the row with no MIME type counts nowhere.
        assertEquals(mapOf("images" to 3.0, "video" to 3.0, "audio" to 0.0, "documents" to 0.75), call("getMediaStorageInfo"))
    }

    @Test
    fun storageAboveLargestTierRoundsUpToMultipleOf128() {
        registerStats(Environment.getDataDirectory(), 700, 100)
        registerStats(Environment.getRootDirectory(), 4, 0)
        val info = call("getStorageInfo") as Map<*, *>
        // 700 GiB is past the largest tier, so it rounds up to the next multiple of 128, 6 * 128 =
        // 768, and used is 768 - 100 = 668.
        assertEquals(768.0, info["total"])
        assertEquals(668.0, info["used"])
    }

    @Test
    fun cpuAndRam() {
        val cpu = call("getCpuUsage") as Double
        // CPU usage comes from the real host counters, so only its range is checked.
        assertTrue(cpu in 0.0..100.0)
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 8 * gib; availMem = 3 * gib }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        // 8 GiB total with 3 GiB available gives 5 GiB used, and 5 / 8 = 62.5 percent.
        assertEquals(mapOf("total" to 8.0, "available" to 3.0, "used" to 5.0, "usedPercentage" to 62.5), call("getRamInfo"))
        // A method with no result replies with a one-entry list holding null.
        assertNull(call("forceGarbageCollection"))
    }

    @Test
    fun cpuStatsParseTheAggregateRowOfProcStat() {
        // The counters only grow, so a read between two direct reads lies between them.
        fun direct() = File("/proc/stat").readLines().first().trim().split(Regex("\\s+"))
        val before = direct()
        val stats = MainActivity.readCpuStats()!!.toList()
        val after = direct()
        assertEquals("cpu", before[0])
        assertEquals(before.size - 1, stats.size)
        // Each parsed counter, with the cpu label dropped, must fall between the matching fields
        // of the two direct reads.
        stats.forEachIndexed { i, value -> assertTrue(value in before[i + 1].toLong()..after[i + 1].toLong()) }
    }

    @Test
    fun usageStatsForOneAndAllPackages() {
        // The same call turns from false to true here only because usage stats were added in
        // between.
        assertEquals(false, call("hasUsageStatsPermission"))
        val now = System.currentTimeMillis()
        val usage = shadowOf(activity.getSystemService(UsageStatsManager::class.java))
        for ((name, foreground) in listOf("com.example.mail" to 60000L, "com.example.maps" to 120000L)) {
            usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(name)
                .setFirstTimeStamp(now - 3600000).setLastTimeStamp(now).setTotalTimeInForeground(foreground)
                .setLastTimeUsed(now - 1000).build())
        }
        assertEquals(true, call("hasUsageStatsPermission"))
        val maps = mapOf("packageName" to "com.example.maps", "totalTimeInForeground" to 120000L, "lastTimeUsed" to now - 1000)
        assertEquals(maps, call("getAppUsageStats", mapOf("packageName" to "com.example.maps")))
        // An unknown package gives an empty map, not an error.
        assertEquals(emptyMap<String, Any>(), call("getAppUsageStats", mapOf("packageName" to "com.example.none")))
        val all = call("getAllAppUsageStats") as List<*>
        // The names are compared as a set, since the order of the list is not checked.
        assertEquals(setOf("com.example.mail", "com.example.maps"), all.map { (it as Map<*, *>)["packageName"] }.toSet())
    }

    @Test
    fun startupAppsListEachPackageOnce() {
        fun receiver(name: String, label: String, receiverName: String) = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = name; this.name = receiverName; enabled = true
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label; this.enabled = true }
            }
        }
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        val packages = shadowOf(activity.packageManager)
        packages.addResolveInfoForIntent(boot, receiver("com.example.alarm", "Alarm", "Boot"))
        // A second boot receiver in the same package must not add a second entry, and the name
        // shown comes from the label on the application info.
        packages.addResolveInfoForIntent(boot, receiver("com.example.alarm", "Alarm", "Restore"))
        packages.addResolveInfoForIntent(boot, receiver("com.example.sync", "Sync", "Boot"))
        assertEquals(listOf(
            mapOf("packageName" to "com.example.alarm", "appName" to "Alarm", "isEnabled" to true),
            mapOf("packageName" to "com.example.sync", "appName" to "Sync", "isEnabled" to true)
        ), call("getStartupApps"))
    }

    @Test
    fun backgroundAppsAreCountedAndKilledExceptThisApp() {
        // Four processes at foreground, service and cached importance, the last one sharing this
        // app's own package with another.
        setProcesses(
            process(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, "com.example.front"),
            process(RunningAppProcessInfo.IMPORTANCE_SERVICE, "com.example.player", "com.example.player.ui"),
            process(RunningAppProcessInfo.IMPORTANCE_CACHED, "com.example.old"),
            process(RunningAppProcessInfo.IMPORTANCE_CACHED, activity.packageName, "com.example.shared")
        )
        assertEquals(2, call("getRunningAppsCount"))
        assertEquals(3, call("killBackgroundApps"))
        val killed = call("killBackgroundProcesses", mapOf("packageNames" to listOf("com.example.a", activity.packageName, "com.example.b")))
        // This app's own package is skipped and counted in skippedCount, while the other two are
        // requested.
        assertEquals(mapOf("requestedCount" to 2, "skippedCount" to 1, "success" to true, "message" to "Done"), killed)
        // The shadow keeps the last package passed to killBackgroundProcesses, so com.example.b
        // there shows the list was worked through to its end.
        assertEquals("com.example.b", shadowOf(activity.getSystemService(ActivityManager::class.java)).backgroundPackage)
    }

    @Test
    fun cacheIsClearedAndMeasuredPerPackage() {
        File(activity.cacheDir, "a.bin").writeBytes(ByteArray(mib.toInt()))
        File(activity.cacheDir, "sub").mkdirs()
        File(activity.cacheDir, "sub/b.bin").writeBytes(ByteArray((mib / 2).toInt()))
        // 1 MiB plus 0.5 MiB across two files in nested folders gives 1.5 MB freed and two deleted
        // files.
        assertEquals(mapOf("freedSpaceMB" to 1.5, "deletedFiles" to 2), call("clearOwnAppCache"))
        // Files are deleted but folders stay.
        assertTrue(File(activity.cacheDir, "sub").isDirectory)
        assertTrue(activity.cacheDir.walkTopDown().none { it.isFile })

        for ((name, bytes) in listOf("com.example.small" to mib, "com.example.none" to 0L, "com.example.big" to 3 * mib)) {
            installApp(name)
            setCache(name, bytes)
        }
        installApp("com.example.unmeasured")
        addPrimaryVolume()
        assertEquals(3.0, call("getAppCacheSize", mapOf("packageName" to "com.example.big")))
        // Packages with a zero cache or no stats at all are left out of the list, and the rest
        // come largest first.
        assertEquals(listOf(
            mapOf("packageName" to "com.example.big", "cacheSizeMB" to 3.0),
            mapOf("packageName" to "com.example.small", "cacheSizeMB" to 1.0)
        ), call("getAllAppCacheSizes"))
    }

    @Test
    fun appSizeMeasuresTheBaseApkAndGivesZeroForUnknownPackages() {
        val apk = File.createTempFile("base", ".apk").apply { writeBytes(ByteArray((mib * 5 / 2).toInt())); deleteOnExit() }
        // The APK written is 2.5 MiB, so getAppSize reports 2.5 for the package pointing at it.
        installApp("com.example.game", apk.path)
        assertEquals(2.5, call("getAppSize", mapOf("packageName" to "com.example.game")))
        // A package that is not installed gives 0.0 instead of an error.
        assertEquals(0.0, call("getAppSize", mapOf("packageName" to "com.example.unknown")))
    }

    @Test
    fun eachSettingsMethodOpensItsScreen() {
        val screens = mapOf(
            "openBatterySaverSettings" to Intent.ACTION_POWER_USAGE_SUMMARY,
            "openStorageSettings" to Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
            "openAppSettings" to Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS,
            "openUsageStatsSettings" to Settings.ACTION_USAGE_ACCESS_SETTINGS,
            "openNotificationPermissionSettings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "openNotificationSettings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "openLocationSettings" to Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            "openBluetoothSettings" to Settings.ACTION_BLUETOOTH_SETTINGS,
            "openWifiSettings" to Settings.ACTION_WIFI_SETTINGS,
            "openWirelessSettings" to Settings.ACTION_WIRELESS_SETTINGS,
            "openNfcSettings" to Settings.ACTION_NFC_SETTINGS,
            "openDisplaySettings" to Settings.ACTION_DISPLAY_SETTINGS,
            "openSoundSettings" to Settings.ACTION_SOUND_SETTINGS,
            "openSyncSettings" to Settings.ACTION_SYNC_SETTINGS,
            "openManageExternalStorageSettings" to Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
        )
        // Each call must reply null and start one activity, which is taken from the shadow right
        // after that call.
        val started = screens.keys.associateWith { assertNull(call(it)); shadowOf(activity).nextStartedActivity }
        assertEquals(screens, started.mapValues { it.value.action })
        // Both notification methods open the same screen, and openNotificationSettings also passes
        // this app's package as the extra.
        assertEquals(activity.packageName, started["openNotificationSettings"]!!.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // All-files access targets this app through a package: URI.
        assertEquals("package:" + activity.packageName, started["openManageExternalStorageSettings"]!!.dataString)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun settingsScreenThatCannotOpenFallsBackToTheNextOne() {
        // With activity checks on, starting an intent that no activity resolves fails, so only the
        // three registered actions can open.
        shadowOf(activity.application).checkActivities(true)
        val packages = shadowOf(activity.packageManager)
        for (action in listOf(Settings.ACTION_BATTERY_SAVER_SETTINGS, Settings.ACTION_SETTINGS, Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)) {
            packages.addResolveInfoForIntent(Intent(action), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = action }
            })
        }
        // Each method's first choice cannot be resolved here, so the screen that opens must be the
        // fallback it tries next.
        val fallbacks = mapOf(
            "openBatterySaverSettings" to Settings.ACTION_BATTERY_SAVER_SETTINGS,
            "openStorageSettings" to Settings.ACTION_SETTINGS,
            "openNotificationSettings" to Settings.ACTION_SETTINGS,
            "openManageExternalStorageSettings" to Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
        )
        for ((method, action) in fallbacks) {
            assertNull(call(method))
            assertEquals(method, action, shadowOf(activity).nextStartedActivity.action)
        }
        assertNull(call("openWifiSettings"))
        // Wifi settings has no registered fallback, yet the call still replies null and nothing is
        // started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun permissions() {
        // Notification permission reads as granted in this setup.
        assertEquals(true, call("hasNotificationPermission"))
        ShadowEnvironment.addExternalDir("emulated/0")
        assertEquals(true, call("hasManageExternalStoragePermission"))
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            Process.myUid(), activity.packageName, AppOpsManager.MODE_IGNORED)
        // Setting the all-files app op to ignored turns the answer to false.
        assertEquals(false, call("hasManageExternalStoragePermission"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // An unknown method gets a bare null reply, not a list.
        assertNull(send("getWeather"))
    }

    @Test
    fun missingPackageArgumentsGiveEmptyResults() {
        // Without packageName or packageNames, the package methods reply with zeros and empty maps
        // instead of failing.
        assertEquals(0.0, call("getAppCacheSize"))
        assertEquals(0.0, call("getAppSize"))
        assertEquals(emptyMap<String, Any>(), call("getAppUsageStats"))
        val killed = call("killBackgroundProcesses") as Map<*, *>
        assertEquals(0, killed["requestedCount"])
        assertEquals(0, killed["skippedCount"])
    }

    /** A media provider over an in-memory table of files with their MIME types and sizes. */
    class MediaProvider : ContentProvider() {
        /**
         * An in-memory SQLite database, new for each provider instance.
         */
        private lateinit var db: SQLiteDatabase

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE files (mime_type TEXT, _size INTEGER)")
            for ((mime, size) in rows) db.insert("files", null, ContentValues().apply { put("mime_type", mime); put("_size", size) })
            return true
        }

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // MediaStore content URIs put the media type second in the path, as in
            // external/images/media. Images, video and audio become MIME prefixes, and any other
            // URI falls back to the caller's selection.
            val type = mapOf("images" to "image", "video" to "video", "audio" to "audio")[uri.pathSegments[1]]
            val where = if (type != null) "mime_type LIKE ?" else selection
            // The prefix becomes a LIKE pattern such as image/%.
            return db.query("files", projection, where, type?.let { arrayOf("$it/%") }, null, null, null)
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Shared across instances and set by a test before setupContentProvider runs onCreate.
             */
            var rows: List<Pair<String?, Long>> = emptyList()
        }
    }
}

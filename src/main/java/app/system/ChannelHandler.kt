/*
 * Serves as one shared callback object whose integer kind selects, inside each interface method,
 * which branch runs and what type target is cast to. A handler therefore only works when it is
 * built with a kind that matches both its target and the interface method that will call it; a
 * mismatch fails with ClassCastException at the first cast. Methods a, accept, b and c pass values
 * on to fields or helpers of the target. f and h wrap call results and errors into lists for a
 * message reply, construct builds objects for Gson, and onMethodCall answers named requests about
 * battery, storage, memory, apps, usage statistics and settings screens. The only state is the two
 * immutable constructor fields.
 */
package app.system

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.provider.Settings
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.webkit.WebStorage
import com.google.android.gms.internal.ads.FN
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator
import com.google.gson.internal.reflect.ReflectionHelper
import com.dravelor.batterysaver.MainActivity
import java.io.File
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

// Dispatches each callback by [kind] on the object held in [target].
class ChannelHandler(
    val kind: Int,
    val target: Any?
) : I4.c_2,
    I4.b_2,
    Y4.c_2,
    d0.f,
    ObjectConstructor<Any?>,
    d0.k_2,
    e0.s_2,
    I4.n_2 {

    /**
     * Keeps only target and kind, taking them in the opposite order from the primary constructor.
     */
    constructor(origin: i0.a_2?, target: Any?, kind: Int) : this(kind, target)

    /**
     * Always builds a kind-23 handler holding target; no method here has a kind-23 branch, so
     * every call on such a handler takes that method's else branch.
     */
    constructor(origin: i0.a_2?, target: Any?, time: Long) : this(23, target)

    /**
     * Builds a kind-22 handler whose target is info, the u0.g_2 that the kind-22 branch of method
     * a copies from.
     */
    constructor(origin: i0.a_2?, load: x0.t_2?, info: u0.g_2?, error: IOException?, flag: Boolean) : this(22, info)

    /**
     * Every branch casts target and o to the types its kind expects, so a wrong pairing throws
     * ClassCastException; kinds 13 to 18 call a method on an a0.K_2 built from target, while kinds
     * 20 to 22 write fields of an i0.g_2.
     */
    override fun a(o: Any?) {
        // A kind with no branch here, such as 23, only casts o to i0.g_2 and changes nothing, so
        // it still throws when o has another type.
        when (kind) {
            13 -> {
                val metadata = target as a0.C
                (o as a0.K_2).p(metadata)
            }
            14 -> {
                val value = target as a0.e_2
                (o as a0.K_2).e(value)
            }
            15 -> {
                val value = target as c0.c_2
                (o as a0.K_2).c(value)
            }
            16 -> {
                // Unlike kind 13, which passes target itself, this branch passes the p0 value
                // reached through target's z to the same p method.
                val source = target as h0.v_2
                (o as a0.K_2).p(source.z.p0)
            }
            17 -> {
                val value = target as a0.E_2
                (o as a0.K_2).d(value)
            }
            18 -> {
                // The cast is unchecked, so the list's elements are not checked here; only a
                // target that is not a List fails at this line.
                @Suppress("UNCHECKED_CAST")
                val items = target as List<Nothing>
                (o as a0.K_2).y(items)
            }
            20 -> {
                val value = target as a0.H_2
                (o as i0.g_2).o = value
            }
            21 -> {
                val counters = target as FN
                val stats = o as i0.g_2
                // Adds rather than assigns, so repeated calls accumulate; for example y = 5 with h
                // = 3 becomes 8 after one call and 11 after a second call with the same counters.
                stats.y += counters.h
                stats.z += counters.f
            }
            22 -> {
                val info = target as u0.g_2
                val stats = o as i0.g_2
                // Overwrites w on each call, so only the most recent info's z is kept.
                stats.w = info.z
            }
            else -> o as i0.g_2
        }
    }

    /**
     * Kind 8 turns a c1.a_2 timing into a c1.g_2 sample and records it in target; every other kind
     * forwards the same timing object unchanged to the X3.G held in target.
     */
    override fun accept(o: Any?) {
        when (kind) {
            8 -> {
                val output = target as c1.h_2
                val timing = o as c1.a_2
                val time = timing.b
                val content = timing.a
                // The sample pairs timing's b with the value X4.u_2.j produces from timing's c and
                // a.
                val encoded = X4.u_2.j(timing.c, content)
                val sample = c1.g_2(time, encoded)
                // The sample is appended before the limit check, so output.c holds it whether or
                // not output.f is called.
                output.c.add(sample)
                val limit = output.j
                // output.f gets the sample only when output.j equals the fixed value on the left
                // or timing.d has reached it; for example with j = 1000, d = 999 only stores the
                // sample, while d = 1000 also passes it to f.
                if (limit == -9223372036854775807L || timing.d >= limit) {
                    output.f(sample)
                }
            }
            else -> (target as X3.G).b(o as c1.a_2)
        }
    }

    /**
     * Returns true as soon as one class in target accepts the view through isInstance; a null view
     * matches no class, and an empty array also yields false.
     */
    override fun b(view: View?): Boolean {
        val classes = target as Array<Class<*>>
        for (c in classes) {
            if (c.isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * Both branches pass the same time, data and target's c field; kind 25 routes them to F0.b_2.f
     * and every other kind to F0.b_2.g.
     */
    override fun c(time: Long, data: d0.p_2?) {
        when (kind) {
            25 -> F0.b_2.f(time, data, (target as m1.u_2).c)
            else -> F0.b_2.g(time, data, (target as m1.u_2).c)
        }
    }

    /**
     * Every branch sends exactly one list through reply.h, whether its call returns or throws:
     * success becomes a one-element list and failure a three-element list in the code, message and
     * details order that method h reads back.
     */
    override fun f(o: Any?, reply: A2.b_2) {
        when (kind) {
            1 -> {
                val api = target as X4.i_2
                val args = o as List<Any?>
                // args[0] must be a Long; an empty list or another type throws here, before the
                // try, so that input gets no reply from this branch.
                val identifier = args[0] as Long
                val wrapped: List<Any?> = try {
                    (api.a.B_3 as X4.c_2).a(identifier, WebStorage.getInstance())
                    // A call that returns normally is reported as a list holding only null.
                    listOf(null)
                } catch (e: Throwable) {
                    // An X4.a_2 keeps its own three fields; any other Throwable is described by
                    // its simple class name, its toString text and a line joining its cause with
                    // the stack trace from Log.getStackTraceString.
                    if (e is X4.a_2) {
                        listOf(e.z, e.A, e.B)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e)
                        )
                    }
                }
                reply.h(wrapped)
            }
            4 -> {
                val api = target as X4.m_2
                val args = o as List<Any?>
                val identifier = args[0] as Long
                val wrapped: List<Any?> = try {
                    (api.a.B_3 as X4.c_2).a(identifier, X4.b0_2(api))
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is X4.a_2) {
                        listOf(e.z, e.A, e.B)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e)
                        )
                    }
                }
                reply.h(wrapped)
            }
            27 -> {
                val api = target as o4.e_2
                val wrapped: List<Any?> = try {
                    // Unlike kinds 1 and 4, this branch reads nothing from o and wraps the return
                    // value of e(); it has no X4.a_2 case, so every error takes the generic
                    // three-string form.
                    listOf((api as L2.a_2).e())
                } catch (e: Throwable) {
                    listOf(
                        e.javaClass.simpleName,
                        e.toString(),
                        "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e)
                    )
                }
                reply.h(wrapped)
            }
            else -> {
                val api = target as o4.g_2
                val wrapped: List<Any?> = try {
                    // Reaches the callee through api's A field cast to n4.d_2 and wraps f()'s
                    // result; a failed cast is caught and reported like any other error.
                    listOf(((api as m.k_2).A as n4.d_2).f())
                } catch (e: Throwable) {
                    listOf(
                        e.javaClass.simpleName,
                        e.toString(),
                        "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e)
                    )
                }
                reply.h(wrapped)
            }
        }
    }

    /**
     * Both branches create an object with no arguments and rethrow any failure as an unchecked
     * RuntimeException whose message names the constructor or class, so callers never see the
     * checked reflection exceptions.
     */
    override fun construct(): Any? {
        return when (kind) {
            11 -> {
                val constructor = target as Constructor<*>
                try {
                    // Kind 11 calls a no-arg constructor. Every other kind hands the class to
                    // Gson's UnsafeAllocator.
                    constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args", e
                    )
                } catch (e: InvocationTargetException) {
                    // Passes e.cause, the exception the constructor body itself threw, instead of
                    // the reflective wrapper, so the reported cause points at the failing
                    // constructor code.
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args", e.cause
                    )
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }
            else -> {
                val type = target as Class<*>
                try {
                    // Any Exception from the allocator, checked or not, is wrapped with a message
                    // naming type and suggesting ways to register a creator.
                    UnsafeAllocator.INSTANCE.newInstance(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + type + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
        }
    }

    /**
     * The kind picks the API name used both for the error passed on and inside the channel name of
     * the connection error; kinds other than 0, 2, 3 and 5 all use "X509Certificate".
     */
    override fun h(o: Any?) {
        val apiName = when (kind) {
            0 -> "WebStorage"
            2 -> "WebView"
            3 -> "WebViewClient"
            5 -> "WebViewPoint"
            else -> "X509Certificate"
        }
        val callback = (target as X4.f).A
        // A list with more than one element is read as an error reply, and its first three entries
        // become code, message and details; an empty or single-element list, such as a success
        // reply, reports nothing.
        if (o is List<*>) {
            if (o.size > 1) {
                val code = o[0] as String
                val message = o[1] as String
                val details = o[2] as String?
                A.a_2.n(X4.a_2(code, message, details), apiName, callback)
            }
        } else {
            // Any reply that is not a list, null included, is reported as "channel-error" with the
            // API name inserted into the pigeon_newInstance channel name and empty details.
            A.a_2.r(
                "channel-error",
                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.$apiName.pigeon_newInstance'.",
                "",
                apiName,
                callback
            )
        }
    }

    /**
     * Dispatches on the string in call.a, and target must be the MainActivity. Every named branch
     * hands exactly one value to result's c, and any other string goes to result's a instead. Most
     * branches catch their own exceptions and return a fixed fallback value, so the caller usually
     * receives data rather than an error.
     */
    override fun onMethodCall(call: I4.m_2, result: I4.o_2) {
        val activity = target as MainActivity

        // Helper to get UsageStatsManager
        fun getUsageStatsManager(): UsageStatsManager? {
            return activity.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
        }

        when (call.a) {
            // ══════════════════════════════════════════════════════════
            // BATTERY
            // ══════════════════════════════════════════════════════════
            "getBatteryCapacity" -> {
                (result as H4.k_2).c(try {
                    val bm = activity.getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
                    // The charge counter is the remaining charge in microampere-hours; dividing it
                    // by 10 times the level in percent gives the full capacity in mAh; for example,
                    // 1600000 at 50% becomes 3200. A zero or negative value of either means the
                    // property is unavailable, and the activity's own value is used instead.
                    val prop = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
                    val level = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
                    // Integer division truncates; for example 1600000 at 47% gives 1600000 / 470 =
                    // 3404 rather than 3404.25. Any exception also falls back to the activity's
                    // own value.
                    if (prop > 0 && level > 0) prop / (10 * level) else activity.getBatteryCapacity()
                } catch (e: Exception) { activity.getBatteryCapacity() })
            }
            "getChargingTimeEstimate" -> {
                (result as H4.k_2).c(
                    try {
                        val bm = activity.getSystemService(Context.BATTERY_SERVICE) as? android.os.BatteryManager
                        // The remaining time is a Long in milliseconds narrowed to Int; a null
                        // manager or any exception reports -1.
                        bm?.computeChargeTimeRemaining()?.toInt() ?: -1
                    } catch (e: Exception) { -1 }
                )
            }

            // ══════════════════════════════════════════════════════════
            // STORAGE
            // ══════════════════════════════════════════════════════════
            "getStorageInfo" -> {
                (result as H4.k_2).c(try {
                    val stat = StatFs(Environment.getDataDirectory().path)
                    // Bytes are block count times block size; for example 25,000,000 blocks of
                    // 4096 bytes give 102,400,000,000 bytes, about 95.4 GiB after the division
                    // below.
                    val totalBytes = stat.blockCountLong * stat.blockSizeLong
                    val availBytes = stat.availableBlocksLong * stat.blockSizeLong
                    val rootStat = StatFs(Environment.getRootDirectory().path)
                    val systemTotal = rootStat.blockCountLong * rootStat.blockSizeLong
                    val totalGB = totalBytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
                    // A total of 95.4 GiB falls into the 128 tier; a total above 512, such as 600,
                    // matches no tier and is rounded up to a multiple of 128, here ceil(4.69) *
                    // 128 = 640.
                    val tiers = listOf(16, 32, 64, 128, 256, 512)
                    val totalTierGB = // round up to the next standard tier
                        tiers.firstOrNull { totalGB <= it }?.toDouble()
                            ?: Math.ceil(totalGB / 128.0) * 128.0
                    val totalDisplay = totalTierGB * 1024.0 * 1024.0 * 1024.0
                    val availGB = availBytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
                    // "total", "free" and "used" are in GiB and "systemMB" in MiB; "used" and
                    // "systemMB" are measured against the tier rather than the real total, so with
                    // a 128 tier, a 95.4 GiB total and 40 GiB free, used is 88 and systemMB is
                    // (128 - 95.4) * 1024, about 33,382.
                    mapOf(
                        "total" to totalTierGB,
                        "free" to availGB,
                        "used" to (totalDisplay - availBytes.toDouble()) / (1024.0 * 1024.0 * 1024.0),
                        "systemMB" to (totalDisplay - totalBytes.toDouble()) / (1024.0 * 1024.0)
                    )
                } catch (e: Exception) {
                    // Any exception, for example from StatFs, returns these fixed figures instead
                    // of an error.
                    mapOf(
                        "total" to 128.0,
                        "free" to 45.0,
                        "used" to 83.0,
                        "systemMB" to 15000.0
                    )
                })
            }
            "getMediaStorageInfo" -> {
                val resolver = activity.contentResolver
                val resultMap = mutableMapOf<String, Any>()
                val types = mapOf(
                    "images" to MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "video" to MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    "audio" to MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                )
                // Each media type is summed on its own; a query that fails part way keeps what was
                // added so far, zero if it failed at once, and the type still gets an entry.
                for ((key, uri) in types) {
                    var totalSize = 0L
                    try {
                        // A null cursor is skipped by the safe call, leaving that type's total at
                        // zero.
                        val cursor = resolver.query(uri, arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)
                        cursor?.use {
                            val col = it.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                            while (it.moveToNext()) {
                                totalSize += it.getLong(col)
                            }
                        }
                    } catch (_: Exception) {}
                    resultMap[key] = totalSize.toDouble() / (1024.0 * 1024.0)
                }
                var docSize = 0L
                try {
                    // The selection keeps rows that have a MIME type outside image, video and
                    // audio, so rows with no MIME type and the media counted above are left out of
                    // "documents".
                    val filesUri = MediaStore.Files.getContentUri("external")
                    val cursor = resolver.query(
                        filesUri,
                        arrayOf(MediaStore.MediaColumns.SIZE),
                        MediaStore.MediaColumns.MIME_TYPE + " IS NOT NULL AND " +
                        MediaStore.MediaColumns.MIME_TYPE + " NOT LIKE 'image/%' AND " +
                        MediaStore.MediaColumns.MIME_TYPE + " NOT LIKE 'video/%' AND " +
                        MediaStore.MediaColumns.MIME_TYPE + " NOT LIKE 'audio/%'",
                        null, null
                    )
                    cursor?.use {
                        val col = it.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                        while (it.moveToNext()) {
                            docSize += it.getLong(col)
                        }
                    }
                } catch (_: Exception) {}
                // The map always ends with the keys images, video, audio and documents, each in
                // MiB; for example 52,428,800 bytes becomes 50.0.
                resultMap["documents"] = docSize.toDouble() / (1024.0 * 1024.0)
                (result as H4.k_2).c(resultMap)
            }

            // ══════════════════════════════════════════════════════════
            // CPU / RAM
            // ══════════════════════════════════════════════════════════
            "getCpuUsage" -> {
                (result as H4.k_2).c(MainActivity.sampleCpuUsage())
            }
            "getRamInfo" -> {
                (result as H4.k_2).c(try {
                    val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val memInfo = ActivityManager.MemoryInfo()
                    am.getMemoryInfo(memInfo)
                    val totalGB = memInfo.totalMem.toDouble() / (1024.0 * 1024.0 * 1024.0)
                    val availGB = memInfo.availMem.toDouble() / (1024.0 * 1024.0 * 1024.0)
                    val usedGB = (memInfo.totalMem - memInfo.availMem).toDouble() / (1024.0 * 1024.0 * 1024.0)
                    // Used memory is total minus available; 8 GiB total with 2 GiB available gives
                    // 6.0 used and 75.0 percent, and a zero total gives 0.0 percent instead of
                    // dividing by zero.
                    val usedPct = if (memInfo.totalMem > 0) ((memInfo.totalMem - memInfo.availMem).toDouble() / memInfo.totalMem.toDouble() * 100.0) else 0.0
                    mapOf("total" to totalGB, "available" to availGB, "used" to usedGB, "usedPercentage" to usedPct)
                } catch (_: Exception) {
                    // Any exception returns these fixed figures instead of an error.
                    mapOf("total" to 8.0, "available" to 3.2, "used" to 4.8, "usedPercentage" to 60.0)
                })
            }

            // ══════════════════════════════════════════════════════════
            // DEVICE / SYSTEM
            // ══════════════════════════════════════════════════════════
            "forceGarbageCollection" -> {
                // System.gc only asks the runtime for a collection; the reply of null is sent at
                // once, without waiting for one to happen.
                System.gc()
                (result as H4.k_2).c(null)
            }
            "getDeviceTemperature" -> {
                (result as H4.k_2).c(try {
                    // Registering a null receiver for this sticky broadcast returns its last
                    // Intent without subscribing; a missing Intent or missing extra gives 0, so
                    // the result is 0.0.
                    val intent = activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    val temp = intent?.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
                    // The extra is in tenths of a degree, so 312 becomes 31.2; an exception
                    // instead reports 25.0.
                    temp / 10.0
                } catch (e: Exception) { 25.0 })
            }
            "hasUsageStatsPermission" -> {
                (result as H4.k_2).c(activity.hasUsageAccess())
            }
            "getStartupApps" -> {
                (result as H4.k_2).c(try {
                    val pm = activity.packageManager
                    val startupIntent = Intent(Intent.ACTION_BOOT_COMPLETED)
                    // API 33 and above use the ResolveInfoFlags overload; older releases use the
                    // deprecated int-flags form, both with no flags.
                    val receivers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        pm.queryBroadcastReceivers(startupIntent, PackageManager.ResolveInfoFlags.of(0))
                    } else {
                        @Suppress("DEPRECATION")
                        pm.queryBroadcastReceivers(startupIntent, 0)
                    }
                    // Each boot receiver becomes one map, and distinctBy keeps the first map per
                    // package, so an app with several boot receivers appears once with its first
                    // receiver's enabled state.
                    receivers.map { res ->
                        val appInfo = res.activityInfo.applicationInfo
                        mapOf(
                            "packageName" to appInfo.packageName,
                            "appName" to pm.getApplicationLabel(appInfo).toString(),
                            "isEnabled" to (res.activityInfo.enabled && appInfo.enabled)
                        )
                    }.distinctBy { it["packageName"] }
                } catch (_: Exception) { emptyList<Map<String, Any>>() })
            }

            // ══════════════════════════════════════════════════════════
            // BACKGROUND APPS
            // ══════════════════════════════════════════════════════════
            "getRunningAppsCount" -> {
                (result as H4.k_2).c(try {
                    val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val processes = am.runningAppProcesses
                    // Lower importance values rank higher, so this counts processes from
                    // foreground down to service level; a null process list counts as zero.
                    processes?.count { it.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE } ?: 0
                } catch (e: Exception) { 0 })
            }
            "killBackgroundApps" -> {
                (result as H4.k_2).c(
                    try {
                        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        val myPackage = activity.packageName
                        val processes = am.runningAppProcesses ?: emptyList()
                        var killedCount = 0
                        for (proc in processes) {
                            // Only processes less important than foreground are candidates, and a
                            // process whose package list includes this app's package is skipped
                            // entirely.
                            if (proc.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                val procPkgs = proc.pkgList ?: continue
                                if (procPkgs.any { it == myPackage }) continue
                                for (pkg in procPkgs) {
                                    try {
                                        am.killBackgroundProcesses(pkg)
                                        // The count grows once per call that does not throw, so a
                                        // package listed in two candidate processes is counted
                                        // twice.
                                        killedCount++
                                    } catch (e: Exception) {
                                    }
                                }
                            }
                        }
                        killedCount
                    } catch (e: Exception) { 0 }
                )
            }
            "killBackgroundProcesses" -> {
                // A null value under "packageNames" becomes an empty list, which yields zero for
                // both counts.
                val packagesList: List<String> = call.a<List<String>>("packageNames") ?: listOf<String>()
                val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val myPackage = activity.packageName
                var requestedCount = 0
                var skippedCount = 0
                // Each name adds to exactly one counter: this app's package and calls that throw
                // go to skippedCount, the rest to requestedCount, so the two sum to the list size;
                // for ["x", own, "y"] the counts are 2 and 1.
                for (pkgName in packagesList) {
                    if (pkgName == myPackage) {
                        skippedCount += 1
                        continue
                    }
                    try {
                        am.killBackgroundProcesses(pkgName)
                        requestedCount += 1
                    } catch (e: Exception) {
                        skippedCount += 1
                    }
                }
                (result as H4.k_2).c(
                    mapOf(
                        "requestedCount" to requestedCount,
                        "skippedCount" to skippedCount,
                        // Success means request issued; UI should still treat this as best-effort.
                        "success" to true,
                        "message" to "Done",
                    ),
                )
            }

            // ══════════════════════════════════════════════════════════
            // CACHE
            // ══════════════════════════════════════════════════════════
            "clearOwnAppCache" -> {
                (result as H4.k_2).c(activity.clearAppCache())
            }
            "getAppCacheSize" -> {
                // A null value is replaced with an empty string and passed on unchanged.
                val packageName = call.a<String>("packageName") ?: ""
                (result as H4.k_2).c(activity.getAppCacheSizeMB(packageName))
            }
            "getAllAppCacheSizes" -> {
                (result as H4.k_2).c(try {
                    val pm = activity.packageManager
                    // Every installed application is checked in turn; entries whose size is zero
                    // or less, or whose lookup throws, are dropped, and the rest are sorted
                    // largest first.
                    val packages = pm.getInstalledApplications(0)
                    packages.mapNotNull { pkg ->
                        try {
                            val cacheMB = activity.getAppCacheSizeMB(pkg.packageName)
                            if (cacheMB > 0) {
                                mapOf("packageName" to pkg.packageName, "cacheSizeMB" to cacheMB)
                            } else null
                        } catch (_: Exception) { null }
                    }.sortedByDescending { (it["cacheSizeMB"] as Double) }
                } catch (_: Exception) { emptyList<Map<String, Any>>() })
            }

            // ══════════════════════════════════════════════════════════
            // APP SIZE / USAGE
            // ══════════════════════════════════════════════════════════
            "getAppSize" -> {
                val packageName = call.a<String>("packageName") ?: ""
                (result as H4.k_2).c(
                    try {
                        val pm = activity.packageManager
                        // getApplicationInfo throws for an unknown package, which the catch turns
                        // into 0.0, as the exists check does for a missing file; 31,457,280 bytes
                        // becomes 30.0.
                        val appInfo = pm.getApplicationInfo(packageName, 0)
                        val sourceFile = File(appInfo.sourceDir)
                        if (sourceFile.exists()) sourceFile.length().toDouble() / (1024.0 * 1024.0) else 0.0
                    } catch (_: Exception) { 0.0 }
                )
            }
            "getAppUsageStats" -> {
                val packageName = call.a<String>("packageName") ?: ""
                (result as H4.k_2).c(
                    try {
                        val usm = getUsageStatsManager()
                        if (usm != null) {
                            // The window covers the last 24 hours, ending now.
                            val now = System.currentTimeMillis(); val oneDayAgo = now - DateUtils.DAY_IN_MILLIS
                            @Suppress("DEPRECATION")
                            val statsList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, oneDayAgo, now)
                            // Only the first entry for the package is returned; no match, a
                            // missing service or any exception all give an empty map.
                            val stats = statsList?.firstOrNull { it.packageName == packageName }
                            if (stats != null) mapOf("packageName" to stats.packageName, "totalTimeInForeground" to stats.totalTimeInForeground, "lastTimeUsed" to stats.lastTimeUsed) else mapOf()
                        } else mapOf()
                    } catch (_: Exception) { mapOf() }
                )
            }
            "getAllAppUsageStats" -> {
                (result as H4.k_2).c(
                    try {
                        val usm = getUsageStatsManager()
                        if (usm != null) {
                            val now = System.currentTimeMillis(); val oneDayAgo = now - DateUtils.DAY_IN_MILLIS
                            @Suppress("DEPRECATION")
                            val statsList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, oneDayAgo, now)
                            // Produces one map per returned entry, without merging entries that
                            // share a package name; a null list becomes empty.
                            statsList?.map { stats ->
                                mapOf("packageName" to stats.packageName, "totalTimeInForeground" to stats.totalTimeInForeground, "lastTimeUsed" to stats.lastTimeUsed)
                            } ?: emptyList()
                        } else emptyList<Map<String, Any>>()
                    } catch (_: Exception) { emptyList<Map<String, Any>>() }
                )
            }

            // ══════════════════════════════════════════════════════════
            // SETTINGS - Open Android settings screens
            // ══════════════════════════════════════════════════════════
            "openBatterySaverSettings" -> {
                // The battery-usage screen is tried first and the battery saver screen only if
                // that throws; if both fail the error is swallowed and null is still returned.
                try { activity.startActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY)) }
                catch (_: Exception) { try { activity.startActivity(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)) } catch (_: Exception) {} }
                (result as H4.k_2).c(null)
            }
            "openStorageSettings" -> {
                // Falls back to the main settings screen only when the storage screen fails to
                // start.
                try { activity.startActivity(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)) }
                catch (_: Exception) { try { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: Exception) {} }
                (result as H4.k_2).c(null)
            }
            "openAppSettings" -> {
                // This branch and the single-intent ones below swallow a failed launch, so the
                // caller gets null whether or not a screen opened.
                try { activity.startActivity(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)) } catch (_: Exception) {}
                (result as H4.k_2).c(null)
            }
            "openUsageStatsSettings" -> {
                try { activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) } catch (_: Exception) {}
                (result as H4.k_2).c(null)
            }
            "openNotificationPermissionSettings" -> {
                try {
                    // From API 26 this opens the app's own notification page through the package
                    // extra; earlier releases open the app details page through a package URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        }
                        activity.startActivity(intent)
                    } else {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.fromParts("package", activity.packageName, null)
                        activity.startActivity(intent)
                    }
                } catch (_: Exception) { }
                (result as H4.k_2).c(null)
            }
            "openNotificationSettings" -> {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Open settings for this specific app first
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        }
                        activity.startActivity(intent)
                    } else {
                        // Below API 26 a plain action string is used; a failure in either branch
                        // falls back to the main settings screen.
                        activity.startActivity(Intent("android.settings.ACTION_NOTIFICATION_SETTINGS"))
                    }
                } catch (e: Exception) {
                    // Fallback to general settings
                    try {
                        activity.startActivity(Intent(Settings.ACTION_SETTINGS))
                    } catch (_: Exception) {}
                }
                (result as H4.k_2).c(null)
            }
            "openLocationSettings" -> {
                try { activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) } catch (_: Exception) {}
                (result as H4.k_2).c(null)
            }
            "openBluetoothSettings" -> {
                try { activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) } catch (_: Exception) {}
                (result as H4.k_2).c(null)
            }
            "openWifiSettings" -> {
                try { activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) } catch (_: Exception) {}
                (result as H4.k_2).c(null)
            }
            "openWirelessSettings" -> {
                try { activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) } catch (_: Exception) {}
                (result as H4.k_2).c(null)
            }
            "openNfcSettings" -> {
                try { activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) } catch (_: Exception) {}
                (result as H4.k_2).c(null)
            }
            "openDisplaySettings" -> {
                try { activity.startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS)) } catch (_: Exception) {}
                (result as H4.k_2).c(null)
            }
            "openSoundSettings" -> {
                try { activity.startActivity(Intent(Settings.ACTION_SOUND_SETTINGS)) } catch (_: Exception) {}
                (result as H4.k_2).c(null)
            }
            "openSyncSettings" -> {
                try { activity.startActivity(Intent(Settings.ACTION_SYNC_SETTINGS)) } catch (_: Exception) {}
                (result as H4.k_2).c(null)
            }
            "openManageExternalStorageSettings" -> {
                // Open Settings → All Files Access screen (API 30+); below API 30 open app management settings
                try {
                    // On API 30 and above, the app-specific page is tried first, and the general
                    // all-files list is opened only if that throws; the check further down runs
                    // only below API 30, so each release takes one path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        intent.data = Uri.parse("package:${activity.packageName}")
                        activity.startActivity(intent)
                    }
                } catch (_: Exception) {
                    try {
                        activity.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                    } catch (_: Exception) {}
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    try { activity.startActivity(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)) } catch (_: Exception) {}
                }
                (result as H4.k_2).c(null)
            }

            // ══════════════════════════════════════════════════════════
            // PERMISSIONS
            // ══════════════════════════════════════════════════════════
            "hasNotificationPermission" -> {
                (result as H4.k_2).c(true)
            }
            "hasManageExternalStoragePermission" -> {
                (result as H4.k_2).c(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager() else true)
            }

            else -> (result as H4.k_2).a()
        }
    }
}

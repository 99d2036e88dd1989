/*
 * Runs the real channel path under Robolectric, so one native method can be tried by hand without
 * a device.
 */
package com.dravelor.batterysaver

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The Dart side of the app, run by hand: starts MainActivity, sends the method named by
 * -Dmethod=NAME on its channel (with -Dpackage=A[,B...] as packageName and packageNames) and
 * prints the reply.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val method = System.getProperty("method") ?: "getRamInfo"
        val packages = System.getProperty("package")?.split(",").orEmpty()
        // packageName is the first listed package or null, and packageNames is empty when no
        // -Dpackage is given.
        val arguments = mapOf("packageName" to packages.firstOrNull(), "packageNames" to packages)
        activity.send(activity.nativeChannel, I4.m_2(method, arguments), object : I4.b_2 {
            override fun h(o: Any?) {
                // A null reply is printed as not implemented; otherwise the first entry of the
                // reply list is printed.
                println("$method -> " + if (o == null) "not implemented" else (o as List<*>)[0])
            }
        })
    }
}

/*
 * Exercises ChannelHandler, which pairs an integer kind with a target and takes what each of its
 * methods does from that kind and the target's type. The tests group the kinds by role: player
 * listener events, playback counters, subtitle samples, view class matching, SEI fan-out, webview
 * channel messages with their error replies, and reflective object creation. One number can mean
 * different things in different methods: kind 0 matches views in b but names the WebStorage
 * channel in h.
 */
package app.system

import android.view.View
import android.webkit.WebStorage
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChannelHandlerCallbacksTest {
    private val unset = -9223372036854775807L

    /** A reply that keeps what it was given. */
    private class Reply : A2.b_2 {
        var value: Any? = "no reply"
        override fun h(o: Any?) { value = o }
    }

    /**
     * Reads value right after f returns, so these checks pass only when the handler replies before
     * returning. The non-list starting value makes the cast fail if no reply came, and the default
     * message is a one-entry list holding 7L.
     */
    private fun reply(kind: Int, target: Any?, message: Any? = listOf(7L)) =
        Reply().also { ChannelHandler(kind, target).f(message, it) }.value as List<*>

    @Test
    fun playerEventsReachTheListener() {
        val heard = ArrayList<Any?>()
        val listener = object : a0.K_2 {
            override fun p(metadata: a0.C) { heard += "p" to metadata }
            override fun e(value: a0.e_2) { heard += "e" to value }
            override fun c(value: c0.c_2) { heard += "c" to value }
            override fun d(value: a0.E_2) { heard += "d" to value }
            override fun y(items: List<*>) { heard += "y" to items }
        }
        val metadata = a0.C()
        val sourceMetadata = a0.C()
        val targets = listOf(metadata, a0.e_2(), c0.c_2(), h0.v_2(h0.MediaItem(sourceMetadata)), a0.E_2(), listOf("cue"))
        // Kinds 13 through 18 line up with the six targets in order, and each handler calls one
        // listener method.
        targets.forEachIndexed { i, target -> ChannelHandler(13 + i, target).a(listener) }
        // Kind 16 is given the h0.v_2 wrapper but reports the metadata of the MediaItem inside it,
        // so the fourth entry is sourceMetadata.
        assertEquals(listOf("p" to metadata, "e" to targets[1], "c" to targets[2], "p" to sourceMetadata,
            "d" to targets[4], "y" to targets[5]), heard)
    }

    @Test
    fun playbackStatsAreUpdated() {
        val stats = i0.g_2()
        val format = a0.H_2()
        ChannelHandler(20, format).a(stats)
        ChannelHandler(21, com.google.android.gms.internal.ads.FN(3, 5)).a(stats)
        ChannelHandler(21, com.google.android.gms.internal.ads.FN(4, 6)).a(stats)
        ChannelHandler(i0.a_2(), x0.t_2(), u0.g_2(9), null, false).a(stats)
        assertSame(format, stats.o)
        // Kind 21 adds each FN pair into y and z (3+4=7 and 5+6=11) rather than overwriting them,
        // while w takes 9 from the u0.g_2 passed to the five-argument constructor.
        assertEquals(listOf(7, 11, 9), listOf(stats.y, stats.z, stats.w))

        val timed = ChannelHandler(i0.a_2(), format, 1234L)
        assertEquals(23, timed.kind)
        timed.a(stats)
        assertEquals(listOf(7, 11, 9), listOf(stats.y, stats.z, stats.w))
    }

    @Test
    fun subtitleSamplesAreKeptAndWrittenOutAtTheLimit() {
        val output = c1.h_2(unset)
        val handler = ChannelHandler(8, output)
        handler.accept(c1.a_2(listOf("Hello"), 1000L, 500L, 1500L))
        // With j raised to 2000 after the first sample, the 1500 sample is kept in c but not
        // written, while the 2000 sample is both kept and written.
        output.j = 2000L
        handler.accept(c1.a_2(listOf("early"), 1500L, 400L, 1900L))
        handler.accept(c1.a_2(listOf("late"), 2000L, 300L, 2300L))
        assertEquals(listOf(1000L, 1500L, 2000L), output.c.map { it.time })
        assertEquals(listOf(1000L, 2000L), output.written.map { it.time })
        // The stored data is the second constructor value, a newline, then the text.
        assertEquals("500\nHello", String(output.c[0].data))

        val consumed = ArrayList<c1.a_2>()
        val timing = c1.a_2(emptyList<Any>(), 0L, 0L, 0L)
        ChannelHandler(9, object : X3.G { override fun b(timing: c1.a_2) { consumed += timing } }).accept(timing)
        assertEquals(listOf(timing), consumed)
    }

    @Test
    fun viewIsMatchedAgainstClasses() {
        val context = RuntimeEnvironment.getApplication()
        val matcher = ChannelHandler(0, arrayOf<Class<*>>(Button::class.java, String::class.java))
        assertTrue(matcher.b(Button(context)))
        // TextView is Button's superclass, yet it is not matched even though Button is listed.
        assertEquals(false, matcher.b(TextView(context)))
        assertEquals(false, matcher.b(null))
        assertEquals(false, ChannelHandler(0, arrayOf<Class<*>>()).b(View(context)))
    }

    @Test
    fun seiMessagesReachEveryOutput() {
        val outputs = listOf(ArrayList<Pair<Long, d0.p_2?>>(), ArrayList())
        val data = d0.p_2()
        ChannelHandler(25, m1.u_2(outputs)).c(100L, data)
        ChannelHandler(26, m1.u_2(outputs)).c(200L, null)
        // Each c call reaches every output in the list, and a null payload is passed on as it is.
        for (output in outputs) assertEquals(listOf(100L to data, 200L to null), output)
    }

    @Test
    fun webviewMessagesCreateInstancesOrAnswerHostValues() {
        val manager = X4.c_2()
        val registrar = X4.Registrar(manager)
        // With the default message, kind 1 creates a WebStorage under identifier 7 and replies
        // with a one-entry list holding null.
        assertEquals(listOf(null), reply(1, X4.i_2(registrar)))
        assertTrue(manager.instances[7L] is WebStorage)
        val webViewApi = X4.m_2(registrar)
        assertEquals(listOf(null), reply(4, webViewApi, listOf(8L)))
        // Kind 4 reads identifier 8 from the message and stores an X4.b0_2 bound to the same api
        // object.
        assertSame(webViewApi, (manager.instances[8L] as X4.b0_2).api)
        assertEquals(listOf("host"), reply(27, o4.e_2("host")))
        assertEquals(listOf(42), reply(30, o4.g_2(n4.d_2(42))))
    }

    @Test
    fun failuresInsideAreRepliedAsErrorTriples() {
        val refusing = object : X4.c_2() {
            override fun a(identifier: Long, instance: Any) = throw X4.a_2("in-use", "Identifier taken", identifier)
        }
        // An X4.a_2 thrown inside becomes the reply as its code, message and details, in that
        // order.
        assertEquals(listOf("in-use", "Identifier taken", 7L), reply(1, X4.i_2(X4.Registrar(refusing))))

        val error = reply(30, o4.g_2("not a delegate"))
        assertEquals("ClassCastException", error[0])
        assertTrue(error[1].toString().startsWith("java.lang.ClassCastException"))
        // Any other exception becomes its simple class name, its toString, and a text that starts
        // with its cause and stack trace.
        assertTrue(error[2].toString().startsWith("Cause: null, Stacktrace: java.lang.ClassCastException"))
    }

    class Plain { var value = 5 }
    class Thrower { init { throw IllegalStateException("broken") } }
    class NoDefault(val value: Int)

    @Test
    fun objectsAreConstructed() {
        assertEquals(5, (ChannelHandler(11, Plain::class.java.getDeclaredConstructor()).construct() as Plain).value)
        try {
            ChannelHandler(11, Thrower::class.java.getDeclaredConstructor()).construct()
            fail()
        } catch (e: RuntimeException) {
            assertEquals("Failed to invoke constructor '" + Thrower::class.java.name + "()' with no args", e.message)
            assertEquals("broken", e.cause!!.message)
        }
        /**
         * Kind 12 yields an instance even though NoDefault has no no-argument constructor. Its
         * field holds the JVM default 0, so no declared constructor ran.
         */
        assertEquals(0, (ChannelHandler(12, NoDefault::class.java).construct() as NoDefault).value)
        try {
            ChannelHandler(12, Class::class.java).construct()
            fail()
        } catch (e: RuntimeException) {
            assertTrue(e.message!!.startsWith("Unable to create instance of class java.lang.Class."))
        }
    }

    @Test
    fun webviewRepliesAreChecked() {
        val results = ArrayList<Result<Unit>>()
        val callback = X4.f { results += it }
        ChannelHandler(2, callback).h(listOf("bad-id", "No such view", "id 3"))
        ChannelHandler(2, callback).h(listOf(null))
        // Only one result is recorded across both calls, so the one-entry null reply adds nothing
        // to results.
        val failure = results.single().exceptionOrNull() as X4.a_2
        assertEquals(listOf("bad-id", "No such view", "id 3"), listOf(failure.z, failure.A, failure.B))

        val apis = mapOf(0 to "WebStorage", 2 to "WebView", 3 to "WebViewClient", 5 to "WebViewPoint", 9 to "X509Certificate")
        for ((kind, api) in apis) {
            results.clear()
            // A null reply fails with channel-error and a message naming the pigeon_newInstance
            // channel of the API that the kind stands for.
            ChannelHandler(kind, callback).h(null)
            val error = results.single().exceptionOrNull() as X4.a_2
            assertEquals("channel-error", error.z)
            assertEquals("Unable to establish connection on channel: " +
                "'dev.flutter.pigeon.webview_flutter_android.$api.pigeon_newInstance'.", error.A)
        }
    }
}

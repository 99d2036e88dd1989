// Stand-in for the Flutter embedding's activity: the engine is a host that is not here. It keeps
// the method-call handlers by channel name and lets the Dart side send calls on a channel.
package x4

import android.app.Activity
import android.os.Bundle

open class e_2 : Activity() {
    @JvmField
    val handlers = HashMap<String, I4.n_2>()

    /**
     * Flutter's activity creates an engine here and passes it to the hook; this passes none.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine()
    }

    /** The place where a subclass registers its channels, once the activity is created. */
    open fun configureFlutterEngine() {}

    fun setMethodCallHandler(channel: String, handler: I4.n_2) {
        handlers[channel] = handler
    }

    /** Sends a call as the Dart side does; a channel with no handler replies null. */
    fun send(channel: String, call: I4.m_2, reply: I4.b_2) {
        val handler = handlers[channel] ?: return reply.h(null)
        handler.onMethodCall(call, H4.k_2(reply))
    }
}

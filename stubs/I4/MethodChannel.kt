// Stand-in for the Flutter embedding's method-channel types: handler, call, result, reply and
// message handler.
package I4

interface n_2 {
    fun onMethodCall(call: m_2, result: o_2)
}

class m_2(@JvmField val a: String, @JvmField val arguments: Map<String, Any?> = emptyMap()) {
    /** The argument under [key], or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> a(key: String): T? = arguments[key] as T?
}

interface o_2

interface b_2 {
    fun h(o: Any?)
}

interface c_2 {
    fun f(o: Any?, reply: A2.b_2)
}

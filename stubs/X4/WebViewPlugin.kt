// Stand-in for the webview plugin's proxy APIs, instance manager, error and callback holder.
package X4

/** The registrar that the proxy APIs share; it holds the instance manager. */
class Registrar(@JvmField val B_3: c_2)

class i_2(@JvmField val a: Registrar)

class m_2(@JvmField val a: Registrar)

/** Keeps each instance under its identifier. */
open class c_2 {
    @JvmField
    val instances = HashMap<Long, Any>()

    open fun a(identifier: Long, instance: Any) {
        instances[identifier] = instance
    }
}

class b0_2(@JvmField val api: m_2)

/** An error with code [z], message [A] and details [B]. */
class a_2(@JvmField val z: String, @JvmField val A: String?, @JvmField val B: Any?) : Throwable(A)

/** Holds the Dart callback. */
class f(@JvmField val A: (Result<Unit>) -> Unit)

object u_2 {
    /** Encodes the duration and the cues as lines of text. */
    fun j(duration: Long, cues: List<*>): ByteArray =
        (listOf(duration) + cues).joinToString("\n").toByteArray()
}

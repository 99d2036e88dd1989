// Stand-in for the Flutter embedding's method result: replies in Flutter's envelope.
package H4

class k_2(@JvmField val reply: I4.b_2) : I4.o_2 {
    /** Success: the value in a list of one. */
    fun c(value: Any?) = reply.h(listOf(value))

    /** Not implemented: a null reply. */
    fun a() = reply.h(null)
}

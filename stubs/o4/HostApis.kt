// Stand-in for two plugins' host APIs.
package o4

/** Answers the value it was made with. */
class e_2(@JvmField val value: Any?) : L2.a_2 {
    override fun e(): Any? = value
}

class g_2(A: Any?) : m.k_2(A)

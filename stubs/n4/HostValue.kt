// Stand-in for a plugin's delegate that answers a host value.
package n4

class d_2(@JvmField val value: Any?) {
    fun f(): Any? = value
}

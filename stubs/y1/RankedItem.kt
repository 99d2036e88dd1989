// Stand-in for a library's item ranked by d, a, b and c.
package y1

class g_2(@JvmField val d: Any?, @JvmField val a: Boolean, @JvmField val b: Int, @JvmField val c: Int)

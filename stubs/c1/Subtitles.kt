// Stand-in for the media player copy's subtitle timing, sample and output.
package c1

class a_2(@JvmField val a: List<*>, @JvmField val b: Long, @JvmField val c: Long, @JvmField val d: Long)

class g_2(@JvmField val time: Long, @JvmField val data: ByteArray)

class h_2(@JvmField var j: Long) {
    @JvmField
    val c = ArrayList<g_2>()

    /** The samples written out. */
    @JvmField
    val written = ArrayList<g_2>()

    fun f(sample: g_2) {
        written.add(sample)
    }
}

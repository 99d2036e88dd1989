// Stand-in for the media player copy's media load data.
package u0

class g_2(@JvmField val z: Int)

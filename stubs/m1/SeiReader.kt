// Stand-in for the media player copy's SEI reader, holding the caption outputs.
package m1

class u_2(@JvmField val c: List<MutableList<Pair<Long, d0.p_2?>>>)

// Stand-in for the media player copy's SEI message consumer.
package e0

interface s_2 {
    fun c(time: Long, data: d0.p_2?)
}

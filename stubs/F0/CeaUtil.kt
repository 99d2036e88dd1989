// Stand-in for the media player copy's caption writer: writes each message to every output.
package F0

object b_2 {
    fun f(time: Long, data: d0.p_2?, outputs: List<MutableList<Pair<Long, d0.p_2?>>>) {
        for (output in outputs) output.add(time to data)
    }

    fun g(time: Long, data: d0.p_2?, outputs: List<MutableList<Pair<Long, d0.p_2?>>>) = f(time, data, outputs)
}

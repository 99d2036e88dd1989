// Stand-in for the media player copy's playback stats and event origin.
package i0

class g_2 {
    @JvmField
    var o: a0.H_2? = null

    @JvmField
    var y: Int = 0

    @JvmField
    var z: Int = 0

    @JvmField
    var w: Int = 0
}

class a_2

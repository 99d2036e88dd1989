// Stand-in for the media player copy's listener event, consumer and data buffer.
package d0

interface k_2 {
    fun a(o: Any?)
}

interface f {
    fun accept(o: Any?)
}

class p_2

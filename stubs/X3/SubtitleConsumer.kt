// Stand-in for the media player copy's consumer of subtitle timings.
package X3

interface G {
    fun b(timing: c1.a_2)
}

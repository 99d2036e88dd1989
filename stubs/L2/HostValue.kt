// Stand-in for a plugin's host-value API.
package L2

interface a_2 {
    fun e(): Any?
}

// Stand-in for a library's item sorted by its int key A.
package t

class f(@JvmField val A: Int)

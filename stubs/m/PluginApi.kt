// Stand-in for a plugin's API base class, holding its delegate.
package m

open class k_2(@JvmField val A: Any?)

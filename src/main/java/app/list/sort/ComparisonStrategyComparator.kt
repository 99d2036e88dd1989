/*
 * Orders values in one of several ways chosen by kind: natural order, by the "cacheSizeMB" map
 * entry with the largest first, by f.A ascending, or by a chain of g_2 fields.
 */
package app.list.sort

import t.f
import y1.g_2

import java.util.Comparator

class ComparisonStrategyComparator(val kind: Int) : Comparator<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any, b: Any): Int = when (kind) {
        0 -> (a as Comparable<Any>).compareTo(b)
        // Larger cache size first.
        1 -> compareValues((b as Map<*, *>)["cacheSizeMB"] as Double, (a as Map<*, *>)["cacheSizeMB"] as Double)
        // A negative difference puts a before b.
        2 -> (a as f).A - (b as f).A
        else -> {
            val first = a as g_2
            val second = b as g_2
            // Entries with non-null d come first, then entries with a true, then larger b, and
            // ties fall back to smaller c.
            when {
                first.d == null != (second.d == null) -> if (first.d == null) 1 else -1
                first.a != second.a -> if (first.a) -1 else 1
                second.b.compareTo(first.b) != 0 -> second.b - first.b
                else -> first.c - second.c
            }
        }
    }
}

/*
 * Checks that ComparisonStrategyComparator takes its ordering from the number it is built with:
 * plain strings, cache maps largest first, t keys by A, and y1 items under kind 7.
 */
package app.list.sort

import org.junit.Assert.assertEquals
import org.junit.Test

class ComparisonStrategyComparatorTest {
    @Test
    fun eachKindSortsByItsRule() {
        assertEquals(listOf("apple", "kiwi", "pear"), listOf("pear", "apple", "kiwi").sortedWith(ComparisonStrategyComparator(0)))

        val caches = listOf(1.5, 20.0, 0.25).map { mapOf("packageName" to "p$it", "cacheSizeMB" to it) }
        assertEquals(listOf(20.0, 1.5, 0.25), caches.sortedWith(ComparisonStrategyComparator(1)).map { it["cacheSizeMB"] })

        val keys = listOf(3, -1, 2).map { t.f(it) }
        assertEquals(listOf(-1, 2, 3), keys.sortedWith(ComparisonStrategyComparator(2)).map { it.A })

        val items = listOf(
            y1.g_2(null, true, 9, 0),
            y1.g_2("x", false, 9, 0),
            y1.g_2("x", true, 1, 5),
            y1.g_2("x", true, 4, 2),
            y1.g_2("x", true, 4, 1)
        )
        val sorted = items.sortedWith(ComparisonStrategyComparator(7))
        // In this data the item with a null first argument sorts last and the false one next to
        // last. The rest go by higher third argument, then lower fourth: (4,1), (4,2), (1,5).
        assertEquals(listOf(items[4], items[3], items[2], items[1], items[0]), sorted)
    }
}

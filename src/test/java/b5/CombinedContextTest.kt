/*
 * Checks CombinedContext with three small elements, each its own key through a companion object.
 * It covers lookup and shadowing, fold and print order, plus and minusKey including their
 * same-instance returns, and equality that ignores order.
 */
package b5

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContextTest {
    private class Name(val name: String) : AbstractCoroutineContextElement(Name) {
        companion object Key : CoroutineContext.Key<Name>
        override fun toString() = "Name($name)"
    }

    private class Id(val id: Int) : AbstractCoroutineContextElement(Id) {
        companion object Key : CoroutineContext.Key<Id>
        override fun toString() = "Id($id)"
    }

    private class Flag : AbstractCoroutineContextElement(Flag) {
        companion object Key : CoroutineContext.Key<Flag>
        override fun toString() = "Flag"
    }

    private val first = Name("first")
    private val id = Id(1)
    private val flag = Flag()

    @Test
    fun chainGetsFoldsAndPrints() {
        val chain = CombinedContext(CombinedContext(first, id), flag)
        assertSame(first, chain[Name])
        assertSame(id, chain[Id])
        val later = Name("later")
        // A newer element with the same key shadows the older one.
        assertSame(later, CombinedContext(chain, later)[Name])
        assertEquals("[Name(first), Id(1), Flag]", chain.toString())
        assertEquals(listOf(first, id, flag), chain.fold(emptyList<CoroutineContext.Element>()) { acc, e -> acc + e })
        assertNull(CombinedContext(first, flag)[Id])
    }

    @Test
    fun plusAndMinusKey() {
        val chain = CombinedContext(CombinedContext(first, id), flag)
        // Adding the empty context returns the very same chain.
        assertSame(chain, chain + EmptyCoroutineContext)
        val renamed = chain + Name("second")
        assertEquals("second", renamed[Name]!!.name)
        // Adding a second Name replaces the first, and the other elements stay reachable.
        assertSame(id, renamed[Id])

        val pair = CombinedContext(first, id)
        // Removing an absent key returns the same instance, not a copy.
        assertSame(pair, pair.minusKey(Flag))
        assertEquals(CombinedContext(first, id), chain.minusKey(Flag))
        assertEquals(CombinedContext(first, flag), chain.minusKey(Id))
        // Removing one of two elements leaves the bare remaining element, not a chain.
        assertSame(flag, CombinedContext(first, flag).minusKey(Name))
    }

    @Test
    fun equalityIgnoresOrder() {
        assertEquals(CombinedContext(CombinedContext(first, id), flag), CombinedContext(CombinedContext(flag, first), id))
        // hashCode sums element hashes, so reordered chains hash alike.
        assertEquals(CombinedContext(CombinedContext(first, id), flag).hashCode(), CombinedContext(CombinedContext(flag, first), id).hashCode())
        assertNotEquals(CombinedContext(first, id), CombinedContext(CombinedContext(first, id), flag))
        // The same size and keys but a different Name element make the chains unequal.
        assertNotEquals(CombinedContext(first, id), CombinedContext(Name("other"), id))
    }
}

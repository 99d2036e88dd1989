package b5

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class ContextChainTest {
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
    fun c2ChainGetsFoldsAndPrints() {
        val chain = c_2(c_2(first, id), flag)
        assertSame(first, chain[Name])
        assertSame(id, chain[Id])
        val later = Name("later")
        assertSame(later, c_2(chain, later)[Name])
        assertEquals("[Name(first), Id(1), Flag]", chain.toString())
        assertEquals(listOf(first, id, flag), chain.fold(emptyList<CoroutineContext.Element>()) { acc, e -> acc + e })
        assertNull(c_2(first, flag)[Id])
    }

    @Test
    fun c2PlusAndMinusKey() {
        val chain = c_2(c_2(first, id), flag)
        assertSame(chain, chain + EmptyCoroutineContext)
        val renamed = chain + Name("second")
        assertEquals("second", renamed[Name]!!.name)
        assertSame(id, renamed[Id])

        val pair = c_2(first, id)
        assertSame(pair, pair.minusKey(Flag))
        assertEquals(c_2(first, id), chain.minusKey(Flag))
        assertEquals(c_2(first, flag), chain.minusKey(Id))
        assertSame(flag, c_2(first, flag).minusKey(Name))
    }

    @Test
    fun c2EqualityIgnoresOrder() {
        assertEquals(c_2(c_2(first, id), flag), c_2(c_2(flag, first), id))
        assertEquals(c_2(c_2(first, id), flag).hashCode(), c_2(c_2(flag, first), id).hashCode())
        assertNotEquals(c_2(first, id), c_2(c_2(first, id), flag))
        assertNotEquals(c_2(first, id), c_2(Name("other"), id))
    }
}

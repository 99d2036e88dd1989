/*
 * Keeps a coroutine context as a linked chain in which each node puts one element on top of a left
 * context, and that left is another node, a single element or the empty context. Lookup walks from
 * the newest node toward the oldest. Removal rebuilds only the nodes above the removed element.
 * Equality treats the chain as an unordered set of elements, comparing sizes and then checking
 * containment.
 */
package b5

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Immutable chain of context elements: element is the newest entry and left holds the rest.
 * minusKey never builds a chain with an empty left.
 */
class CombinedContext(val left: CoroutineContext, val element: CoroutineContext.Element) : CoroutineContext, Serializable {

    /**
     * Folds left first, so elements are visited oldest to newest, and toString lists them in that
     * order.
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    /**
     * Walks the chain in a loop rather than by recursion. Once left is no longer a node, it is a
     * single element or the empty context, and its own get gives the final answer, which is null
     * when nothing matched.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur = this
        while (true) {
            // The newest element is checked first, so a later element shadows an earlier one with
            // the same key.
            cur.element[key]?.let { return it }
            val next = cur.left
            when {
                next is CombinedContext -> cur = next
                else -> return next[key]
            }
        }
    }

    override fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyCoroutineContext) this else super.plus(context)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // A match on this node drops just this node and returns left as it stands, so an older
        // element under the same key inside left is kept.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Nothing was removed, so the same instance is returned and callers can test for
            // changes with ===.
            newLeft === left -> this
            // Only one element remains, so the bare element is returned instead of a chain.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    /**
     * Whether this context holds [element] under the element's own key.
     */
    private fun contains(element: CoroutineContext.Element): Boolean =
        get(element.key) == element

    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            when {
                next is CombinedContext -> cur = next
                else -> return contains(next as CoroutineContext.Element)
            }
        }
    }

    /**
     * Number of elements in this chain.
     */
    private fun size(): Int {
        var cur = this
        // Starts at 2 to count this element plus the innermost non-chain left, so
        // CombinedContext(CombinedContext(A, B), C) has size 3.
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    /**
     * Equal sizes, plus every element of this being found in other, mean both hold the same
     * elements in any order, so [first, id, flag] equals [flag, first, id].
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext && other.size() == size() && other.containsAll(this)

    /**
     * Recursion adds up every element's hash, so the result does not depend on order, matching
     * equals.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String =
        "[" + fold("") { acc, element -> if (acc.isEmpty()) element.toString() else "$acc, $element" } + "]"
}

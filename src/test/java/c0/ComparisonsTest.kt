/*
 * Checks compareBySelectors with selectors applied in order. The first selector with a nonzero
 * result decides, null sorts before any value, equal items give 0, and a call without selectors
 * throws IllegalArgumentException.
 */
package c0

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ComparisonsTest {
    private data class Item(val group: String?, val rank: Int)

    /**
     * Casts each selector's result to Comparable<Any?>, so a String selector and an Int selector
     * can be passed in one call.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <V> selector(f: (Item) -> V): (Item) -> Comparable<Any?>? = { f(it) as Comparable<Any?>? }

    @Test
    fun firstNonZeroSelectorDecidesAndNullSortsFirst() {
        val byGroup = selector { it.group }
        val byRank = selector { it.rank }

        // The groups differ, so group decides the order and the ranks 9 and 1 are not used.
        assertTrue(compareBySelectors(Item("a", 9), Item("b", 1), byGroup, byRank) < 0)
        assertTrue(compareBySelectors(Item("a", 2), Item("a", 1), byGroup, byRank) > 0)
        assertEquals(0, compareBySelectors(Item("a", 1), Item("a", 1), byGroup, byRank))
        assertTrue(compareBySelectors(Item(null, 5), Item("a", 1), byGroup) < 0)
        assertTrue(compareBySelectors(Item("a", 5), Item(null, 1), byGroup) > 0)
    }

    @Test(expected = IllegalArgumentException::class)
    fun noSelectorIsRefused() {
        compareBySelectors(Item("a", 1), Item("a", 1))
    }
}

/*
 * Breaks ties left by the wrapped comparator by the stream type's sort rank, highest first.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.provider.model.ProviderStreamLink

class SortRankComparator(
    private val previous: Comparator<ProviderStreamLink>
) : Comparator<ProviderStreamLink> {
    override fun compare(a: ProviderStreamLink, b: ProviderStreamLink): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        // With ranks 3 for a and 1 for b, compareValues(1, 3) is negative, so a leads.
        return compareValues(b.streamType.sortRank, a.streamType.sortRank)
    }
}

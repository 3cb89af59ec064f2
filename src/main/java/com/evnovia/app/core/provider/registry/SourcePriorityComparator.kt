/*
 * Breaks ties left by the wrapped comparator by source priority weight, higher weight first.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.provider.model.ProviderStreamLink

class SourcePriorityComparator(
    private val previous: Comparator<ProviderStreamLink>
) : Comparator<ProviderStreamLink> {
    override fun compare(a: ProviderStreamLink, b: ProviderStreamLink): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        // Weights 2 for a and 5 for b give compareValues(5, 2) > 0, so b leads.
        return compareValues(b.sourcePriorityWeight, a.sourcePriorityWeight)
    }
}

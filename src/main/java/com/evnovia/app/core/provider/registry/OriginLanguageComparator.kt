/*
 * Breaks ties left by the wrapped comparator by placing origin-language matches ahead of
 * non-matches.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.provider.model.ProviderStreamLink

class OriginLanguageComparator(
    private val previous: Comparator<ProviderStreamLink>
) : Comparator<ProviderStreamLink> {
    override fun compare(a: ProviderStreamLink, b: ProviderStreamLink): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        // Comparing b before a sorts descending: matching a versus plain b gives compareValues(0,
        // 1), which is negative.
        return compareValues(
            if (b.isOriginLanguageMatch) 1 else 0,
            if (a.isOriginLanguageMatch) 1 else 0
        )
    }
}

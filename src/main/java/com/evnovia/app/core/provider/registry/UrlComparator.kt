/*
 * Breaks ties left by the wrapped comparator by comparing URLs in ascending string order.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.provider.model.ProviderStreamLink

class UrlComparator(
    private val previous: Comparator<ProviderStreamLink>
) : Comparator<ProviderStreamLink> {
    override fun compare(a: ProviderStreamLink, b: ProviderStreamLink): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        return compareValues(a.url, b.url)
    }
}

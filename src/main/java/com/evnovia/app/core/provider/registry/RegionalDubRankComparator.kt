/*
 * Orders links solely by whether their server name contains a match for the regional-dub pattern,
 * and it takes no previous comparator to defer to.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.provider.model.ProviderStreamLink

/** Rank regional non-Arabic dub streams last. */
class RegionalDubRankComparator : Comparator<ProviderStreamLink> {
    override fun compare(a: ProviderStreamLink, b: ProviderStreamLink): Int {
        // A match scores 1 and a miss scores 0; ascending, so matched a versus unmatched b is
        // positive.
        val ra = if (UnifiedCatalogClient.REGIONAL_NON_ARABIC_DUB_RE.containsMatchIn(a.serverName)) 1 else 0
        val rb = if (UnifiedCatalogClient.REGIONAL_NON_ARABIC_DUB_RE.containsMatchIn(b.serverName)) 1 else 0
        return compareValues(ra, rb)
    }
}

/*
 * Breaks ties left by the wrapped comparator using the preferred quality's penalty for each link's
 * quality, lowest penalty first.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.model.ProviderStreamLink

class QualityPenaltyComparator(
    private val previous: Comparator<ProviderStreamLink>,
    private val preferredQuality: PreferredPlaybackQuality
) : Comparator<ProviderStreamLink> {
    override fun compare(a: ProviderStreamLink, b: ProviderStreamLink): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        val penaltyA = preferredQuality.streamQualityPenalty(a.quality)
        val penaltyB = preferredQuality.streamQualityPenalty(b.quality)
        // Ascending, so penalty 0 sorts before penalty 2, and equal penalties stay tied.
        return compareValues(penaltyA, penaltyB)
    }
}

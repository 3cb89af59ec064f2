/*
 * Orders provider episodes by ascending episodeNumber using compareValues, which ranks a null
 * value before any non-null.
 */
package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.provider.model.ProviderEpisode
import kotlin.comparisons.compareValues

class EpisodeNumberComparator : Comparator<ProviderEpisode> {
    override fun compare(a: ProviderEpisode, b: ProviderEpisode): Int =
        compareValues(a.episodeNumber, b.episodeNumber)
}

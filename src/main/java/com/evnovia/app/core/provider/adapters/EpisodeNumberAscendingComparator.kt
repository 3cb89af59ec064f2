/*
 * Orders provider episodes by episodeNumber, ascending, so sorting puts the lowest episode number
 * first.
 */
package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.provider.model.ProviderEpisode

import java.util.Comparator

private class EpisodeNumberAscendingComparator : Comparator<ProviderEpisode> {
    override fun compare(a: ProviderEpisode, b: ProviderEpisode): Int {
        return a.episodeNumber.compareTo(b.episodeNumber)
    }
}

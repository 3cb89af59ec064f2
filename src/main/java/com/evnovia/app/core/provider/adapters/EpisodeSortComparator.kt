/*
 * Sorts items in ascending episode-number order, treating each compared value as a ProviderEpisode
 * whatever T is.
 */
package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.provider.model.ProviderEpisode
import java.util.Comparator

class EpisodeSortComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        // Elements that are not ProviderEpisode throw ClassCastException here.
        val episodeA = (a as ProviderEpisode).episodeNumber
        val episodeB = (b as ProviderEpisode).episodeNumber
        return compareValues(episodeA, episodeB)
    }
}

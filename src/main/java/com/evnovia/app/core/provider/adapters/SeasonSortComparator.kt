/*
 * Sorts items in ascending season-number order, treating each compared value as a ProviderSeason
 * whatever T is.
 */
package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.provider.model.ProviderSeason
import java.util.Comparator

class SeasonSortComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        // Elements that are not ProviderSeason throw ClassCastException here.
        val seasonA = (a as ProviderSeason).seasonNumber
        val seasonB = (b as ProviderSeason).seasonNumber
        return compareValues(seasonA, seasonB)
    }
}

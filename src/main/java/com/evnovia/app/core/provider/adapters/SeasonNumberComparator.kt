/*
 * Orders provider seasons by ascending seasonNumber using compareValues, which ranks a null value
 * before any non-null.
 */
package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.provider.model.ProviderSeason
import kotlin.comparisons.compareValues

class SeasonNumberComparator : Comparator<ProviderSeason> {
    override fun compare(a: ProviderSeason, b: ProviderSeason): Int =
        compareValues(a.seasonNumber, b.seasonNumber)
}

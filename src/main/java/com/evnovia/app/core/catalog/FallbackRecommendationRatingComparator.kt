/*
 * Chains after another comparator over pairs and settles its ties by the card rating in each
 * pair's second slot, higher ratings first.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.merge.UnifiedMediaCard

private class FallbackRecommendationRatingComparator<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var compare = previousComparator.compare(a, b)
        if (compare == 0) {
            // A missing rating counts as -1.0, so a card rated 7.5 sorts ahead of an unrated one.
            val ratingB = ((b as Pair<*, *>).second as UnifiedMediaCard).rating ?: -1.0
            val ratingA = ((a as Pair<*, *>).second as UnifiedMediaCard).rating ?: -1.0
            compare = compareValues(ratingB, ratingA)
        }
        return compare
    }
}

/*
 * Sorts pairs by their first value, largest first; those values must be comparable with each
 * other.
 */
package com.evnovia.app.core.catalog

private class FallbackRecommendationScoreComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (b as Pair<*, *>).first as Comparable<*>,
            (a as Pair<*, *>).first as Comparable<*>
        )
    }
}

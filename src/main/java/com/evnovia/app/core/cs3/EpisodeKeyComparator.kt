package com.evnovia.app.core.cs3

import kotlin.comparisons.compareValues

// Orders map entries by their integer key.
class EpisodeKeyComparator : Comparator<Map.Entry<Int, *>> {
    /**
     * Sorts numerically, so key 2 precedes key 10.
     */
    override fun compare(a: Map.Entry<Int, *>, b: Map.Entry<Int, *>): Int =
        compareValues(a.key, b.key)
}

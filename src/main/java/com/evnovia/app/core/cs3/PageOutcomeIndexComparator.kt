package com.evnovia.app.core.cs3

import kotlin.comparisons.compareValues

// Orders page outcomes by their original page index.
class PageOutcomeIndexComparator : Comparator<PageOutcome> {
    /**
     * Indices from fetchOutcomes are distinct, so ties never occur there.
     */
    override fun compare(a: PageOutcome, b: PageOutcome): Int = compareValues(a.index, b.index)
}

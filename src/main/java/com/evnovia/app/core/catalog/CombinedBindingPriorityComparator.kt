/*
 * Breaks ties left by another comparator, ranking bindings with the larger priority weight first.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.merge.UnifiedSourceBinding

private class CombinedBindingPriorityComparator<T>(
    private val previousComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previous = previousComparator.compare(a, b)
        // Any nonzero earlier result wins, so priority weight only decides ties.
        if (previous != 0) return previous
        return compareValues(
            (b as UnifiedSourceBinding).priorityWeight,
            (a as UnifiedSourceBinding).priorityWeight
        )
    }
}

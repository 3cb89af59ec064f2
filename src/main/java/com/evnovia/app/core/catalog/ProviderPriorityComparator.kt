/*
 * Ranks provider pairs by the weight that circuitBreaker.effectivePriorityWeight derives from each
 * provider's id and own priorityWeight, highest first.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.provider.model.SeemaProvider

private class ProviderPriorityComparator<T>(
    private val repository: MediaDetailsRepository
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val pB = (b as Pair<*, *>).first as SeemaProvider
        // The weight is computed again on every comparison, so each call uses the breaker's
        // current value.
        val scoreB = repository.circuitBreaker.effectivePriorityWeight(pB.id, pB.priorityWeight)
        val pA = (a as Pair<*, *>).first as SeemaProvider
        val scoreA = repository.circuitBreaker.effectivePriorityWeight(pA.id, pA.priorityWeight)
        return compareValues(scoreB, scoreA)
    }
}

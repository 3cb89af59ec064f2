/*
 * Sorts providers from largest priorityWeight to smallest.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.provider.model.SeemaProvider

import java.util.Comparator

// Orders providers by priority weight, highest first.
class ProviderPriorityDescending : Comparator<Any> {
    /**
     * Arguments are swapped to reverse the natural order; a non-SeemaProvider argument throws
     * ClassCastException.
     */
    override fun compare(a: Any, b: Any): Int =
        compareValues((b as SeemaProvider).priorityWeight, (a as SeemaProvider).priorityWeight)
}

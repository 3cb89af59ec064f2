/*
 * Orders source bindings by confidence score, highest first, casting each compared element to the
 * binding type.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.merge.UnifiedSourceBinding

private class CombinedBindingConfidenceComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (b as UnifiedSourceBinding).confidenceScore,
            (a as UnifiedSourceBinding).confidenceScore
        )
    }
}

/*
 * Sorts triples by their first component only; the second and third components play no part.
 */
package com.evnovia.app.core.cs3

import kotlin.Triple
import kotlin.comparisons.compareValues

// Orders triples by their first component.
class TripleFirstComparator : Comparator<Triple<Comparable<*>?, Comparable<*>?, Any?>> {
    /**
     * Null first components sort before any non-null ones.
     */
    override fun compare(a: Triple<Comparable<*>?, Comparable<*>?, Any?>, b: Triple<Comparable<*>?, Comparable<*>?, Any?>): Int =
        compareValues(a.first, b.first)
}

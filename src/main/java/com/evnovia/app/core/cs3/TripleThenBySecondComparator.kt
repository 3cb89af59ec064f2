/*
 * Builds a two-level triple ordering in which the wrapped comparator decides first and the second
 * component only settles ties.
 */
package com.evnovia.app.core.cs3

import kotlin.Triple
import kotlin.comparisons.compareValues

// Uses [previous] first and breaks ties by the second component.
class TripleThenBySecondComparator(
    private val previous: Comparator<Triple<Comparable<*>?, Comparable<*>?, Any?>>,
) : Comparator<Triple<Comparable<*>?, Comparable<*>?, Any?>> {
    override fun compare(a: Triple<Comparable<*>?, Comparable<*>?, Any?>, b: Triple<Comparable<*>?, Comparable<*>?, Any?>): Int {
        val cmp = previous.compare(a, b)
        // With equal first keys, a null second sorts before 3.
        return if (cmp != 0) cmp else compareValues(a.second, b.second)
    }
}

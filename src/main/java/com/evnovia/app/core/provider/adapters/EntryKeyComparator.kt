/*
 * Orders map entries by their Int key in ascending order.
 */
package com.evnovia.app.core.provider.adapters

import java.util.Comparator
import java.util.Map

private class EntryKeyComparator : Comparator<Map.Entry<Int, *>> {
    override fun compare(a: Map.Entry<Int, *>, b: Map.Entry<Int, *>): Int = a.key.compareTo(b.key)
}

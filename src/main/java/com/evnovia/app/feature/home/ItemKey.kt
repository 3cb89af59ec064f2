/*
 * Adapts a key function that takes index and item into an index-only lookup.
 */
package com.evnovia.app.feature.home

private class ItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

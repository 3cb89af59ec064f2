/*
 * Adapts a key function taking an index and an item into one taking only an index, over a fixed
 * list of items.
 */
package com.evnovia.app.feature.home

import com.evnovia.app.core.auth.GuestHistoryItemDto

class ContinueWatchingItemKeyLambda(
    private val key: (Int, GuestHistoryItemDto) -> Any,
    private val items: List<GuestHistoryItemDto>,
) : (Int) -> Any {
    /**
     * An index outside the list throws from the list read before the key function is called.
     */
    override fun invoke(index: Int): Any =
        key(index, items[index])
}

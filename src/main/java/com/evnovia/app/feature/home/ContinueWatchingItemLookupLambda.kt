package com.evnovia.app.feature.home

import com.evnovia.app.core.auth.GuestHistoryItemDto

/**
 * An out-of-range index throws instead of returning null.
 */
class ContinueWatchingItemLookupLambda(
    private val items: List<GuestHistoryItemDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only for its bounds check; no content type is set.
        items[index]
        return null
    }
}

/*
 * Binds one history item to a long-click callback, so each invocation passes that same item to the
 * callback.
 */
package com.evnovia.app.feature.home

import com.evnovia.app.core.auth.GuestHistoryItemDto

private class LongClickContinueWatchingItem(
    private val onItemLongClick: (GuestHistoryItemDto) -> Unit,
    private val item: GuestHistoryItemDto,
) : () -> Unit {
    override fun invoke() {
        onItemLongClick(item)
    }
}

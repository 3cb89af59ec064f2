/*
 * Records focus on one continue-watching item in the focus registry, storing both the item's
 * unique key and the list index given at construction under the same section name.
 */
package com.evnovia.app.feature.home

import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry

private class RecordContinueWatchingFocus(
    private val focusMemory: FocusMemoryRegistry,
    private val item: GuestHistoryItemDto,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        focusMemory.recordFocus("home_continue_watching", item.uniqueKey())
        focusMemory.recordIndex("home_continue_watching", index)
    }
}

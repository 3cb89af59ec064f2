/*
 * Bundles a guest's device id with pending history and library entries.
 */
package com.evnovia.app.core.auth

data class GuestLocalState(
    val guestDeviceId: String = "",
    val watchHistory: List<GuestHistoryItemDto> = emptyList(),
    val libraryItems: List<GuestLibraryItemDto> = emptyList()
) {
    /**
     * Sums both list sizes, e.g. 2 + 3 = 5.
     */
    val totalPendingCount: Int
        get() = watchHistory.size + libraryItems.size
}

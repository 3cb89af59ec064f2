/*
 * Declares the storage contract for guest state: a flow for observers, suspending writes, a
 * snapshot read, and clearing either by synced versions or all at once.
 */
package com.evnovia.app.core.auth

import kotlinx.coroutines.flow.Flow

interface GuestStateStorage {
    val stateFlow: Flow<GuestLocalState>
    suspend fun getOrCreateGuestDeviceId(): String
    suspend fun upsertHistory(item: GuestHistoryItemDto)
    /**
     * Defaults to a no-op, so an implementation that does not override it keeps the entry.
     */
    suspend fun removeHistoryItem(uniqueKey: String) {}
    suspend fun upsertLibrary(item: GuestLibraryItemDto)
    suspend fun snapshot(): GuestLocalState
    suspend fun clearSyncedItems(
        syncedHistoryVersions: Map<String, String?>,
        syncedLibraryVersions: Map<String, String?>
    )
    suspend fun clearAllPending()
    /** Merges cloud state into local state. Does nothing by default. */
    suspend fun mergeFromCloud(
        cloudHistory: List<GuestHistoryItemDto>,
        cloudLibrary: List<GuestLibraryItemDto>
    ) {}
}

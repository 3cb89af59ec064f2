/*
 * A closed set of sync states, so a `when` over them can be exhaustive with no else branch; only
 * Synced and Failed carry data.
 */
package com.evnovia.app.core.auth

sealed interface GuestSyncState {
    data object Idle : GuestSyncState
    data object Syncing : GuestSyncState
    data class Synced(
        val profileId: String?,
        val mergedHistoryCount: Int,
        val mergedLibraryCount: Int,
    ) : GuestSyncState

    data class Failed(
        val message: String,
    ) : GuestSyncState
}

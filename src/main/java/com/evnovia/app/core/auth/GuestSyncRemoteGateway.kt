/*
 * Defines the server calls that merge locally kept guest history and library lists into a profile
 * and report the counts. Only the first three members must be implemented; the other three default
 * to doing nothing.
 */
package com.evnovia.app.core.auth

interface GuestSyncRemoteGateway {
    fun isConfigured(): Boolean
    suspend fun ensureDefaultProfile(): UserProfileDto
    suspend fun mergeGuestState(
        profileId: String?,
        history: List<GuestHistoryItemDto>,
        library: List<GuestLibraryItemDto>,
    ): MergeGuestStateResultDto

    /**
     * Returns null unless overridden, so callers must treat a missing snapshot as the normal case.
     */
    suspend fun pullAccountSnapshot(profileId: String? = null): CloudAccountSnapshotDto? {
        return null
    }

    suspend fun syncSearchAndPreferences(
        searchQueries: List<String>? = null,
        preferredQuality: String? = null,
        preferredLanguage: String? = null,
    ) = Unit

    /**
     * Removes a single watch-progress entry on the server. Does nothing by default.
     */
    suspend fun deleteWatchProgressItem(
        profileId: String,
        canonicalId: String,
        seasonNumber: Int,
        episodeNumber: Int,
    ) = Unit
}

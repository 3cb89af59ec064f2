/*
 * Pushes locally stored guest watch history and library items to a remote account through the
 * gateway, sending them in batches of up to MAX_RPC_BATCH_SIZE rows per list and publishing
 * progress on a StateFlow. The three sync entry points are serialized by one mutex and each reads
 * a fresh storage snapshot. syncPendingGuestState clears local rows after every batch succeeds.
 * syncFullAccountBidirectional instead pulls the cloud snapshot back into local storage and pushes
 * merged search history and preferences. pushLiveChanges resends the current snapshot plus any
 * given preferences.
 */
package com.evnovia.app.core.auth

import com.evnovia.app.feature.search.SearchHistoryStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Merges local guest activity into the cloud account. Local rows are only cleared after a successful merge.
 */
@Singleton
class GuestCloudSyncCoordinator @Inject constructor(
    private val guestStorage: GuestStateStorage,
    private val remoteGateway: GuestSyncRemoteGateway,
) {
    /**
     * Held for the whole body of every sync method, callbacks included. Mutex is not reentrant, so
     * an onAfterSync or onApplyCloudSearchAndPrefs callback that starts another sync here would
     * suspend forever. deleteCloudHistoryEntry and resetState do not take it.
     */
    private val syncMutex = Mutex()

    /**
     * Moves from Idle to Syncing, then to Synced or Failed. pushLiveChanges skips Syncing, and an
     * early unconfigured return leaves the value unchanged.
     */
    private val _syncState = MutableStateFlow<GuestSyncState>(GuestSyncState.Idle)
    val syncState: StateFlow<GuestSyncState> = _syncState.asStateFlow()

    /**
     * Syncs pending guest state into the signed-in user's profile.
     */
    suspend fun syncPendingGuestState(
        onAfterSync: suspend (UserProfileDto) -> Unit = {},
    ): Result<UserProfileDto> = syncMutex.withLock {
        if (!remoteGateway.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase is not configured."))
        }
        _syncState.value = GuestSyncState.Syncing
        // Any exception from the gateway, storage or onAfterSync ends up in the returned failure
        // and in Failed, with a fallback text when the message is null.
        return runCatching {
            val profile = remoteGateway.ensureDefaultProfile()
            val local = guestStorage.snapshot()
            var totalMergedHistory = 0
            var totalMergedLibrary = 0
            // For example, 1200 history rows and 300 library rows give history chunks of 500, 500
            // and 200 and a single library chunk, so there are three calls: 500+300, then 500+0,
            // then 200+0.
            val historyBatches = local.watchHistory.chunked(MAX_RPC_BATCH_SIZE)
            val libraryBatches = local.libraryItems.chunked(MAX_RPC_BATCH_SIZE)
            // Walk the longer of both batch lists; the shorter side contributes empty chunks.
            val batchCount = maxOf(historyBatches.size, libraryBatches.size)
            for (batchIdx in 0 until batchCount) {
                val historyChunk = historyBatches.getOrElse(batchIdx) { emptyList() }
                val libraryChunk = libraryBatches.getOrElse(batchIdx) { emptyList() }
                if (historyChunk.isEmpty() && libraryChunk.isEmpty()) continue
                val res = remoteGateway.mergeGuestState(
                    profileId = profile.id,
                    history = historyChunk,
                    library = libraryChunk,
                )
                totalMergedHistory += res.mergedHistoryCount
                totalMergedLibrary += res.mergedLibraryCount
            }
            // This is reached only when every batch returned without throwing. It passes each
            // row's updatedAt as seen in this snapshot, keyed by uniqueKey; when two rows share a
            // key, associate keeps the last one's updatedAt.
            if (local.watchHistory.isNotEmpty() || local.libraryItems.isNotEmpty()) {
                guestStorage.clearSyncedItems(
                    syncedHistoryVersions = local.watchHistory.associate { it.uniqueKey() to it.updatedAt },
                    syncedLibraryVersions = local.libraryItems.associate { it.uniqueKey() to it.updatedAt },
                )
            }
            // The counts are the sums the server reported per batch, not the sizes of the local
            // lists.
            _syncState.value = GuestSyncState.Synced(
                profile.id,
                totalMergedHistory,
                totalMergedLibrary,
            )
            // This runs after Synced is published; if it throws, the state is overwritten with
            // Failed and the call returns failure.
            onAfterSync(profile)
            profile
        }.onFailure { error ->
            _syncState.value = GuestSyncState.Failed(
                error.message ?: "Failed to sync guest state to cloud.",
            )
        }
    }

    /**
     * Bidirectional sync:
     * 1) Pushes local guest rows to the cloud
     * 2) Pulls the cloud account state back into local storage
     * 3) Pushes merged search history and preferences
     */
    suspend fun syncFullAccountBidirectional(
        localSearchQueries: List<String> = emptyList(),
        preferredQualityWire: String? = null,
        preferredLanguageCode: String? = null,
        onApplyCloudSearchAndPrefs: suspend (CloudAccountSnapshotDto) -> Unit = {},
        onAfterSync: suspend (UserProfileDto) -> Unit = {},
    ): Result<UserProfileDto> = syncMutex.withLock {
        if (!remoteGateway.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase is not configured."))
        }
        _syncState.value = GuestSyncState.Syncing
        // Unlike syncPendingGuestState, local rows are never cleared here; cloud data is merged
        // into them instead.
        return runCatching {
            val profile = remoteGateway.ensureDefaultProfile()
            val local = guestStorage.snapshot()
            var totalMergedHistory = 0
            var totalMergedLibrary = 0

            val historyBatches = local.watchHistory.chunked(MAX_RPC_BATCH_SIZE)
            val libraryBatches = local.libraryItems.chunked(MAX_RPC_BATCH_SIZE)
            val batchCount = maxOf(historyBatches.size, libraryBatches.size)
            for (batchIdx in 0 until batchCount) {
                val historyChunk = historyBatches.getOrElse(batchIdx) { emptyList() }
                val libraryChunk = libraryBatches.getOrElse(batchIdx) { emptyList() }
                if (historyChunk.isEmpty() && libraryChunk.isEmpty()) continue
                val res = remoteGateway.mergeGuestState(
                    profileId = profile.id,
                    history = historyChunk,
                    library = libraryChunk,
                )
                totalMergedHistory += res.mergedHistoryCount
                totalMergedLibrary += res.mergedLibraryCount
            }

            // A failed pull is swallowed as null. The local merge and the preference callback are
            // then skipped, and the search merge falls back to the local queries alone.
            val cloudSnapshot = runCatching { remoteGateway.pullAccountSnapshot(profile.id) }.getOrNull()
            if (cloudSnapshot != null) {
                guestStorage.mergeFromCloud(
                    cloudHistory = cloudSnapshot.watchHistory,
                    cloudLibrary = cloudSnapshot.libraryItems,
                )
                onApplyCloudSearchAndPrefs(cloudSnapshot)
            }

            // Local queries are passed first and cloud queries second.
            val mergedSearch = SearchHistoryStore.mergeLists(
                localSearchQueries,
                cloudSnapshot?.searchHistory ?: emptyList(),
            )
            // A failure here does not fail the whole sync.
            runCatching {
                // Its result and any exception are discarded, so the sync still reports Synced.
                remoteGateway.syncSearchAndPreferences(
                    searchQueries = mergedSearch,
                    preferredQuality = preferredQualityWire,
                    preferredLanguage = preferredLanguageCode,
                )
            }

            _syncState.value = GuestSyncState.Synced(
                profile.id,
                totalMergedHistory,
                totalMergedLibrary,
            )
            onAfterSync(profile)
            profile
        }.onFailure { error ->
            _syncState.value = GuestSyncState.Failed(
                error.message ?: "Failed to sync account to cloud.",
            )
        }
    }

    /**
     * Resends the full local snapshot on every call, since nothing is cleared. An unconfigured
     * gateway counts as success here, and a null profileId is passed to the gateway as is.
     */
    suspend fun pushLiveChanges(
        profileId: String?,
        searchQueries: List<String>? = null,
        preferredQualityWire: String? = null,
        preferredLanguageCode: String? = null,
    ): Result<Unit> = syncMutex.withLock {
        if (!remoteGateway.isConfigured()) {
            return Result.success(Unit)
        }
        return runCatching {
            val local = guestStorage.snapshot()
            var mergedH = 0
            var mergedL = 0
            val historyBatches = local.watchHistory.chunked(MAX_RPC_BATCH_SIZE)
            val libraryBatches = local.libraryItems.chunked(MAX_RPC_BATCH_SIZE)
            val batchCount = maxOf(historyBatches.size, libraryBatches.size)
            for (batchIdx in 0 until batchCount) {
                val hChunk = historyBatches.getOrElse(batchIdx) { emptyList() }
                val lChunk = libraryBatches.getOrElse(batchIdx) { emptyList() }
                if (hChunk.isEmpty() && lChunk.isEmpty()) continue
                val res = remoteGateway.mergeGuestState(
                    profileId = profileId,
                    history = hChunk,
                    library = lChunk,
                )
                mergedH += res.mergedHistoryCount
                mergedL += res.mergedLibraryCount
            }
            // Preferences are pushed only when at least one argument is non-null. Unlike the
            // bidirectional path, a failure here fails the whole call.
            if (searchQueries != null || preferredQualityWire != null || preferredLanguageCode != null) {
                remoteGateway.syncSearchAndPreferences(
                    searchQueries = searchQueries,
                    preferredQuality = preferredQualityWire,
                    preferredLanguage = preferredLanguageCode,
                )
            }
            // profileId may be null in this Synced value.
            _syncState.value = GuestSyncState.Synced(profileId, mergedH, mergedL)
        }.onFailure { error ->
            _syncState.value = GuestSyncState.Failed(
                error.message ?: "Background sync error.",
            )
        }
    }

    /**
     * Runs outside the mutex, swallows every error and never touches syncState, so callers get no
     * signal of the outcome.
     */
    suspend fun deleteCloudHistoryEntry(
        profileId: String,
        canonicalId: String,
        seasonNumber: Int,
        episodeNumber: Int,
    ) {
        if (!remoteGateway.isConfigured()) return
        runCatching {
            remoteGateway.deleteWatchProgressItem(profileId, canonicalId, seasonNumber, episodeNumber)
        }
    }

    /**
     * Without the lock, a sync already running can overwrite this Idle with its own final state.
     */
    fun resetState() {
        _syncState.value = GuestSyncState.Idle
    }

    companion object {
        /**
         * This is the per-call cap on each list separately, so one merge call carries at most 500
         * history rows and 500 library rows.
         */
        const val MAX_RPC_BATCH_SIZE = 500
    }
}

/*
 * Keeps a guest's device id, watch history and library items in one Preferences DataStore, each
 * list stored as a single JSON string under its own key. Every write runs inside a DataStore edit
 * that decodes the current list, passes it through one of the companion's pure merge or prune
 * helpers, and re-encodes it, so each read-modify-write is applied as one transaction. stateFlow
 * and snapshot decode the same keys for readers, and snapshot first makes sure a device id exists.
 * History removals are also announced as unique keys on a SharedFlow. Cloud sync folds server
 * items in with mergeFromCloud and drops uploaded rows with clearSyncedItems.
 */
package com.evnovia.app.core.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.evnovia.app.core.bootstrap.seemaJson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer

/**
 * Persists guest-local history and library state.
 */
@Singleton
class GuestStateStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : GuestStateStorage {
    /**
     * Holds the preference keys and pure list helpers that take and return plain lists with no
     * DataStore access; the edit blocks below call them.
     */
    companion object {
        private val KEY_DEVICE_ID = stringPreferencesKey("guest_device_id")
        private val KEY_HISTORY_JSON = stringPreferencesKey("guest_history_json")
        private val KEY_LIBRARY_JSON = stringPreferencesKey("guest_library_json")
        /**
         * The cap is applied after sorting newest-first by updatedAt. With 500 stored items and
         * one new key, the item with the smallest updatedAt is the one dropped.
         */
        const val MAX_LOCAL_ITEMS = 500

        /**
         * Prunes guest-local pending rows that were confirmed synced by cloud,
         * only when their `updatedAt` still matches what was uploaded.
         */
        fun pruneSyncedHistory(
            current: List<GuestHistoryItemDto>,
            syncedVersions: Map<String, String?>,
        ): List<GuestHistoryItemDto> {
            return current.filterNot { item ->
                val key = item.uniqueKey()
                val syncedVersion = syncedVersions[key]
                // An absent key and a key mapped to null both keep the item. A row edited after
                // upload keeps it too: if "t1" was uploaded and the local updatedAt is now "t2",
                // the versions differ and the row stays pending.
                syncedVersion != null && syncedVersion == item.updatedAt
            }
        }

        /**
         * Prunes guest-local pending rows that were confirmed synced by cloud,
         * only when their `updatedAt` still matches what was uploaded.
         */
        fun pruneSyncedLibrary(
            current: List<GuestLibraryItemDto>,
            syncedVersions: Map<String, String?>,
        ): List<GuestLibraryItemDto> {
            return current.filterNot { item ->
                val key = item.uniqueKey()
                val syncedVersion = syncedVersions[key]
                // Same version check as the history prune, applied to library rows.
                syncedVersion != null && syncedVersion == item.updatedAt
            }
        }

        /**
         * Items are keyed by uniqueKey, so a duplicate key inside existing keeps only its last
         * occurrence. updatedAt is compared as a String here and in the list merges, so the order
         * is lexicographic.
         */
        fun mergeHistoryBounded(
            existing: List<GuestHistoryItemDto>,
            incoming: GuestHistoryItemDto,
            maxItems: Int = MAX_LOCAL_ITEMS,
        ): List<GuestHistoryItemDto> {
            val map = LinkedHashMap<String, GuestHistoryItemDto>(existing.size + 1)
            for (item in existing) map[item.uniqueKey()] = item
            // The incoming item replaces any stored item with the same key, even one with a newer
            // updatedAt.
            map[incoming.uniqueKey()] = incoming
            // take(0) yields an empty list, and a negative maxItems makes take throw
            // IllegalArgumentException.
            return map.values.sortedByDescending { it.updatedAt }.take(maxItems)
        }

        /**
         * Same replace, sort and cap rules as mergeHistoryBounded, for library items.
         */
        fun mergeLibraryBounded(
            existing: List<GuestLibraryItemDto>,
            incoming: GuestLibraryItemDto,
            maxItems: Int = MAX_LOCAL_ITEMS,
        ): List<GuestLibraryItemDto> {
            val map = LinkedHashMap<String, GuestLibraryItemDto>(existing.size + 1)
            for (item in existing) map[item.uniqueKey()] = item
            map[incoming.uniqueKey()] = incoming
            return map.values.sortedByDescending { it.updatedAt }.take(maxItems)
        }

        /**
         * Merges cloud items with guest-local items by unique key. A local item
         * older than its cloud counterpart is dropped; otherwise the local item
         * wins, with missing title/poster snapshots and a non-positive duration
         * filled in from the cloud item.
         */
        fun mergeHistoryLists(
            local: List<GuestHistoryItemDto>,
            cloud: List<GuestHistoryItemDto>,
            maxItems: Int = MAX_LOCAL_ITEMS,
        ): List<GuestHistoryItemDto> {
            val map = LinkedHashMap<String, GuestHistoryItemDto>(local.size + cloud.size)
            // Cloud items are inserted first, so every cloud key starts out present and a local
            // item can only skip it or overwrite it.
            cloud.forEach { map[it.uniqueKey()] = it }

            for (localItem in local) {
                val key = localItem.uniqueKey()
                // The lookup reads the shared map, not only cloud data. If local holds two items
                // with the same key, the second is compared against the already merged first one.
                val cloudItem = map[key]
                val localTs = localItem.updatedAt
                // If cloud item exists, compare timestamps
                if (cloudItem != null && localTs.compareTo(cloudItem.updatedAt) < 0) {
                    continue // skip older local item
                }
                // Merge: keep local but fill missing fields from cloud
                val mergedDuration = if (localItem.durationMs > 0) {
                    localItem.durationMs
                } else {
                    cloudItem?.durationMs ?: 0L
                }
                // All other fields come from the local item. Snapshots are taken from the cloud
                // only where the local value is null.
                map[key] = localItem.copy(
                    titleSnapshot = localItem.titleSnapshot ?: cloudItem?.titleSnapshot,
                    posterSnapshot = localItem.posterSnapshot ?: cloudItem?.posterSnapshot,
                    durationMs = mergedDuration,
                )
            }
            // sortedByDescending is stable, so items with equal updatedAt keep the map's insertion
            // order: cloud keys in cloud order, then keys found only locally.
            return map.values.sortedByDescending { it.updatedAt }.take(maxItems)
        }

        fun mergeLibraryLists(
            local: List<GuestLibraryItemDto>,
            cloud: List<GuestLibraryItemDto>,
            maxItems: Int = MAX_LOCAL_ITEMS,
        ): List<GuestLibraryItemDto> {
            // Same merge as mergeHistoryLists, minus the duration fill.
            val map = LinkedHashMap<String, GuestLibraryItemDto>(local.size + cloud.size)
            cloud.forEach { map[it.uniqueKey()] = it }

            for (localItem in local) {
                val key = localItem.uniqueKey()
                val cloudItem = map[key]
                val localTs = localItem.updatedAt
                if (cloudItem != null && localTs.compareTo(cloudItem.updatedAt) < 0) {
                    continue
                }
                map[key] = localItem.copy(
                    titleSnapshot = localItem.titleSnapshot ?: cloudItem?.titleSnapshot,
                    posterSnapshot = localItem.posterSnapshot ?: cloudItem?.posterSnapshot,
                )
            }
            return map.values.sortedByDescending { it.updatedAt }.take(maxItems)
        }
    }

    /**
     * Whole lists are encoded and decoded in one step, so each key holds a JSON array.
     */
    private val historyListSerializer = ListSerializer(GuestHistoryItemDto.serializer())
    private val libraryListSerializer = ListSerializer(GuestLibraryItemDto.serializer())

    // SharedFlow for tombstones (bounded, immediate deletion propagation)
    private val _removedHistoryKeys = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /**
     * There is no replay, so keys emitted while nobody collects are lost. When subscribers fall 16
     * keys behind, tryEmit returns false and the key is dropped rather than suspending.
     */
    val removedHistoryKeys: SharedFlow<String> = _removedHistoryKeys.asSharedFlow()

    /**
     * This flow never creates a device id, so guestDeviceId stays whatever is stored until
     * getOrCreateGuestDeviceId runs.
     */
    override val stateFlow: Flow<GuestLocalState> = context.guestStateDataStore.data.map { prefs ->
        GuestLocalState(
            guestDeviceId = prefs[KEY_DEVICE_ID] ?: "",
            watchHistory = decodeHistory(prefs[KEY_HISTORY_JSON]),
            libraryItems = decodeLibrary(prefs[KEY_LIBRARY_JSON]),
        )
    }

    /**
     * The first read is a fast path. The re-check inside edit makes concurrent callers agree: if
     * two callers both see no id and generate A and B, the edit that runs first writes A, and the
     * other sees A and returns A through persisted.
     */
    override suspend fun getOrCreateGuestDeviceId(): String {
        // Single-flight creation path avoids duplicate IDs during concurrent calls.
        val existing = context.guestStateDataStore.data.first()[KEY_DEVICE_ID]
        // A blank stored id counts as missing and is replaced by a new UUID.
        if (!existing.isNullOrBlank()) return existing

        val created = UUID.randomUUID().toString()
        var persisted = created
        context.guestStateDataStore.edit { prefs ->
            val current = prefs[KEY_DEVICE_ID]
            if (current.isNullOrBlank()) {
                prefs[KEY_DEVICE_ID] = created
            } else {
                persisted = current
            }
        }
        return persisted
    }

    /**
     * The id is resolved first, and that step may write. The lists come from a separate later
     * read, so a write landing between the two reads shows up in the result.
     */
    override suspend fun snapshot(): GuestLocalState {
        val deviceId = getOrCreateGuestDeviceId()
        val prefs = context.guestStateDataStore.data.first()
        return GuestLocalState(
            guestDeviceId = deviceId,
            watchHistory = decodeHistory(prefs[KEY_HISTORY_JSON]),
            libraryItems = decodeLibrary(prefs[KEY_LIBRARY_JSON]),
        )
    }

    /**
     * Corrupt stored JSON decodes as empty, so this write replaces it with a list holding only the
     * new item.
     */
    override suspend fun upsertHistory(item: GuestHistoryItemDto) {
        context.guestStateDataStore.edit { prefs ->
            val current = decodeHistory(prefs[KEY_HISTORY_JSON])
            val merged = mergeHistoryBounded(current, item, MAX_LOCAL_ITEMS)
            prefs[KEY_HISTORY_JSON] = seemaJson.encodeToString(historyListSerializer, merged)
        }
    }

    /**
     * The state is rewritten and the key is emitted even when no item has that key. The emit
     * follows the edit, so it does not happen if the edit throws.
     */
    override suspend fun removeHistoryItem(uniqueKey: String) {
        context.guestStateDataStore.edit { prefs ->
            val current = decodeHistory(prefs[KEY_HISTORY_JSON])
            val updated = current.filterNot { it.uniqueKey() == uniqueKey }
            prefs[KEY_HISTORY_JSON] = seemaJson.encodeToString(historyListSerializer, updated)
        }
        // Notify observers of the removal immediately.
        _removedHistoryKeys.tryEmit(uniqueKey)
    }

    /**
     * Same decode-merge-encode step as upsertHistory, on the library key.
     */
    override suspend fun upsertLibrary(item: GuestLibraryItemDto) {
        context.guestStateDataStore.edit { prefs ->
            val current = decodeLibrary(prefs[KEY_LIBRARY_JSON])
            val merged = mergeLibraryBounded(current, item, MAX_LOCAL_ITEMS)
            prefs[KEY_LIBRARY_JSON] = seemaJson.encodeToString(libraryListSerializer, merged)
        }
    }

    /**
     * Merges cloud state with local guest items.
     * For items sharing the same unique key, the item with the most recent
     * `updatedAt` timestamp wins. Ties go to the local item.
     */
    override suspend fun mergeFromCloud(
        cloudHistory: List<GuestHistoryItemDto>,
        cloudLibrary: List<GuestLibraryItemDto>,
    ) {
        // Both lists are written in one edit, so history and library are persisted together or not
        // at all.
        context.guestStateDataStore.edit { prefs ->
            val localHistory = decodeHistory(prefs[KEY_HISTORY_JSON])
            val localLibrary = decodeLibrary(prefs[KEY_LIBRARY_JSON])
            val mergedHistory = mergeHistoryLists(localHistory, cloudHistory, MAX_LOCAL_ITEMS)
            val mergedLibrary = mergeLibraryLists(localLibrary, cloudLibrary, MAX_LOCAL_ITEMS)
            prefs[KEY_HISTORY_JSON] = seemaJson.encodeToString(historyListSerializer, mergedHistory)
            prefs[KEY_LIBRARY_JSON] = seemaJson.encodeToString(libraryListSerializer, mergedLibrary)
        }
    }

    override suspend fun clearSyncedItems(
        syncedHistoryVersions: Map<String, String?>,
        syncedLibraryVersions: Map<String, String?>,
    ) {
        // Pruning runs against the stored lists at edit time, so rows changed since upload survive
        // because of the updatedAt check.
        context.guestStateDataStore.edit { prefs ->
            val pendingHistory = decodeHistory(prefs[KEY_HISTORY_JSON])
            val pendingLibrary = decodeLibrary(prefs[KEY_LIBRARY_JSON])
            val remainingHistory = pruneSyncedHistory(pendingHistory, syncedHistoryVersions)
            val remainingLibrary = pruneSyncedLibrary(pendingLibrary, syncedLibraryVersions)
            prefs[KEY_HISTORY_JSON] = seemaJson.encodeToString(historyListSerializer, remainingHistory)
            prefs[KEY_LIBRARY_JSON] = seemaJson.encodeToString(libraryListSerializer, remainingLibrary)
        }
    }

    /**
     * Writes empty JSON arrays instead of removing the keys. Both decode to empty lists, and the
     * device id is left untouched.
     */
    override suspend fun clearAllPending() {
        context.guestStateDataStore.edit { prefs ->
            prefs[KEY_HISTORY_JSON] = "[]"
            prefs[KEY_LIBRARY_JSON] = "[]"
        }
    }

    /**
     * A null, blank or undecodable value yields an empty list. The next write then replaces the
     * unreadable data.
     */
    internal fun decodeHistory(raw: String?): List<GuestHistoryItemDto> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching { seemaJson.decodeFromString(historyListSerializer, raw) }.getOrElse { emptyList() }
    }

    internal fun decodeLibrary(raw: String?): List<GuestLibraryItemDto> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching { seemaJson.decodeFromString(libraryListSerializer, raw) }.getOrElse { emptyList() }
    }
}

/**
 * A top-level delegate, so every Context shares one DataStore instance for this file name, as
 * DataStore needs a single active instance per file.
 */
private val Context.guestStateDataStore: DataStore<Preferences> by preferencesDataStore(name = "seema_guest_state")

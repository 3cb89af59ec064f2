package com.evnovia.app.feature.search

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.evnovia.app.core.bootstrap.seemaJson
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Local recent-search cache backed by DataStore Preferences.
 *
 * The list is stored as a single JSON-encoded array so we get an atomic swap on
 * every mutation (`dataStore.edit` is transactional). Newest queries go to the
 * head of the list and the list is capped to [MAX_ENTRIES].
 */
@Singleton
class SearchHistoryStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : SearchHistoryStorage {

    private val keyHistory = stringPreferencesKey("recent_queries_json")
    private val listSerializer = ListSerializer(String.serializer())

    override val historyFlow: Flow<List<String>> =
        context.searchHistoryDataStore.data.map { prefs ->
            decode(prefs[keyHistory])
        }

    /**
     * Returns the first emission, which is the currently stored list.
     */
    override suspend fun snapshot(): List<String> = historyFlow.first()

    override suspend fun addQuery(query: String) {
        val cleaned = query.trim()
        if (cleaned.isEmpty()) return
        context.searchHistoryDataStore.edit { prefs ->
            val current = decode(prefs[keyHistory])
            val updated = mergeQuery(current, cleaned, MAX_ENTRIES)
            prefs[keyHistory] = seemaJson.encodeToString(listSerializer, updated)
        }
    }

    override suspend fun removeQuery(query: String) {
        val cleaned = query.trim()
        if (cleaned.isEmpty()) return
        context.searchHistoryDataStore.edit { prefs ->
            val current = decode(prefs[keyHistory])
            val updated = removeQueryFromList(current, cleaned)
            prefs[keyHistory] = seemaJson.encodeToString(listSerializer, updated)
        }
    }

    override suspend fun clearAll() {
        context.searchHistoryDataStore.edit { prefs ->
            prefs[keyHistory] = "[]"
        }
    }

    override suspend fun mergeFromCloud(cloudQueries: List<String>) {
        // An empty cloud list would leave the list unchanged, so the disk write is skipped.
        if (cloudQueries.isEmpty()) return
        context.searchHistoryDataStore.edit { prefs ->
            val current = decode(prefs[keyHistory])
            val merged = mergeLists(current, cloudQueries, MAX_ENTRIES)
            prefs[keyHistory] = seemaJson.encodeToString(listSerializer, merged)
        }
    }

    private fun decode(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        // Unreadable JSON decodes as an empty list, so the next add, remove or merge overwrites
        // the stored value instead of throwing on every read.
        return runCatching {
            seemaJson.decodeFromString(listSerializer, raw)
        }.getOrElse { emptyList() }
    }

    companion object {
        const val MAX_ENTRIES: Int = 20

        /**
         * Pure merge helper. The resulting list:
         *  - has the new query at position 0 (most recent)
         *  - de-duplicates case-insensitively, keeping the *newest* capitalisation
         *  - is capped to [maxItems]
         */
        fun mergeQuery(existing: List<String>, incoming: String, maxItems: Int = MAX_ENTRIES): List<String> {
            val cleaned = incoming.trim()
            if (cleaned.isEmpty()) return existing.take(maxItems)
            // Stored entries are compared after trimming but kept as stored. For example, ["cats",
            // " Dogs"] plus "dogs" gives ["dogs", "cats"].
            val filtered = existing.filterNot { it.trim().equals(cleaned, ignoreCase = true) }
            return (listOf(cleaned) + filtered).take(maxItems)
        }

        /** Remove [query] from [existing] (case-insensitive). Keeps remaining order. */
        fun removeQueryFromList(existing: List<String>, query: String): List<String> {
            val cleaned = query.trim()
            return existing.filterNot { it.trim().equals(cleaned, ignoreCase = true) }
        }

        /** Combine local + cloud lists, dedupe case-insensitively (local priority), cap to [maxItems]. */
        fun mergeLists(local: List<String>, cloud: List<String>, maxItems: Int = MAX_ENTRIES): List<String> {
            val seen = HashSet<String>()
            val out = ArrayList<String>(maxItems)
            // Local entries come first, so a case-insensitive duplicate keeps the local spelling.
            // For example, local ["Tea"] with cloud ["tea", "Cake"] gives ["Tea", "Cake"].
            for (raw in (local + cloud)) {
                val cleaned = raw.trim()
                // Blank entries from either list are dropped and never count toward maxItems.
                if (cleaned.isEmpty()) continue
                val key = cleaned.lowercase()
                if (!seen.add(key)) continue
                out.add(cleaned)
                if (out.size >= maxItems) break
            }
            return out
        }
    }
}

// DataStore holding the recent-search list.
private val Context.searchHistoryDataStore by preferencesDataStore(name = "seema_search_history")

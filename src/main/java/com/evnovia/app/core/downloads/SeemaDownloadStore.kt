/*
 * Keeps offline download records as one JSON list under a single key in a Preferences DataStore.
 * recordsFlow decodes that string each time the data emits, and snapshot returns its current
 * value. upsert, updateSubtitle and remove each decode the list inside one DataStore edit, change
 * it and write the whole list back, so each change is a single read-modify-write. Blank or
 * unreadable stored text is read as an empty list.
 */
package com.evnovia.app.core.downloads

import android.content.Context
import androidx.datastore.preferences.core.Preferences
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
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

private val Context.downloadsMetaDataStore by preferencesDataStore(
    name = "seema_offline_downloads_meta",
)

/**
 * Durable metadata for offline downloads.
 */
@Singleton
class SeemaDownloadStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val keyRecords: Preferences.Key<String> = stringPreferencesKey("offline_download_records_json")
    private val serializer: KSerializer<List<OfflineDownloadRecord>> =
        ListSerializer(OfflineDownloadRecord.serializer())

    val recordsFlow: Flow<List<OfflineDownloadRecord>> =
        context.downloadsMetaDataStore.data.map { prefs ->
            decode(prefs[keyRecords])
        }

    suspend fun snapshot(): List<OfflineDownloadRecord> = recordsFlow.first()

    suspend fun upsert(record: OfflineDownloadRecord) {
        context.downloadsMetaDataStore.edit { prefs ->
            val current = decode(prefs[keyRecords])
            // The new record goes first, and any older record with the same downloadId is dropped;
            // for example, stored [A, B] plus a new B becomes [B, A].
            val updated = listOf(record) + current.filterNot { it.downloadId == record.downloadId }
            prefs[keyRecords] = seemaJson.encodeToString(serializer, updated)
        }
    }

    suspend fun updateSubtitle(downloadId: String, localPath: String, label: String) {
        context.downloadsMetaDataStore.edit { prefs ->
            val current = decode(prefs[keyRecords])
            // If no record matches downloadId, the same list is written back unchanged.
            val updated = current.map { rec ->
                if (rec.downloadId == downloadId) {
                    rec.copy(localSubtitlePath = localPath, subtitleLabel = label)
                } else {
                    rec
                }
            }
            prefs[keyRecords] = seemaJson.encodeToString(serializer, updated)
        }
    }

    suspend fun remove(downloadId: String) {
        context.downloadsMetaDataStore.edit { prefs ->
            val current = decode(prefs[keyRecords])
            val updated = current.filterNot { it.downloadId == downloadId }
            prefs[keyRecords] = seemaJson.encodeToString(serializer, updated)
        }
    }

    private fun decode(raw: String?): List<OfflineDownloadRecord> {
        if (raw.isNullOrBlank()) return emptyList()
        // When decoding fails, an empty list comes back, so the next upsert, updateSubtitle or
        // remove overwrites the unreadable text and the records it held are lost.
        return runCatching {
            seemaJson.decodeFromString(serializer, raw)
        }.getOrElse { emptyList() }
    }
}

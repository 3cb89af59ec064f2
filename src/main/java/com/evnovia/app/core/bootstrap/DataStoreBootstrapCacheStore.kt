/*
 * Persists the bootstrap config as JSON, plus its sync time, in the app's preferences DataStore.
 * read takes one snapshot of the stored preferences and returns null when no JSON is stored or it
 * cannot be decoded.
 */
package com.evnovia.app.core.bootstrap

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.first

/** Serializes [SeemaBootstrapConfig] as JSON inside a single preferences key. */
@Singleton
class DataStoreBootstrapCacheStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : BootstrapCacheStore {
    private val keyJson = stringPreferencesKey("bootstrap_config_json")
    private val keySyncedAt = longPreferencesKey("bootstrap_synced_at_ms")

    override suspend fun read(): CachedBootstrapSnapshot? {
        // first() reads the current preferences once instead of collecting later updates.
        val prefs = context.bootstrapDataStore.data.first()
        val raw = prefs[keyJson] ?: return null
        // An undecodable cached payload is treated as no cache.
        return runCatching {
            val config = SeemaBootstrapConfig.serializer().run { seemaJson.decodeFromString(this, raw) }
            // The sync time is null if its key is absent, and a missing time alone does not void
            // the snapshot.
            CachedBootstrapSnapshot(config, prefs[keySyncedAt])
        }.getOrNull()
    }

    override suspend fun write(config: SeemaBootstrapConfig, syncedAtEpochMs: Long) {
        val encoded = seemaJson.encodeToString(SeemaBootstrapConfig.serializer(), config)
        // Both keys change in one edit transaction, so a reader never sees new JSON paired with an
        // older sync time.
        context.bootstrapDataStore.edit { prefs ->
            prefs[keyJson] = encoded
            prefs[keySyncedAt] = syncedAtEpochMs
        }
    }
}

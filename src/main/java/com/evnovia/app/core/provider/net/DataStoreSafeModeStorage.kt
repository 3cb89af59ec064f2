/*
 * Persists safe-mode state in a Preferences DataStore and rebuilds it on read: an active flag,
 * recent crash timestamps, the last crash reason and a map of cs3 errors keyed by source id.
 * Timestamps are stored as one comma-joined string and the error map as JSON text, so read and
 * write must keep the same encodings.
 */
package com.evnovia.app.core.provider.net

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

@Singleton
class DataStoreSafeModeStorage @Inject constructor(
    @ApplicationContext private val context: Context,
) : SafeModeStorage {

    private val keyActive = booleanPreferencesKey("safe_mode_active")
    private val keyTimestamps = stringPreferencesKey("safe_mode_crash_timestamps")
    private val keyLastReason = stringPreferencesKey("safe_mode_last_reason")
    private val keyCs3Errors = stringPreferencesKey("safe_mode_cs3_errors")

    override suspend fun read(): SafeModeState {
        val prefs = context.safeModeDataStore.data.first()
        // A missing flag means safe mode is off.
        val active = prefs[keyActive] ?: false
        val timestampsStr = prefs[keyTimestamps]
        // Blank or non-numeric pieces are dropped, so "100, x,200" yields [100, 200], and an empty
        // stored string yields an empty list.
        val timestamps = timestampsStr?.split(",")?.mapNotNull { it.trim().toLongOrNull() } ?: emptyList()
        val lastReason = prefs[keyLastReason]
        // A missing key becomes an empty map below. A stored value that is not valid JSON makes
        // decodeFromString throw out of read.
        val cs3Errors = prefs[keyCs3Errors]?.let { Json.decodeFromString<Map<String, String>>(it) }

        return SafeModeState(
            isSafeModeActive = active,
            recentCrashTimestampsMs = timestamps,
            lastCrashReason = lastReason,
            cs3ErrorsBySourceId = cs3Errors.orEmpty(),
        )
    }

    override suspend fun write(state: SafeModeState) {
        // All keys change in one DataStore edit, so a reader sees either the old state or the new
        // one.
        context.safeModeDataStore.edit { prefs ->
            prefs[keyActive] = state.isSafeModeActive
            // An empty list is written as an empty string, which read turns back into an empty
            // list.
            prefs[keyTimestamps] = state.recentCrashTimestampsMs.joinToString(",")
            prefs[keyCs3Errors] = Json.encodeToString(state.cs3ErrorsBySourceId)
            // Removing the key when the reason is null makes read return null instead of an older
            // reason.
            if (state.lastCrashReason != null) {
                prefs[keyLastReason] = state.lastCrashReason
            } else {
                prefs.remove(keyLastReason)
            }
        }
    }
}

/*
 * Persists the preferred playback quality as its wireKey string in a dedicated Preferences
 * DataStore and serves it through PlaybackQualityStorage. Reads decode the stored string with
 * PreferredPlaybackQuality.fromWireKey, so a missing or unrecognised value arrives as AUTO. Writes
 * store quality.wireKey in a DataStore edit transaction.
 */
package com.evnovia.app.core.preferences

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The file name differs from the language store's, so the two DataStores never share a file, and
 * the top-level delegate keeps one instance per process as DataStore requires.
 */
private val Context.playbackQualityDataStore by preferencesDataStore(
    name = "seema_playback_quality_prefs",
)

@Singleton
class PlaybackQualityPreferences @Inject constructor(
    @ApplicationContext private val context: Context,
) : PlaybackQualityStorage {
    private val keyPreferredQuality = stringPreferencesKey("default_playback_quality")

    override val preferredQualityFlow: Flow<PreferredPlaybackQuality> =
        context.playbackQualityDataStore.data.map { prefs ->
            PreferredPlaybackQuality.fromWireKey(prefs[keyPreferredQuality])
        }

    override suspend fun setPreferredQuality(quality: PreferredPlaybackQuality) {
        context.playbackQualityDataStore.edit { prefs ->
            prefs[keyPreferredQuality] = quality.wireKey
        }
    }
}

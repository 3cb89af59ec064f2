/*
 * Stores the chosen DoH preset as its wire key in the shared provider network DataStore and
 * exposes it as a flow of DohPreset.
 */
package com.evnovia.app.core.provider.net

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class DohPresetStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : DohPresetStorage {

    private val keyDohPreset = stringPreferencesKey("provider_doh_preset")

    /**
     * Emits again after every change to the DataStore. A missing or unknown key maps to SYSTEM.
     */
    override val presetFlow: Flow<DohPreset> =
        context.providerNetDataStore.data.map { prefs ->
            DohPreset.fromWireKey(prefs[keyDohPreset])
        }

    /**
     * Saves wireKey, which fromWireKey turns back into the same preset.
     */
    override suspend fun setPreset(preset: DohPreset) {
        context.providerNetDataStore.edit { prefs ->
            prefs[keyDohPreset] = preset.wireKey
        }
    }
}

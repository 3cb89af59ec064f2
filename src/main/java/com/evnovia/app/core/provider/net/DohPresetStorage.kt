/*
 * Exposes the chosen DoH preset as a stream and lets callers save it.
 */
package com.evnovia.app.core.provider.net

import kotlinx.coroutines.flow.Flow

interface DohPresetStorage {
    val presetFlow: Flow<DohPreset>

    suspend fun setPreset(preset: DohPreset)
}

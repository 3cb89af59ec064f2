package com.evnovia.app.core.provider.net

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level so only one DataStore instance ever opens this file.
 */
internal val Context.safeModeDataStore by preferencesDataStore(
    name = "seema_provider_safe_mode",
)

package com.evnovia.app.core.player.subtitles

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** DataStore dedicated to subtitle style state. */
internal val Context.subtitleStyleDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "seema_subtitle_prefs",
)

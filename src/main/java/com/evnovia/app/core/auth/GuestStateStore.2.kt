package com.evnovia.app.core.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The top-level delegate keeps one DataStore per process for this file, because two active
 * instances on one file are not allowed.
 */
private val Context.guestStateDataStore: DataStore<Preferences> by preferencesDataStore(name = "seema_guest_state")

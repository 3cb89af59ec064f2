/*
 * Declares the Preferences DataStore shared by provider network settings. The preferencesDataStore
 * delegate keeps one instance per file name within the process.
 */
@file:JvmName("DohPresetStoreKt")

package com.evnovia.app.core.provider.net

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.providerNetDataStore: DataStore<Preferences> by preferencesDataStore(name = "seema_provider_network_prefs")

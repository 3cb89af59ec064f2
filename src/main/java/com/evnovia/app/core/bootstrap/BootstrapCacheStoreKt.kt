/*
 * Gives each Context one shared Preferences DataStore under the name seema_bootstrap_cache, which
 * the delegate creates lazily on first access.
 */
@file:JvmName("BootstrapCacheStoreKt")

package com.evnovia.app.core.bootstrap

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.bootstrapDataStore: DataStore<Preferences> by preferencesDataStore(name = "seema_bootstrap_cache")

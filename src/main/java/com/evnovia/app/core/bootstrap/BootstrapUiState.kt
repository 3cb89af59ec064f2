/*
 * Immutable state snapshot that the repository updates through copy, so fields it never sets keep
 * these defaults.
 */
package com.evnovia.app.core.bootstrap

data class BootstrapUiState(
    val config: SeemaBootstrapConfig = SeemaBootstrapConfig.default(),
    val isInitialized: Boolean = false,
    val isRefreshing: Boolean = false,
    val isConfigured: Boolean = false,
    val lastSyncedAtEpochMs: Long? = null,
    val errorMessage: String? = null,
)

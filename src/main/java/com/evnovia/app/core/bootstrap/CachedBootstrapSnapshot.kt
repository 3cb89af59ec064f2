package com.evnovia.app.core.bootstrap

/** Persisted bootstrap payload plus when it was last refreshed. */
data class CachedBootstrapSnapshot(
    val config: SeemaBootstrapConfig,
    val lastSyncedAtEpochMs: Long?,
)

/*
 * Caches a bootstrap config with its sync time in epoch milliseconds; read may return null.
 */
package com.evnovia.app.core.bootstrap

interface BootstrapCacheStore {
    suspend fun read(): CachedBootstrapSnapshot?
    suspend fun write(config: SeemaBootstrapConfig, syncedAtEpochMs: Long)
}

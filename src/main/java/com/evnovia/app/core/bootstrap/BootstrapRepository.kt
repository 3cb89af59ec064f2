/*
 * Publishes bootstrap config as a StateFlow that starts from a default, is replaced by any cached
 * copy, then by a remote fetch. initialize records the platform, applies the cache, refreshes and
 * then sets isInitialized; later refresh calls reuse that platform. A successful fetch is cached
 * and published with the same timestamp.
 */
package com.evnovia.app.core.bootstrap

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class BootstrapRepository @Inject constructor(
    private val remoteDataSource: BootstrapRemoteDataSource,
    private val cacheStore: BootstrapCacheStore,
) {
    private val refreshMutex = Mutex()
    private val _uiState = MutableStateFlow(
        BootstrapUiState(
            config = SeemaBootstrapConfig.default(),
            isConfigured = remoteDataSource.isConfigured(),
        ),
    )
    val uiState: StateFlow<BootstrapUiState> = _uiState.asStateFlow()

    @Volatile
    private var lastPlatform: String = "android"

    suspend fun initialize(isTv: Boolean) {
        val platform = if (isTv) "android_tv" else "android"
        lastPlatform = platform

        // A cache read that throws is treated like an empty cache, so startup still goes on to the
        // remote refresh.
        val cached = runCatching { cacheStore.read() }.getOrNull()
        if (cached != null) {
            _uiState.update {
                it.copy(
                    config = cached.config,
                    isConfigured = remoteDataSource.isConfigured(),
                    lastSyncedAtEpochMs = cached.lastSyncedAtEpochMs,
                )
            }
        }

        refresh(platform)
        // Set even when the refresh failed or was skipped, so it means startup finished, not that
        // sync succeeded.
        _uiState.update { it.copy(isInitialized = true) }
    }

    suspend fun refresh(platform: String = lastPlatform) {
        lastPlatform = platform
        // Checked outside the lock, so this early return never waits on a fetch already in
        // progress.
        if (!remoteDataSource.isConfigured()) {
            _uiState.update {
                it.copy(
                    isRefreshing = false,
                    isConfigured = false,
                    errorMessage = null,
                )
            }
            return
        }

        // Serializes fetches so two refreshes cannot interleave their isRefreshing and config
        // updates.
        refreshMutex.withLock {
            _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }

            runCatching {
                remoteDataSource.fetchBootstrapConfig(
                    packageName = "com.evnovia.app",
                    platform = platform,
                )
            }.onSuccess { freshConfig ->
                val now = System.currentTimeMillis()
                // A failed cache write is ignored; the fresh config still reaches the UI state.
                runCatching { cacheStore.write(freshConfig, now) }
                _uiState.update {
                    it.copy(
                        config = freshConfig,
                        isRefreshing = false,
                        isConfigured = true,
                        lastSyncedAtEpochMs = now,
                        errorMessage = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // Keeps the previous config and lastSyncedAtEpochMs, so the last good values
                    // stay visible beside the error.
                    it.copy(
                        isRefreshing = false,
                        isConfigured = true,
                        errorMessage = error.message ?: "Bootstrap sync failed",
                    )
                }
            }
        }
    }
}

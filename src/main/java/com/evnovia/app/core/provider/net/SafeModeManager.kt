/*
 * Keeps an observable safe-mode state in memory, backed by SafeModeStorage, which is loaded lazily
 * and written back after each change. Every mutating method holds one mutex, loads stored state if
 * not yet loaded, builds a new SafeModeState, publishes it to the StateFlow and persists it,
 * ignoring write failures. JS sandbox crashes inside a sliding time window can switch safe mode
 * on, plugin errors are only recorded per source, and only resetSafeMode switches it off.
 */
package com.evnovia.app.core.provider.net

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tracks JavaScript sandbox crashes and CloudStream plugin errors, and enters
 * "safe mode" once the configured crash threshold is reached within the time window.
 */
class SafeModeManager(
    private val storage: SafeModeStorage,
    private val crashThreshold: Int = DEFAULT_CRASH_THRESHOLD,
    private val windowMs: Long = DEFAULT_WINDOW_MS,
    private val clockMs: () -> Long = { System.currentTimeMillis() }
) {

    private val mutex = Mutex()
    private val _state = MutableStateFlow(SafeModeState())

    val state: StateFlow<SafeModeState> = _state.asStateFlow()

    @Volatile
    private var hydrated = false

    suspend fun ensureHydrated(): SafeModeState {
        // Fast path skips the lock once loaded; the check repeats under the mutex so concurrent
        // first callers read storage only once, and a failed read falls back to a default state.
        if (hydrated) return _state.value
        return mutex.withLock {
            if (!hydrated) {
                val persisted = runCatching { storage.read() }.getOrElse { SafeModeState() }
                _state.value = persisted
                hydrated = true
            }
            _state.value
        }
    }

    suspend fun isJsSandboxAllowed(): Boolean {
        return !ensureHydrated().isSafeModeActive
    }

    fun isSafeModeActiveNow(): Boolean = _state.value.isSafeModeActive

    /**
     * Returns true if safe mode is active after recording this crash.
     */
    suspend fun recordJsSandboxCrash(reason: String?): Boolean = mutex.withLock {
        // Mutex is not reentrant, so the load is inlined here rather than calling ensureHydrated,
        // which would suspend waiting on the lock this call already holds.
        if (!hydrated) {
            _state.value = runCatching { storage.read() }.getOrElse { SafeModeState() }
            hydrated = true
        }
        val now = clockMs()
        val cutoff = now - windowMs
        // Example with threshold 3 and a 60000 ms window: stored [10000, 50000] and now 65000 give
        // cutoff 5000, both kept plus now, size 3, so safe mode activates.
        val recent = _state.value.recentCrashTimestampsMs.filter { it >= cutoff } + now
        // Once active it stays active on later crashes until resetSafeMode.
        val activate = _state.value.isSafeModeActive || recent.size >= crashThreshold
        // Keeps at most threshold plus two timestamps; a null reason clears the previous one.
        val updated = SafeModeState(
            isSafeModeActive = activate,
            recentCrashTimestampsMs = recent.takeLast(crashThreshold + 2),
            lastCrashReason = reason?.take(240),
            cs3ErrorsBySourceId = _state.value.cs3ErrorsBySourceId
        )
        _state.value = updated
        // A failed write is ignored, so memory can run ahead of storage.
        runCatching { storage.write(updated) }
        activate
    }

    /**
     * Persist a CloudStream (.cs3) plugin error for a specific source/API.
     */
    suspend fun recordCs3PluginCrash(sourceId: String, reason: String?): Result<Unit> = mutex.withLock {
        if (!hydrated) {
            _state.value = runCatching { storage.read() }.getOrElse { SafeModeState() }
            hydrated = true
        }
        // Null or blank reasons become the default text.
        val safeReason = reason?.trim()?.ifEmpty { null } ?: "Plugin load failed"
        val trimmedReason = safeReason.take(240)

        val current = _state.value
        // A repeated sourceId overwrites its earlier error.
        val updated = current.copy(
            lastCrashReason = "[cs3:$sourceId] $trimmedReason".take(240),
            cs3ErrorsBySourceId = (current.cs3ErrorsBySourceId + (sourceId to trimmedReason))
        )
        _state.value = updated
        // The write's Result is returned, letting callers see a persistence failure.
        runCatching { storage.write(updated) }
    }

    /**
     * Clears a persisted CloudStream (.cs3) plugin error for the provided [sourceId].
     */
    suspend fun clearCs3PluginError(sourceId: String) = mutex.withLock {
        if (!hydrated) {
            _state.value = runCatching { storage.read() }.getOrElse { SafeModeState() }
            hydrated = true
        }
        val current = _state.value
        // Unknown source means nothing is written.
        if (!current.cs3ErrorsBySourceId.containsKey(sourceId)) return@withLock
        val updated = current.copy(
            cs3ErrorsBySourceId = current.cs3ErrorsBySourceId - sourceId
        )
        runCatching { storage.write(updated) }
        _state.value = updated
    }

    suspend fun resetSafeMode(): Result<Unit> = mutex.withLock {
        val cleared = SafeModeState(
            isSafeModeActive = false,
            recentCrashTimestampsMs = emptyList(),
            lastCrashReason = null,
            cs3ErrorsBySourceId = emptyMap()
        )
        _state.value = cleared
        // Marking loaded without reading stops a later lazy load from replacing the cleared state
        // with stored data.
        hydrated = true
        runCatching { storage.write(cleared) }
    }

    companion object {
        const val DEFAULT_CRASH_THRESHOLD = 3
        const val DEFAULT_WINDOW_MS = 60_000L
    }
}

/**
 * Context-scoped Preferences DataStore; the delegate returns the same instance on every access.
 */
internal val Context.safeModeDataStore by preferencesDataStore(
    name = "seema_provider_safe_mode",
)

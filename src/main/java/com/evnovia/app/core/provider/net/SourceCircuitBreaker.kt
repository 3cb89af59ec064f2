/*
 * Tracks the health of each source with a three-state circuit breaker and publishes it as a stream
 * of snapshots. Callers ask allowRequest before contacting a source, then report the outcome
 * through recordSuccess or recordFailure. These calls change an entry per id under one lock and
 * republish all entries to healthSnapshots. getSnapshot and effectivePriorityWeight read the same
 * entries to turn health into a routing weight, and reset or resetAll drop entries.
 */
package com.evnovia.app.core.provider.net

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SourceCircuitBreaker(
    private val failureThreshold: Int = DEFAULT_FAILURE_THRESHOLD,
    private val cooldownMs: Long = DEFAULT_COOLDOWN_MS,
    private val slowThresholdMs: Long = DEFAULT_SLOW_THRESHOLD_MS,
    private val clockMs: () -> Long = { System.currentTimeMillis() }
) {
    // Mutable record for one source, read and written only while holding lock.
    private data class InternalEntry(
        var state: CircuitState = CircuitState.CLOSED,
        var status: ProviderHealthStatus = ProviderHealthStatus.UNKNOWN,
        var failureStreak: Int = 0,
        var lastLatencyMs: Long? = null,
        var lastError: String? = null,
        var openedAtMs: Long? = null,
        var probeInFlight: Boolean = false,
        var updatedAtMs: Long = 0L
    ) {
        fun toSnapshot(sourceId: String): SourceHealthSnapshot = SourceHealthSnapshot(
            sourceId = sourceId,
            circuitState = state,
            status = status,
            lastLatencyMs = lastLatencyMs,
            failureStreak = failureStreak,
            lastError = lastError,
            openedAtEpochMs = openedAtMs,
            updatedAtEpochMs = updatedAtMs
        )
    }

    private val entries = ConcurrentHashMap<String, InternalEntry>()
    // One lock covers every multi-field update and each publish, so a snapshot never shows a
    // half-applied change.
    private val lock = Any()

    private val _healthSnapshots = MutableStateFlow<Map<String, SourceHealthSnapshot>>(emptyMap())
    val healthSnapshots: StateFlow<Map<String, SourceHealthSnapshot>> = _healthSnapshots.asStateFlow()

    fun allowRequest(sourceId: String): Boolean = synchronized(lock) {
        val now = clockMs()
        // A new entry made here shows up in healthSnapshots only at the next publish, because
        // CLOSED and HALF_OPEN paths do not publish.
        val entry = entries.getOrPut(sourceId) { InternalEntry(updatedAtMs = now) }

        return when (entry.state) {
            CircuitState.CLOSED -> true
            CircuitState.OPEN -> {
                // With cooldownMs 300000 and openedAt 1000, a call at 301000 gives a difference of
                // 300000, which meets the cooldown, so the entry moves to HALF_OPEN.
                val openedAt = entry.openedAtMs ?: 0L
                if (now - openedAt >= cooldownMs) {
                    entry.state = CircuitState.HALF_OPEN
                    // The caller that triggers the move becomes the single probe, and later
                    // callers are refused until that probe reports.
                    entry.probeInFlight = true
                    entry.updatedAtMs = now
                    publishLocked()
                    true
                } else {
                    false
                }
            }

            CircuitState.HALF_OPEN -> {
                // probeInFlight is cleared only by recordSuccess or recordFailure, so a probe
                // whose result is never recorded keeps this source refused.
                if (!entry.probeInFlight) {
                    entry.probeInFlight = true
                    entry.updatedAtMs = now
                    true
                } else {
                    false
                }
            }
        }
    }

    fun recordSuccess(sourceId: String, latencyMs: Long) {
        synchronized(lock) {
            val now = clockMs()
            val entry = entries.getOrPut(sourceId) { InternalEntry(updatedAtMs = now) }
            entry.state = CircuitState.CLOSED
            entry.failureStreak = 0
            entry.openedAtMs = null
            entry.probeInFlight = false
            entry.lastLatencyMs = latencyMs.coerceAtLeast(0L)
            entry.lastError = null
            // The raw latency decides the status: with the default threshold, 3000 gives SLOW and
            // 2999 gives OK.
            entry.status = if (latencyMs >= slowThresholdMs) ProviderHealthStatus.SLOW else ProviderHealthStatus.OK
            entry.updatedAtMs = now
            publishLocked()
        }
    }

    fun recordFailure(sourceId: String, errorMessage: String?, latencyMs: Long? = null) {
        synchronized(lock) {
            val now = clockMs()
            val entry = entries.getOrPut(sourceId) { InternalEntry(updatedAtMs = now) }
            entry.failureStreak += 1
            entry.probeInFlight = false
            entry.lastLatencyMs = latencyMs?.coerceAtLeast(0L) ?: entry.lastLatencyMs
            // The stored message is cut to 300 characters, and a null message is replaced by fixed
            // text.
            entry.lastError = errorMessage?.take(300) ?: "Unknown provider error"
            entry.updatedAtMs = now

            when {
                // A failed half-open probe reopens the circuit at once. When closed, it opens only
                // when the streak reaches the threshold: with 3, failures one and two mark SLOW
                // and the third marks DOWN.
                entry.state == CircuitState.HALF_OPEN || entry.failureStreak >= failureThreshold -> {
                    entry.state = CircuitState.OPEN
                    entry.openedAtMs = now
                    entry.status = ProviderHealthStatus.DOWN
                }
                else -> {
                    entry.status = ProviderHealthStatus.SLOW
                }
            }

            publishLocked()
        }
    }

    fun getSnapshot(sourceId: String): SourceHealthSnapshot = synchronized(lock) {
        val now = clockMs()
        val entry = entries[sourceId] ?: return SourceHealthSnapshot(sourceId = sourceId)

        // Reports HALF_OPEN once the cooldown has passed without changing the stored state,
        // matching what allowRequest would do next. An unknown id gets a default snapshot and
        // nothing is stored.
        val effectiveState = when {
            entry.state == CircuitState.OPEN && entry.openedAtMs != null && now - entry.openedAtMs!! >= cooldownMs ->
                CircuitState.HALF_OPEN
            else -> entry.state
        }

        entry.toSnapshot(sourceId).copy(circuitState = effectiveState)
    }

    /**
     * Runtime router weight. Lower value means lower priority.
     */
    fun effectivePriorityWeight(sourceId: String, basePriorityWeight: Double): Double {
        val snapshot = getSnapshot(sourceId)
        // With a base of 1.0, CLOSED with SLOW gives 0.7. With a base of 0.4, OPEN gives 0.04,
        // which is then raised to 0.05.
        val adjusted = when (snapshot.circuitState) {
            CircuitState.CLOSED -> when (snapshot.status) {
                ProviderHealthStatus.UNKNOWN -> basePriorityWeight
                ProviderHealthStatus.OK -> basePriorityWeight
                ProviderHealthStatus.SLOW -> basePriorityWeight * 0.7
                ProviderHealthStatus.DOWN -> basePriorityWeight * 0.25
            }
            CircuitState.OPEN -> basePriorityWeight * 0.1
            CircuitState.HALF_OPEN -> basePriorityWeight * 0.5
        }
        // The floor keeps every source selectable with a weight above zero.
        return adjusted.coerceAtLeast(0.05)
    }

    fun reset(sourceId: String) {
        synchronized(lock) {
            entries.remove(sourceId)
            publishLocked()
        }
    }

    fun resetAll() {
        synchronized(lock) {
            entries.clear()
            publishLocked()
        }
    }

    private fun publishLocked() {
        // Publishes stored states as they are, so an OPEN entry past its cooldown still shows OPEN
        // here, unlike in getSnapshot.
        _healthSnapshots.value = entries.mapValues { (id, entry) -> entry.toSnapshot(id) }
    }

    companion object {
        const val DEFAULT_FAILURE_THRESHOLD = 3
        const val DEFAULT_COOLDOWN_MS = 5 * 60 * 1000L // 5 minutes
        const val DEFAULT_SLOW_THRESHOLD_MS = 3000L
    }
}

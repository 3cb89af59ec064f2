/*
 * Holds one source's health at a point in time: circuit state, provider status, latency, failure
 * streak, last error and timestamps.
 */
package com.evnovia.app.core.provider.net

data class SourceHealthSnapshot(
    val sourceId: String,
    val circuitState: CircuitState = CircuitState.CLOSED,
    val status: ProviderHealthStatus = ProviderHealthStatus.UNKNOWN,
    val lastLatencyMs: Long? = null,
    val failureStreak: Int = 0,
    val lastError: String? = null,
    val openedAtEpochMs: Long? = null,
    val updatedAtEpochMs: Long = 0L
)

package com.evnovia.app.core.provider.registry

/**
 * Outcome of one source call: success, circuit-breaker skip, item count, latency and error.
 */
data class SourceCallDiagnostic(
    val sourceId: String,
    val sourceKey: String,
    val succeeded: Boolean,
    val skippedByCircuitBreaker: Boolean = false,
    val itemCount: Int = 0,
    val latencyMs: Long = 0L,
    val errorMessage: String? = null,
)

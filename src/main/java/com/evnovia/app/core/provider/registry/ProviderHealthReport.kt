/*
 * Immutable health result for one provider: overall status and total latency, plus results from
 * each probed stage.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.provider.net.ProviderHealthStatus

/**
 * errorSummary defaults to null, so callers may leave it out.
 */
data class ProviderHealthReport(
    val sourceId: String,
    val internalName: String,
    val displayName: String,
    val adapterType: String,
    val overallStatus: ProviderHealthStatus,
    val totalLatencyMs: Long,
    val stages: List<ProviderStageProbe>,
    val errorSummary: String? = null
)

package com.evnovia.app.core.provider.registry

/**
 * Result of one provider diagnostic stage.
 */
data class ProviderStageProbe(
    val stageName: String,
    val passed: Boolean,
    val latencyMs: Long,
    val detail: String,
)

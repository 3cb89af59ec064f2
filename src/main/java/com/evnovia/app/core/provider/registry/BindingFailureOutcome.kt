package com.evnovia.app.core.provider.registry

/** Returned by [BindingRemoteGateway.reportBindingFailure]. */
data class BindingFailureOutcome(
    val found: Boolean = false,
    val failCount: Int = 0,
    val expired: Boolean = false,
    val isProtected: Boolean = false,
    val debounced: Boolean = false
)

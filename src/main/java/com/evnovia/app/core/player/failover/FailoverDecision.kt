package com.evnovia.app.core.player.failover

import com.evnovia.app.core.provider.model.ProviderStreamLink

/** Outcome of a failover decision. */
sealed interface FailoverDecision {

    /** Switch playback to [nextLink], resuming at [resumePositionMs]. */
    data class SwitchTo(
        val nextLink: ProviderStreamLink,
        val resumePositionMs: Long,
        val previousServerName: String,
        val isManual: Boolean = false,
    ) : FailoverDecision

    /** All candidates exhausted. */
    data class Exhausted(
        val attempts: Int,
        val lastError: String,
    ) : FailoverDecision
}

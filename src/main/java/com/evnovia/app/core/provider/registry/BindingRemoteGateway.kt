/*
 * Declares remote operations for checking authentication, fetching active bindings, reporting
 * binding failures and writing bindings between a canonical id and a source.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.merge.BindingMatchMethod

/**
 * Remote operations on media source bindings.
 */
interface BindingRemoteGateway {
    fun isAuthenticated(): Boolean
    suspend fun fetchActiveBindings(canonicalId: String): List<MediaSourceBindingRecord>
    suspend fun reportBindingFailure(canonicalId: String, sourceId: String): BindingFailureOutcome
    /**
     * Returns a Boolean success flag; the binding's ttlDays is 7 when a caller leaves it out.
     */
    suspend fun upsertBinding(
        canonicalId: String,
        sourceId: String,
        externalUrl: String,
        externalId: String?,
        confidenceScore: Double,
        matchMethod: BindingMatchMethod,
        ttlDays: Int = 7
    ): Boolean
}

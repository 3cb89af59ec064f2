package com.evnovia.app.core.catalog

import com.evnovia.app.core.merge.UnifiedMediaCard

/**
 * Remote source of canonical media cards.
 */
interface CanonicalMediaRemoteGateway {
    /** Single resolved title by its canonical id. */
    suspend fun fetchByCanonicalId(canonicalId: String): UnifiedMediaCard?

    /** Short list of titles matching the given prefix. */
    suspend fun suggestByPrefix(query: String, limit: Int = 8): List<UnifiedMediaCard>
}

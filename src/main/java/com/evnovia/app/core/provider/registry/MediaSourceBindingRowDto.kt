/*
 * Holds one serialized row binding a canonical id to a source's external URL, with match
 * confidence, method, failure count and optional expiry under snake_case keys.
 */
package com.evnovia.app.core.provider.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If these keys are missing when a row is decoded, kotlinx uses confidence 1.0, match method
 * "fuzzy_verified" and fail count 0.
 */
@Serializable
internal data class MediaSourceBindingRowDto(
    @SerialName("canonical_id") val canonicalId: String,
    @SerialName("source_id") val sourceId: String,
    @SerialName("external_url") val externalUrl: String,
    @SerialName("external_id") val externalId: String? = null,
    @SerialName("confidence_score") val confidenceScore: Double = 1.0,
    @SerialName("match_method") val matchMethod: String = "fuzzy_verified",
    @SerialName("fail_count") val failCount: Int = 0,
    @SerialName("expires_at") val expiresAt: String? = null
)

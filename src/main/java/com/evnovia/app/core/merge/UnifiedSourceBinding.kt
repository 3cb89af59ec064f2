/*
 * Serializable counterpart of UnifiedEpisodeSourceRef without its audio hint, adding a match
 * confidence, match method, optional rank and playable URL.
 */
package com.evnovia.app.core.merge

import kotlinx.serialization.Serializable

/**
 * The plugin-generated serializer requires every property type, BindingMatchMethod included, to be
 * serializable too.
 */
@Serializable
data class UnifiedSourceBinding(
    val sourceKey: String,
    val sourceId: String? = null,
    val externalUrl: String,
    val externalId: String? = null,
    val confidenceScore: Double,
    val matchMethod: BindingMatchMethod,
    val rank: Int? = null,
    val priorityWeight: Double = 1.0,
    val playableUrl: String? = null,
)

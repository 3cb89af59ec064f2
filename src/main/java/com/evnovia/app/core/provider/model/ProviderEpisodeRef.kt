/*
 * Serializable reference to a provider's media item, with optional IDs, season and episode
 * numbers, and per-source URLs.
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

/**
 * Input that omits the defaulted fields still decodes.
 */
@Serializable
data class ProviderEpisodeRef(
    val canonicalId: String,
    val mediaType: SeemaMediaType,
    val externalUrl: String,
    val externalId: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val sourceExternalUrls: Map<String, String> = emptyMap(),
)

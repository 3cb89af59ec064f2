/*
 * Holds one episode's data as a serializable value: season and episode numbers, optional Arabic
 * and English titles, a thumbnail with its request headers, and an external link.
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

/**
 * Only seasonNumber, episodeNumber and externalUrl lack defaults, so decoding fails without them,
 * while every other field may be absent.
 */
@Serializable
data class ProviderEpisode(
    val seasonNumber: Int,
    val episodeNumber: Int,
    val titleAr: String? = null,
    val titleEn: String? = null,
    val overview: String? = null,
    val thumbnailUrl: String? = null,
    val thumbnailHeaders: Map<String, String> = emptyMap(),
    val runtimeMinutes: Int? = null,
    val externalUrl: String,
    val externalId: String? = null,
    val isDubbed: Boolean = false,
    val isSubbed: Boolean = false,
    val airDate: String? = null
)

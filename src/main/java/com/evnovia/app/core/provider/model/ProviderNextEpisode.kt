/*
 * Serializable next-episode record: season and episode numbers are required; all other fields
 * default to null.
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

@Serializable
data class ProviderNextEpisode(
    val seasonNumber: Int,
    val episodeNumber: Int,
    val airDate: String? = null,
    val nameAr: String? = null,
    val nameEn: String? = null,
    val stillUrl: String? = null
)

/*
 * Holds the details a provider gives for one media item as an immutable, serializable value; only
 * externalUrl is required, and every other field falls back to null, an empty list or map, false,
 * or SeemaMediaType.MOVIE.
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization each property with a default is optional when decoding, so input
 * carrying only externalUrl still decodes, with missing lists empty rather than null and a missing
 * mediaType read as MOVIE.
 */
@Serializable
data class ProviderMediaDetails(
    val externalUrl: String,
    val externalId: String? = null,
    val mediaType: SeemaMediaType = SeemaMediaType.MOVIE,
    val titleAr: String? = null,
    val titleEn: String? = null,
    val altTitles: List<String> = emptyList(),
    val overviewAr: String? = null,
    val overviewEn: String? = null,
    val releaseYear: Int? = null,
    val tmdbId: Int? = null,
    val imdbId: String? = null,
    val posterUrl: String? = null,
    val posterHeaders: Map<String, String> = emptyMap(),
    val backdropUrl: String? = null,
    val logoUrl: String? = null,
    val trailerUrl: String? = null,
    val rating: Double? = null,
    val genres: List<String> = emptyList(),
    val cast: List<String> = emptyList(),
    val castMembers: List<ProviderCastMember> = emptyList(),
    val seasons: List<ProviderSeason> = emptyList(),
    val recommendations: List<ProviderSourceItem> = emptyList(),
    val nextAiringEpochMs: Long? = null,
    val seriesStatus: String? = null,
    val inProduction: Boolean = false,
    val nextEpisodeToAir: ProviderNextEpisode? = null,
    val comingSoon: Boolean = false,
    val trailers: List<String> = emptyList(),
    val playableEpisodeRef: ProviderEpisodeRef? = null,
    val originalLanguage: String? = null,
    val runtimeMinutes: Int? = null,
)

package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

/**
 * Serializable data model for an item returned by a provider source.
 * Only [externalUrl] and [title] are required; every other field has a
 * default, so it may be absent from the serialized form.
 */
@Serializable
data class ProviderSourceItem(
    val sourceId: String = "",
    val sourceKey: String = "",
    val sourcePriorityWeight: Double = 1.0,

    val externalUrl: String,
    val externalId: String? = null,

    val mediaType: SeemaMediaType = SeemaMediaType.MOVIE,

    val title: String,
    val titleAr: String? = null,
    val titleEn: String? = null,
    val altTitles: List<String> = emptyList(),

    val overviewAr: String? = null,
    val overviewEn: String? = null,

    val releaseYear: Int? = null,
    val tmdbId: Int? = null,
    val imdbId: String? = null,

    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val logoUrl: String? = null,
    val trailerUrl: String? = null,

    val rating: Double? = null,
    val genres: List<String> = emptyList(),
    val cast: List<String> = emptyList(),

    val rank: Int? = null,
    val quality: String? = null,

    val extraHeaders: Map<String, String> = emptyMap(),

    val originalLanguage: String? = null,
    val runtimeMinutes: Int? = null,
)

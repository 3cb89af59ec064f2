package com.evnovia.app.core.merge

import com.evnovia.app.core.provider.model.SeemaMediaType

/**
 * Per-source description of a title, used as input when merging entities across sources.
 */
data class MergeableEntityInput(
    val sourceKey: String = "",
    val sourceId: String? = null,
    val sourcePriorityWeight: Double = 1.0,
    val externalUrl: String = "",
    val externalId: String? = null,       // per-source provider id
    val mediaType: SeemaMediaType,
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
    val tmdbPosterHash: String? = null,
    val rating: Double? = null,
    val genres: List<String> = emptyList(),
    val cast: List<String> = emptyList(),
    val rank: Int? = null,
    val quality: String? = null,
    /** HTTP headers to send when loading the poster image. Empty when none are needed. */
    val posterHeaders: Map<String, String> = emptyMap(),
    /** Original-language hint. Optional; null when unknown. */
    val originalLanguage: String? = null,
    /** Runtime in minutes. Optional; null when unknown. */
    val runtimeMinutes: Int? = null,
)

/*
 * Holds one media item as an immutable, serializable record: identifiers, Arabic and English
 * titles and overviews, artwork and trailer URLs, scores, cast and its source bindings.
 */
package com.evnovia.app.core.merge

import com.evnovia.app.core.provider.model.ProviderCastMember
import com.evnovia.app.core.provider.model.SeemaMediaType
import kotlinx.serialization.Serializable

/**
 * Only canonicalId, mediaType, displayTitleAr and displayTitleEn lack defaults, so decoding needs
 * all four; any other missing field becomes null, empty or zero. Generated equality compares every
 * field, lists and maps included.
 */
@Serializable
data class UnifiedMediaCard(
    val canonicalId: String,
    val mediaType: SeemaMediaType,
    val tmdbId: Int? = null,
    val imdbId: String? = null,
    val titleAr: String? = null,
    val titleEn: String? = null,
    val displayTitleAr: String,
    val displayTitleEn: String,
    val overviewAr: String? = null,
    val overviewEn: String? = null,
    val posterUrl: String? = null,
    val tmdbPosterHash: String? = null,
    val backdropUrl: String? = null,
    val logoUrl: String? = null,
    val trailerUrl: String? = null,
    val releaseYear: Int? = null,
    val rating: Double? = null,
    val genres: List<String> = emptyList(),
    val altTitles: List<String> = emptyList(),
    val cast: List<String> = emptyList(),
    val castMembers: List<ProviderCastMember> = emptyList(),
    val rrfScore: Double = 0.0,
    val sourceCount: Int = 0,
    val sourceBindings: List<UnifiedSourceBinding> = emptyList(),
    val qualityLabel: String? = null,
    val posterHeaders: Map<String, String> = emptyMap(),
    val originalLanguage: String? = null,
    val runtimeMinutes: Int? = null,
)

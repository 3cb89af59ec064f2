/*
 * Decodes a catalog row from JSON with snake_case keys and turns it into a UnifiedMediaCard for
 * the rest of the app. Every property except canonical_id has a default, so rows with missing keys
 * still decode to nulls or empty lists.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaMediaType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only canonicalId has no default, so decoding fails only when canonical_id is absent. A missing
 * media_type becomes "movie", and missing genres or alt_titles become empty lists.
 */
@Serializable
data class CanonicalMediaRowDto(
    @SerialName("canonical_id") val canonicalId: String,
    @SerialName("media_type") val mediaType: String = "movie",
    @SerialName("tmdb_id") val tmdbId: Int? = null,
    @SerialName("imdb_id") val imdbId: String? = null,
    @SerialName("title_ar") val titleAr: String? = null,
    @SerialName("title_en") val titleEn: String? = null,
    @SerialName("alt_titles") val altTitles: List<String> = emptyList(),
    @SerialName("overview_ar") val overviewAr: String? = null,
    @SerialName("overview_en") val overviewEn: String? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("tmdb_poster_hash") val tmdbPosterHash: String? = null,
    @SerialName("backdrop_url") val backdropUrl: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("release_year") val releaseYear: Int? = null,
    @SerialName("rating") val rating: Double? = null,
    @SerialName("genres") val genres: List<String> = emptyList(),
    @SerialName("trailer_url") val trailerUrl: String? = null,
) {
    /**
     * Ids, releaseYear, rating, genres and altTitles are copied as they are, and list entries are
     * not checked for blanks. Non-blank strings keep their surrounding whitespace, so " Dune "
     * stays " Dune ".
     */
    fun toUnifiedMediaCard(): UnifiedMediaCard {
        // The wire string, which is "movie" when the key was absent, is mapped to the typed enum
        // here, once, before the card is built.
        val type = SeemaMediaType.fromWire(mediaType)
        // Blank strings become null so callers see a single empty state. displayTitleAr tries
        // Arabic, then English, then canonicalId, and displayTitleEn tries English first, so both
        // are never null. With titleAr "  " and titleEn "Dune", both resolve to "Dune".
        return UnifiedMediaCard(
            canonicalId = canonicalId,
            mediaType = type,
            tmdbId = tmdbId,
            imdbId = imdbId,
            titleAr = titleAr?.takeIf { it.isNotBlank() },
            titleEn = titleEn?.takeIf { it.isNotBlank() },
            displayTitleAr = titleAr?.takeIf { it.isNotBlank() } ?: titleEn?.takeIf { it.isNotBlank() } ?: canonicalId,
            displayTitleEn = titleEn?.takeIf { it.isNotBlank() } ?: titleAr?.takeIf { it.isNotBlank() } ?: canonicalId,
            overviewAr = overviewAr?.takeIf { it.isNotBlank() },
            overviewEn = overviewEn?.takeIf { it.isNotBlank() },
            posterUrl = posterUrl?.takeIf { it.isNotBlank() },
            tmdbPosterHash = tmdbPosterHash?.takeIf { it.isNotBlank() },
            backdropUrl = backdropUrl?.takeIf { it.isNotBlank() },
            logoUrl = logoUrl?.takeIf { it.isNotBlank() },
            trailerUrl = trailerUrl?.takeIf { it.isNotBlank() },
            releaseYear = releaseYear,
            rating = rating,
            genres = genres,
            altTitles = altTitles,
        )
    }
}

/*
 * Immutable record pairing an indexed input entity with its NormalizedMediaTitle and extra title,
 * identifier, genre, cast and rating fields.
 */
package com.evnovia.app.core.merge

data class PreparedEntity(
    val index: Int,
    val input: MergeableEntityInput,
    val norm: NormalizedMediaTitle,
    val titleArNorm: String,
    val titleEnNorm: String,
    val translitEn: String,
    val phoneticAr: String,
    val phoneticEn: String,
    val altTitlesNorm: List<String>,
    val year: Int?,
    val tmdbId: Int?,
    val imdbId: String?,
    val posterHash: String?,
    val genresSet: Set<String>,
    val castSet: Set<String>,
    val rating: Double?,
)

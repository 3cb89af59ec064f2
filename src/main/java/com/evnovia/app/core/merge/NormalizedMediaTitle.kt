/*
 * Immutable value pairing a raw title with several string forms and optional year, season,
 * episode, sequel, type and audio hints.
 */
package com.evnovia.app.core.merge

import com.evnovia.app.core.provider.model.SeemaMediaType

/**
 * As a data class, equality and hashCode cover every field, rawTitle included.
 */
data class NormalizedMediaTitle(
    val rawTitle: String,
    val normalizedFull: String,
    val titleArNorm: String,
    val titleEnNorm: String,
    val translitEn: String,
    val phoneticSkeleton: String,
    val year: Int?,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val sequelNumber: Int?,
    val typeHint: SeemaMediaType?,
    val audioHint: AudioHint?,
)

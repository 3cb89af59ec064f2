/*
 * Holds one episode's numbers and optional descriptive fields together with references to its
 * sources.
 */
package com.evnovia.app.core.merge

/**
 * Only seasonNumber and episodeNumber must be given; sources defaults to an empty list.
 */
data class UnifiedEpisode(
    val seasonNumber: Int,
    val episodeNumber: Int,
    val titleAr: String? = null,
    val titleEn: String? = null,
    val overviewAr: String? = null,
    val overviewEn: String? = null,
    val stillUrl: String? = null,
    val thumbnailHeaders: Map<String, String> = emptyMap(),
    val airDate: String? = null,
    val runtimeMinutes: Int? = null,
    val sources: List<UnifiedEpisodeSourceRef> = emptyList(),
)

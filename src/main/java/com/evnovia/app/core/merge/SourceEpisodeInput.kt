/*
 * Carries one episode entry from a single source, with season, episode and link required and
 * descriptive fields optional.
 */
package com.evnovia.app.core.merge

/**
 * Only sourceKey, seasonNumber, episodeNumber and externalUrl lack defaults; priorityWeight
 * defaults to 1.0.
 */
data class SourceEpisodeInput(
    val sourceKey: String,
    val sourceId: String? = null,
    val priorityWeight: Double = 1.0,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val externalUrl: String,
    val externalId: String? = null,
    val titleAr: String? = null,
    val titleEn: String? = null,
    val overviewAr: String? = null,
    val overviewEn: String? = null,
    val stillUrl: String? = null,
    val thumbnailHeaders: Map<String, String> = emptyMap(),
    val airDate: String? = null,
    val runtimeMinutes: Int? = null,
    val audioHint: AudioHint? = null,
)

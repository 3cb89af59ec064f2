package com.evnovia.app.core.merge

/**
 * One raw source row for a single logical episode.
 */
data class UnifiedEpisodeSourceRef(
    val sourceKey: String,
    val sourceId: String? = null,
    val externalUrl: String,
    val externalId: String? = null,
    val audioHint: AudioHint? = null,
    val priorityWeight: Double = 1.0,
)

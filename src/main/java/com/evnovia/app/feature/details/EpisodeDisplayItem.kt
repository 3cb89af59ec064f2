/*
 * Pairs a unified episode with optional guest history entry, a watched flag and a progress
 * fraction, defaulting to unwatched.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.merge.UnifiedEpisode

data class EpisodeDisplayItem(
    val episode: UnifiedEpisode,
    val watchProgress: GuestHistoryItemDto? = null,
    val isWatched: Boolean = false,
    val progressFraction: Float = 0f,
)

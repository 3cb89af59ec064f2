/*
 * Holds the next episode, its countdown seconds and preload state.
 */
package com.evnovia.app.feature.player

import com.evnovia.app.core.merge.UnifiedEpisode

data class AutoNextUiState(
    val nextEpisode: UnifiedEpisode,
    val secondsRemaining: Int,
    val isPreloaded: Boolean,
)

/*
 * Holds what playback needs to open an episode: the merged card, the episode reference, any chosen
 * and resolved stream links, the episode list and the offline subtitle details.
 */
package com.evnovia.app.core.navigation

import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderStreamLink

/**
 * If only card and episodeRef are given, isResolvingStreams defaults to true.
 */
data class StreamPlaybackRequest(
    val card: UnifiedMediaCard,
    val episodeRef: ProviderEpisodeRef,
    val selectedLink: ProviderStreamLink? = null,
    val allResolvedLinks: List<ProviderStreamLink> = emptyList(),
    val episodes: List<UnifiedEpisode> = emptyList(),
    // Streams are still being resolved when nothing has been selected or found yet.
    val isResolvingStreams: Boolean = selectedLink == null && allResolvedLinks.isEmpty(),
    val isOfflinePlayback: Boolean = false,
    val offlineLocalSubtitlePath: String? = null,
    val offlineLocalSubtitleLabel: String? = null
)

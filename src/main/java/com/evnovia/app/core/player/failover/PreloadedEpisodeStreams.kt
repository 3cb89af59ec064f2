package com.evnovia.app.core.player.failover

import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderStreamLink

/**
 * Result of pre-fetching the next episode's available stream links while the
 * user is still watching the current one. Surfaced by [NextEpisodePreloader]
 * so the player can autoplay the next episode without any blocking fetch.
 */
data class PreloadedEpisodeStreams(
    val episode: UnifiedEpisode,
    val episodeRef: ProviderEpisodeRef,
    val links: List<ProviderStreamLink>,
)

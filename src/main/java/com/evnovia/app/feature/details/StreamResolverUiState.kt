/*
 * Immutable snapshot of a stream-resolution flow for one episode; the defaults describe a closed,
 * idle state with no links, request or error.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderStreamLink

/**
 * Every field is a val, so each change goes through copy() and yields a new instance.
 */
data class StreamResolverUiState(
    val isOpen: Boolean = false,
    val targetEpisode: UnifiedEpisode? = null,
    val episodeRef: ProviderEpisodeRef? = null,
    val isLoading: Boolean = false,
    val links: List<ProviderStreamLink> = emptyList(),
    val activePlaybackRequest: StreamPlaybackRequest? = null,
    val progressSavedFeedback: Boolean = false,
    val errorMessage: String? = null,
)

/*
 * Holds everything a media details screen shows as one immutable value, and the defaults describe
 * loading with no details, no error and no season picked.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.catalog.UnifiedMediaDetails
import com.evnovia.app.core.navigation.StreamPlaybackRequest

/**
 * All properties are vals, so any change goes through copy; the resolver and download picker
 * sub-states start from their own defaults, and selectedChunkIndex begins at zero.
 */
data class DetailsUiState(
    val canonicalId: String = "",
    val isLoading: Boolean = true,
    val details: UnifiedMediaDetails? = null,
    val selectedSeason: Int? = null,
    val selectedChunkIndex: Int = 0,
    val audioFilter: EpisodeAudioFilter = EpisodeAudioFilter.ALL,
    val sortMode: EpisodeSortMode = EpisodeSortMode.EPISODE_ASC,
    val selectedTab: DetailsPhoneTab = DetailsPhoneTab.EPISODES,
    val isTvEpisodeDrawerOpen: Boolean = false,
    val errorMessage: String? = null,
    val streamResolver: StreamResolverUiState = StreamResolverUiState(),
    val downloadPicker: DownloadPickerUiState = DownloadPickerUiState(),
    val pendingDirectPlaybackRequest: StreamPlaybackRequest? = null
)

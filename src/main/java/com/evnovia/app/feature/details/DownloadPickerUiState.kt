package com.evnovia.app.feature.details

import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.provider.model.ProviderStreamLink

/** Download picker state (provider [ProviderStreamLink] list). */
data class DownloadPickerUiState(
    val isOpen: Boolean = false,
    val targetEpisode: UnifiedEpisode? = null,
    val isResolving: Boolean = false,
    val links: List<ProviderStreamLink> = emptyList(),
    val errorMessage: String? = null,
    val showLockedDialog: Boolean = false,
    val downloadStartedMessage: Boolean = false,
)

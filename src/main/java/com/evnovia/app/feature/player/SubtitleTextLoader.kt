package com.evnovia.app.feature.player

import com.evnovia.app.core.provider.model.ProviderSubtitleTrack

private class SubtitleTextLoader(
    private val viewModel: PlayerViewModel,
    private val activeTrack: ProviderSubtitleTrack,
) {
    /**
     * Download failures propagate to the caller; nothing here catches or retries.
     */
    suspend fun load(): String = viewModel.onlineSubtitleRepository.downloadSubtitleText(activeTrack.url)
}

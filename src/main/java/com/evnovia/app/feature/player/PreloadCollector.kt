package com.evnovia.app.feature.player

import com.evnovia.app.core.player.failover.PreloadedEpisodeStreams
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class PreloadCollector(private val viewModel: PlayerViewModel) : FlowCollector<PreloadedEpisodeStreams?> {
    override suspend fun emit(value: PreloadedEpisodeStreams?) {
        viewModel._uiState.update { state ->
            // The preload only counts when it matches the upcoming episode and has links.
            val ready = value != null && state.nextEpisode != null &&
                value.episode.seasonNumber == state.nextEpisode.seasonNumber &&
                value.episode.episodeNumber == state.nextEpisode.episodeNumber &&
                value.links.isNotEmpty()
            // A null or mismatched preload clears nextReady. autoNextState stays null when absent;
            // otherwise its ready flag mirrors nextReady.
            state.copy(
                nextReady = ready,
                autoNextState = state.autoNextState?.copy(ready = ready)
            )
        }
    }
}

package com.evnovia.app.feature.player

import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class QualityCollector(private val viewModel: PlayerViewModel) : FlowCollector<PreferredPlaybackQuality> {
    override suspend fun emit(value: PreferredPlaybackQuality) {
        // The coordinator is updated first so the candidates read below reflect the new quality;
        // with no coordinator, existing links stay.
        viewModel.failoverCoordinator?.updatePreferredQuality(value)
        viewModel._uiState.update {
            it.copy(
                preferredQuality = value,
                candidateLinks = viewModel.failoverCoordinator?.candidates ?: it.candidateLinks
            )
        }
    }
}

package com.evnovia.app.feature.player

import com.evnovia.app.core.player.subtitles.SubtitleStyleState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class StyleCollector(private val viewModel: PlayerViewModel) : FlowCollector<SubtitleStyleState> {
    override suspend fun emit(value: SubtitleStyleState) {
        // Each emission replaces only subtitleStyle; every other UI state field is copied
        // unchanged.
        viewModel._uiState.update { it.copy(subtitleStyle = value) }
    }
}

/*
 * Draws the episode controls bar inside a box with horizontal padding. The seasons, the selected
 * season and the range chunks come from the caller, while the selected chunk index, audio filter
 * and sort mode are read from the current details UI state. Each callback on the bar is a small
 * function class that forwards to one DetailsViewModel method. These objects are kept across
 * recompositions with remember keyed on the view model, so a new one is made only when the view
 * model instance changes.
 */
package com.evnovia.app.feature.details

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun EpisodeControlsItem(
    seasons: List<Int>,
    selectedSeason: Int?,
    rangeChunks: List<EpisodeRangeChunk>,
    detailsViewModel: DetailsViewModel,
    uiState: State<DetailsUiState>
) {
    Box(modifier = Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
        // Reading uiState.value inside this content subscribes it to the state, so any change to
        // the details state recomposes the bar.
        val detailsState = uiState.value
        val selectedChunkIndex = detailsState.selectedChunkIndex
        val audioFilter = detailsState.audioFilter
        val sortMode = detailsState.sortMode
        // The unnamed null fills the countdown parameter after sortMode. It compiles only while
        // every named argument before it stays in declaration order.
        EpisodeControlsBar(
            seasons = seasons,
            selectedSeason = selectedSeason,
            chunks = rangeChunks,
            selectedChunkIndex = selectedChunkIndex,
            audioFilter = audioFilter,
            sortMode = sortMode,
            null,
            onSelectSeason = remember(detailsViewModel) { SelectSeasonRef(detailsViewModel) },
            onSelectChunk = remember(detailsViewModel) { SelectChunkRef(detailsViewModel) },
            onSelectAudioFilter = remember(detailsViewModel) { AudioFilterRef(detailsViewModel) },
            onSelectSortMode = remember(detailsViewModel) { SortModeRef(detailsViewModel) }
        )
    }

}

/**
 * Forwards a picked season number to selectSeason.
 */
private class SelectSeasonRef(private val viewModel: DetailsViewModel) : (Int) -> Unit {
    override fun invoke(seasonNumber: Int) {
        viewModel.selectSeason(seasonNumber)
    }
}

/**
 * Forwards the picked range chunk's index to selectChunk.
 */
private class SelectChunkRef(private val viewModel: DetailsViewModel) : (Int) -> Unit {
    override fun invoke(chunkIndex: Int) {
        viewModel.selectChunk(chunkIndex)
    }
}

/**
 * Forwards the chosen filter to setAudioFilter.
 */
private class AudioFilterRef(private val viewModel: DetailsViewModel) : (EpisodeAudioFilter) -> Unit {
    override fun invoke(filter: EpisodeAudioFilter) {
        viewModel.setAudioFilter(filter)
    }
}

private class SortModeRef(private val viewModel: DetailsViewModel) : (EpisodeSortMode) -> Unit {
    override fun invoke(sortMode: EpisodeSortMode) {
        viewModel.setSortMode(sortMode)
    }
}

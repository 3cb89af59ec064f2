package com.evnovia.app.feature.details

import com.evnovia.app.core.provider.model.ProviderStreamLink
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StreamResolverStopHandler(
    private val viewModel: DetailsViewModel,
) {
    suspend fun handle(collector: FlowCollector<ProviderStreamLink>, e: Throwable) {
        // Clears isLoading only, so links and any errorMessage already set stay as they are.
        viewModel._uiState.update { it.copy(streamResolver = it.streamResolver.copy(isLoading = false)) }
    }
}

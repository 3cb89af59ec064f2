/*
 * Records a stream resolution failure in the view model's UI state, clearing isLoading and setting
 * the resolver's error message.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.provider.model.ProviderStreamLink
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StreamResolverErrorHandler(
    private val viewModel: DetailsViewModel,
) {
    suspend fun handle(collector: FlowCollector<ProviderStreamLink>, err: Throwable) {
        // Uses the exception's simple class name when it has no message.
        viewModel._uiState.update {
            it.copy(
                streamResolver = it.streamResolver.copy(
                    isLoading = false,
                    errorMessage = err.message ?: err.javaClass.simpleName,
                ),
            )
        }
    }
}

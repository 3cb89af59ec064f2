/*
 * Records a failed download link resolution in the view model's UI state, clearing isResolving and
 * setting the picker's error message.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.provider.model.ProviderStreamLink
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DownloadErrorHandler(
    private val viewModel: DetailsViewModel,
) {
    suspend fun handle(collector: FlowCollector<ProviderStreamLink>, err: Throwable) {
        // A null message falls back to the exception's simple class name.
        viewModel._uiState.update {
            it.copy(
                downloadPicker = it.downloadPicker.copy(
                    isResolving = false,
                    errorMessage = err.message ?: err.javaClass.simpleName,
                ),
            )
        }
    }
}

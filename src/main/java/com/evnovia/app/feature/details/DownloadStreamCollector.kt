/*
 * Gathers download stream links as they arrive and republishes the whole ranked list to the
 * download picker after each one.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DownloadStreamCollector(
    private val collected: ArrayList<ProviderStreamLink>,
    private val viewModel: DetailsViewModel,
) : FlowCollector<ProviderStreamLink> {
    override suspend fun emit(link: ProviderStreamLink) {
        collected.add(link)
        // The full accumulated list is ranked again on every emit, not just the new link.
        val ranked = UnifiedCatalogClient.deduplicateAndRankStreams(collected)
        viewModel._uiState.update { it.copy(downloadPicker = it.downloadPicker.copy(links = ranked)) }
    }
}

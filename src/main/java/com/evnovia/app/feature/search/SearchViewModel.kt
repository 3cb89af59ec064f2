/*
 * Gives the search screen its state and actions by handing nearly every call to a SearchController
 * that runs in viewModelScope, so the controller's coroutines are cancelled when the ViewModel is
 * cleared. Each public StateFlow is the controller's own flow, read once at construction, so the
 * screen observes the same instances the controller updates. runQuickSearch is the one path that
 * skips the controller: it calls the catalog client, cache and provider registry directly and
 * leaves every exposed flow unchanged.
 */
package com.evnovia.app.feature.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evnovia.app.core.catalog.CanonicalMediaRemoteGateway
import com.evnovia.app.core.catalog.CatalogMemoryCache
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.registry.ProviderRegistry
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

@Suppress("LongParameterList")
@HiltViewModel
class SearchViewModel
@Inject
constructor(
    private val unifiedCatalogClient: UnifiedCatalogClient,
    private val providerRegistry: ProviderRegistry,
    private val historyStorage: SearchHistoryStorage,
    private val catalogMemoryCache: CatalogMemoryCache,
    private val canonicalMediaGateway: CanonicalMediaRemoteGateway,
) : ViewModel() {
    // Built during construction, so the StateFlow properties below can read it as they initialise.
    private val controller =
        SearchController(
            scope = viewModelScope,
            unifiedCatalogClient = unifiedCatalogClient,
            providerRegistry = providerRegistry,
            historyStorage = historyStorage,
            catalogMemoryCache = catalogMemoryCache,
            canonicalMediaGateway = canonicalMediaGateway,
        )

    val query: StateFlow<String> = controller.query
    val mediaTypeFilter: StateFlow<SeemaMediaType?> = controller.mediaTypeFilter
    val selectedSourceId: StateFlow<String?> = controller.selectedSourceId
    val activeProviders: StateFlow<List<SeemaProvider>> = controller.activeProviders
    val viewMode: StateFlow<SearchViewMode> = controller.viewMode
    val resultsState: StateFlow<SearchResultsState> = controller.resultsState
    val history: StateFlow<List<String>> = controller.history
    val suggestions: StateFlow<List<UnifiedMediaCard>> = controller.suggestions

    // Each action only forwards its argument to the controller; checks, debouncing or history
    // writes happen there, not here.
    fun onQueryChanged(newQuery: String) = controller.onQueryChanged(newQuery)

    fun submitSearch(overrideQuery: String? = null) = controller.submitSearch(overrideQuery)

    fun setMediaTypeFilter(filter: SeemaMediaType?) = controller.setMediaTypeFilter(filter)

    fun setSourceFilter(sourceId: String?) = controller.setSourceFilter(sourceId)

    fun setViewMode(mode: SearchViewMode) = controller.setViewMode(mode)

    fun retrySearch() = controller.retrySearch()

    fun clearQuery() = controller.clearQuery()

    fun removeHistoryItem(query: String) = controller.removeHistoryItem(query)

    fun clearHistory() = controller.clearHistory()

    // Returns the cards for one query along with a map from provider internal name to display
    // name, which the caller can use to label cards; no result state or history is touched.
    suspend fun runQuickSearch(query: String): Pair<List<UnifiedMediaCard>, Map<String, String>> {
        // The query is trimmed first, so "  dune " and "dune" send the same request.
        val result = unifiedCatalogClient.searchUnified(query.trim(), 1)
        // Caches the returned cards before they go back to the caller; with no cards, nothing is
        // stored.
        catalogMemoryCache.putAll(result.cards)
        // Built from the providers active at the moment of the call; if two share an internal
        // name, `associate` keeps the later one's display name.
        val displayNameByProvider =
            providerRegistry.activeProviders.value
                .associate { provider -> provider.internalName to provider.displayName }
        return result.cards to displayNameByProvider
    }
}

/*
 * Drives a search screen from typed text. Each keystroke publishes local cache suggestions at
 * once, merges in remote prefix suggestions after 200ms, and starts a full search after
 * debounceMs; an explicit submit searches at once and records history. Every search goes through
 * unifiedCatalogClient, and its cards are stored in the memory cache and kept as raw results.
 * publishFilteredResults turns those raw results into the published state by applying the media
 * type and source filters. A source filter change reuses the raw results, a media type change
 * reruns the search, and each new search job cancels the previous one.
 */
package com.evnovia.app.feature.search

import com.evnovia.app.core.catalog.CanonicalMediaRemoteGateway
import com.evnovia.app.core.catalog.CatalogMemoryCache
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.registry.ProviderRegistry
import com.evnovia.app.core.provider.registry.SourceCallDiagnostic
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Search state holder that handles query debouncing, search history, result filtering,
 * view mode, source filtering and multi-source aggregation.
 */
class SearchController(
    private val scope: CoroutineScope,
    private val unifiedCatalogClient: UnifiedCatalogClient,
    private val providerRegistry: ProviderRegistry,
    private val historyStorage: SearchHistoryStorage,
    private val catalogMemoryCache: CatalogMemoryCache,
    private val canonicalMediaGateway: CanonicalMediaRemoteGateway,
    private val debounceMs: Long = DEFAULT_DEBOUNCE_MS
) {
    companion object {
        /**
         * Used when no debounceMs is passed, so a full search starts 350ms after the last
         * keystroke.
         */
        const val DEFAULT_DEBOUNCE_MS = 350L
    }

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _mediaTypeFilter = MutableStateFlow<SeemaMediaType?>(null)
    val mediaTypeFilter: StateFlow<SeemaMediaType?> = _mediaTypeFilter.asStateFlow()

    /**
     * Null means all sources; a non-null value is matched against provider ids and is reset to
     * null once that provider is no longer active.
     */
    private val _selectedSourceId = MutableStateFlow<String?>(null)
    val selectedSourceId: StateFlow<String?> = _selectedSourceId.asStateFlow()

    val activeProviders: StateFlow<List<SeemaProvider>> = providerRegistry.activeProviders

    private val _viewMode = MutableStateFlow(SearchViewMode.GRID)
    val viewMode: StateFlow<SearchViewMode> = _viewMode.asStateFlow()

    private val _resultsState = MutableStateFlow<SearchResultsState>(SearchResultsState.Idle)
    val resultsState: StateFlow<SearchResultsState> = _resultsState.asStateFlow()

    private val _suggestions = MutableStateFlow<List<UnifiedMediaCard>>(emptyList())
    val suggestions: StateFlow<List<UnifiedMediaCard>> = _suggestions.asStateFlow()

    /**
     * Single-slot jobs: each launcher cancels the previous job before storing the new one.
     */
    private var suggestionJob: Job? = null
    private var searchJob: Job? = null

    /**
     * Collects storage only while subscribed, and for 5 seconds after the last subscriber leaves;
     * emits an empty list until the first value arrives.
     */
    val history: StateFlow<List<String>> = historyStorage.historyFlow.stateIn(
        scope = scope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = emptyList()
    )

    // Raw results of the last search, kept so a source filter change can be applied without searching again
    private var lastRawQuery: String? = null
    private var lastRawCards: List<UnifiedMediaCard> = emptyList()
    private var lastDiagnostics: List<SourceCallDiagnostic> = emptyList()
    /**
     * Kept so re-filtered states report the original search duration.
     */
    private var lastElapsedMs: Long = 0

    fun onQueryChanged(newQuery: String) {
        _query.value = newQuery
        val trimmed = newQuery.trim()

        // Clearing lastRawQuery stops a later setSourceFilter from republishing results for the
        // old text.
        if (trimmed.isEmpty()) {
            // Empty query: clear/cancel searches and suggestions
            searchJob?.cancel()
            suggestionJob?.cancel()
            lastRawQuery = null
            lastRawCards = emptyList()
            lastDiagnostics = emptyList()
            _suggestions.value = emptyList()
            _resultsState.value = SearchResultsState.Idle
            return
        }

        // Update real-time autocomplete suggestions using local memory cache
        val localSuggestions = catalogMemoryCache.searchLocalSuggestions(trimmed, limit = 8)
        _suggestions.value = localSuggestions

        // Remote prefix suggestions after a separate 200ms debounce
        suggestionJob?.cancel()
        suggestionJob = scope.launch {
            delay(200L)
            // Any failure becomes an empty list, which leaves the local suggestions in place.
            val remoteSuggestions = runCatching {
                canonicalMediaGateway.suggestByPrefix(trimmed, limit = 6)
            }.getOrElse { emptyList() }

            // The text check keeps a late response from overwriting suggestions for newer text.
            // Local cards come first, so distinctBy keeps them on shared ids; for example, 5 local
            // and 6 remote with 2 shared give 9 distinct cards, cut to 8.
            if (remoteSuggestions.isNotEmpty() && _query.value.trim() == trimmed) {
                catalogMemoryCache.putAll(remoteSuggestions)
                _suggestions.value = (localSuggestions + remoteSuggestions)
                    .distinctBy { it.canonicalId }
                    .take(8)
            }
        }

        // Cancel the in-flight search, then wait for the debounce interval before searching
        searchJob?.cancel()
        // Debounced searches never write history; only submitSearch does.
        searchJob = scope.launch {
            delay(debounceMs)
            executeSearch(trimmed, saveToHistory = false)
        }
    }

    /**
     * Searches with no debounce. An override replaces the query text with its trimmed form;
     * without one, the query text is left untrimmed.
     */
    fun submitSearch(overrideQuery: String? = null) {
        val target = (overrideQuery ?: _query.value).trim()
        if (overrideQuery != null) {
            _query.value = target
        }

        // Unlike an empty onQueryChanged, this keeps suggestions and the cached raw results.
        if (target.isEmpty()) {
            searchJob?.cancel()
            _resultsState.value = SearchResultsState.Idle
            return
        }

        searchJob?.cancel()
        searchJob = scope.launch {
            executeSearch(target, saveToHistory = true)
        }
    }

    fun setMediaTypeFilter(filter: SeemaMediaType?) {
        // Equal filters return early; otherwise a rerun is needed because the filter is passed to
        // searchUnified, not only applied locally.
        if (_mediaTypeFilter.value == filter) return
        _mediaTypeFilter.value = filter

        val activeQuery = _query.value.trim()
        if (activeQuery.isNotEmpty()) {
            searchJob?.cancel()
            searchJob = scope.launch {
                executeSearch(activeQuery, saveToHistory = false)
            }
        }
    }

    fun setViewMode(mode: SearchViewMode) {
        _viewMode.value = mode
    }

    fun setSourceFilter(sourceId: String?) {
        if (_selectedSourceId.value == sourceId) return
        _selectedSourceId.value = sourceId

        // Apply the filter immediately to the currently cached search results
        val rawQ = lastRawQuery
        // Raw results are reused only when the current text matches the last searched query,
        // ignoring case; otherwise the filter takes effect on the next search.
        if (rawQ != null && _query.value.trim().equals(rawQ, ignoreCase = true)) {
            publishFilteredResults(
                cleanQuery = rawQ,
                rawCards = lastRawCards,
                diagnostics = lastDiagnostics,
                elapsedMs = lastElapsedMs
            )
        }
    }

    fun retrySearch() {
        val activeQuery = _query.value.trim()
        if (activeQuery.isNotEmpty()) {
            searchJob?.cancel()
            searchJob = scope.launch {
                executeSearch(activeQuery, saveToHistory = false)
            }
        }
    }

    fun clearQuery() {
        onQueryChanged("")
    }

    fun removeHistoryItem(query: String) {
        scope.launch {
            historyStorage.removeQuery(query)
        }
    }

    fun clearHistory() {
        scope.launch {
            historyStorage.clearAll()
        }
    }

    /**
     * History is written before the search, so a query is recorded even if the search fails.
     */
    private suspend fun executeSearch(cleanQuery: String, saveToHistory: Boolean) {
        if (saveToHistory) {
            historyStorage.addQuery(cleanQuery)
        }

        // The filter is read once, so a filter change during the call triggers its own search.
        val filter = _mediaTypeFilter.value
        _resultsState.value = SearchResultsState.Searching(cleanQuery)
        val startTime = System.currentTimeMillis()

        try {
            val result = unifiedCatalogClient.searchUnified(
                query = cleanQuery,
                page = 1,
                mediaTypeFilter = filter
            )

            // The clamp prevents a negative duration if the system clock steps backwards during
            // the call.
            val elapsedMs = (System.currentTimeMillis() - startTime).coerceAtLeast(0)

            catalogMemoryCache.putAll(result.cards)

            // Cache raw search results to perform quick filters locally
            lastRawQuery = cleanQuery
            lastRawCards = result.cards
            lastDiagnostics = result.diagnostics
            lastElapsedMs = elapsedMs

            publishFilteredResults(
                cleanQuery = cleanQuery,
                rawCards = result.cards,
                diagnostics = result.diagnostics,
                elapsedMs = elapsedMs
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown so a superseded job ends without publishing an Error over
            // the newer search.
            if (e is CancellationException) {
                throw e
            }
            // A null message falls back to the exception's class name, so the message is never
            // null.
            _resultsState.value = SearchResultsState.Error(
                query = cleanQuery,
                message = e.message ?: e.javaClass.simpleName,
                diagnostics = emptyList()
            )
        }
    }

    /**
     * Applies the media type filter, then the source filter, to the raw cards and publishes
     * Results, Error or Empty.
     */
    private fun publishFilteredResults(
        cleanQuery: String,
        rawCards: List<UnifiedMediaCard>,
        diagnostics: List<SourceCallDiagnostic>,
        elapsedMs: Long
    ) {
        val typeFilter = _mediaTypeFilter.value
        val activeProvidersList = providerRegistry.activeProviders.value
        
        var currentSourceFilter = _selectedSourceId.value
        val sourceFilterInternalName: String? = if (currentSourceFilter != null) {
            val matchingProvider = activeProvidersList.find { it.id == currentSourceFilter }
            // A stale selection is cleared both locally and in the flow, so the cards are shown
            // unfiltered by source.
            if (matchingProvider == null) {
                // Selected source is no longer active; reset the source filter
                currentSourceFilter = null
                _selectedSourceId.value = null
                null
            } else {
                matchingProvider.internalName
            }
        } else {
            null
        }

        val typeFiltered = SearchCatalogHelper.filterByMediaType(rawCards, typeFilter)
        val sourceFiltered = SearchCatalogHelper.filterBySource(
            cards = typeFiltered,
            sourceId = currentSourceFilter,
            sourceKey = sourceFilterInternalName
        )

        // Needs at least one diagnostic. For example, three failures give true, but one success
        // with no matches gives false, which leads to Empty.
        val allFailed = diagnostics.isNotEmpty() && diagnostics.all { !it.succeeded }
        
        // Matching cards win even if some sources failed; Error is chosen only when nothing
        // matched and every source failed.
        val state = if (sourceFiltered.isNotEmpty()) {
            // Pre-compute source-grouped results once when publishing the state
            val displayNameMap = activeProvidersList.associate { it.internalName to it.displayName }
            val aggregatedBySource = SearchCatalogHelper.groupCardsBySource(sourceFiltered, displayNameMap)
            SearchResultsState.Results(
                query = cleanQuery,
                cards = sourceFiltered,
                sourceRows = aggregatedBySource,
                diagnostics = diagnostics,
                elapsedMs = elapsedMs
            )
        } else if (allFailed) {
            // Takes the first non-null error message among the diagnostics.
            val firstErr = diagnostics.firstNotNullOfOrNull { it.errorMessage } ?: "All sources failed"
            SearchResultsState.Error(
                query = cleanQuery,
                message = firstErr,
                diagnostics = diagnostics
            )
        } else {
            SearchResultsState.Empty(
                query = cleanQuery,
                diagnostics = diagnostics,
                elapsedMs = elapsedMs
            )
        }

        _resultsState.value = state
    }
}

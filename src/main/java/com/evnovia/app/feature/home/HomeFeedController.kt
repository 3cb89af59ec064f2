/*
 * Keeps the home screen's state as StateFlows for one of two feeds: server-defined sections loaded
 * through the unified catalog client, or the selected provider's own home rows. reconcileSnapshot
 * is the entry point for each new snapshot and decides which feed to load; selectSource,
 * reloadActiveFeed, the retry methods and the two paging methods are called from the UI between
 * snapshots and reuse the stored banners and sections. Every load runs in a coroutine on the given
 * scope and is tracked in a job field or map, so a new load for the same key cancels the old one.
 * Plugin results are written only while that provider is still selected. Plugin rows are also
 * cached per provider, keyed to the registry revision and a five-minute lifetime. After each
 * relevant change the hero carousel is rebuilt from the banners and the first available cards.
 */
package com.evnovia.app.feature.home

import com.evnovia.app.core.bootstrap.HomeBannerDto
import com.evnovia.app.core.bootstrap.HomeSectionDto
import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import com.evnovia.app.core.catalog.CatalogMemoryCache
import com.evnovia.app.core.cs3.Cs3MainApiAdapter
import com.evnovia.app.core.cs3.Cs3SyncState
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.registry.ProviderRegistry
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import java.util.TreeMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Home feed orchestration controller.
 *
 * Owns source selection, plugin-native home loading, SDUI section paging, hero carousel merge
 * and per-provider caching of plugin home rows.
 */
class HomeFeedController(
    private val scope: CoroutineScope,
    private val providerRegistry: ProviderRegistry,
    private val unifiedCatalogClient: UnifiedCatalogClient,
    private val catalogMemoryCache: CatalogMemoryCache,
    private val cs3SyncStateFlow: StateFlow<Cs3SyncState> = MutableStateFlow(Cs3SyncState()),
    private val onForceResyncPlugins: suspend () -> Unit = { providerRegistry.forceResyncCs3Plugins() },
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    // Cache entry for one provider's home; it is reused only when registryRevision equals the
    // current revision, cachedAtMs is younger than CACHE_TTL_MS and rows is not empty.
    private data class CachedPluginHome(
        val sourceId: String,
        val sourceDisplayName: String,
        val registryRevision: Long,
        val rows: List<PluginNativeRowState>,
        val cachedAtMs: Long,
    )

    // Replaced as a whole by reconcileSnapshot; selectSource ignores any id that is not in this
    // list.
    private val _sourceOptions = MutableStateFlow<List<HomeSourceOption>>(emptyList())
    val sourceOptions: StateFlow<List<HomeSourceOption>> = _sourceOptions.asStateFlow()

    private val _selectedSourceId = MutableStateFlow<String?>(null)
    val selectedSourceId: StateFlow<String?> = _selectedSourceId.asStateFlow()

    // Starts in UNIFIED_SDUI and decides which branch reconcileSnapshot, reloadActiveFeed and
    // recomputeHeroItems take.
    private val _homeFeedMode = MutableStateFlow(HomeFeedMode.UNIFIED_SDUI)
    val homeFeedMode: StateFlow<HomeFeedMode> = _homeFeedMode.asStateFlow()

    // Stays Idle until the first plugin load; updatePluginRow and row paging change only a Loaded
    // state.
    private val _pluginHomeState = MutableStateFlow<PluginHomeFeedState>(PluginHomeFeedState.Idle)
    val pluginHomeState: StateFlow<PluginHomeFeedState> = _pluginHomeState.asStateFlow()

    // Keyed by section id; entries are replaced with map plus, never changed in place.
    private val _sectionStates = MutableStateFlow<Map<String, SectionFeedState>>(emptyMap())
    val sectionStates: StateFlow<Map<String, SectionFeedState>> = _sectionStates.asStateFlow()

    private val _heroItems = MutableStateFlow<List<HeroCarouselItem>>(emptyList())
    val heroItems: StateFlow<List<HeroCarouselItem>> = _heroItems.asStateFlow()

    // At most one job per section id or row id; each launcher cancels the job already stored under
    // its key before storing its own.
    private val sectionJobs = HashMap<String, Job>()
    private val pluginRowJobs = HashMap<String, Job>()
    // One job covers the whole plugin home load; it is cancelled before any new load, before cache
    // hits, and when leaving plugin mode.
    private var pluginHomeJob: Job? = null

    // Keyed by provider id; an entry is removed on a forced reload and when a load is cancelled.
    private val pluginHomeCache = HashMap<String, CachedPluginHome>()
    // Signatures let reconcile calls skip reloads when nothing that affects the feed has changed.
    private var lastLoadedSduiSignature: String? = null
    private var lastLoadedPluginSignature: String? = null

    // Kept from the last snapshot so selectSource, reloadActiveFeed and the load jobs can use them
    // without a new snapshot.
    private var latestSections: List<HomeSectionDto> = emptyList()
    private var latestBanners: List<HomeBannerDto> = emptyList()

    fun reconcileSnapshot(
        banners: List<HomeBannerDto>,
        sections: List<HomeSectionDto>,
        sourceConfigs: List<PublicManagedSourceDto>,
        activeProviders: List<SeemaProvider>,
        registryRevision: Long,
        cs3SyncState: Cs3SyncState,
    ) {
        latestBanners = banners
        latestSections = sections
        val options = HomePluginModeHelper.buildOrderedSourceOptions(
            sourceConfigs,
            activeProviders,
            cs3SyncState,
        )
        // The current selection is passed in so the helper can keep it when it is still among the
        // new options.
        val resolvedSelected = HomePluginModeHelper.resolveSelectedSourceId(options, _selectedSourceId.value)
        val selectedOption = options.firstOrNull { it.sourceId == resolvedSelected }
        val mode = HomePluginModeHelper.resolveHomeFeedMode(selectedOption)

        _sourceOptions.value = options
        _selectedSourceId.value = resolvedSelected
        _homeFeedMode.value = mode

        // The SDUI branch also runs when no option matched the resolved id.
        if (mode == HomeFeedMode.PLUGIN_NATIVE && selectedOption != null) {
            reconcilePluginHome(selectedOption, banners, registryRevision, cs3SyncState, force = false)
        } else {
            // For sections a (sortOrder 0) and b (sortOrder 1) at revision 7 the signature is
            // "[a:0, b:1]|rev:7"; only a change in ids, order values or revision triggers a
            // reload, and changes to other section fields do not.
            val signature = buildString {
                append(sections.map { "${it.id}:${it.sortOrder}" }.toString())
                append("|rev:")
                append(registryRevision)
            }
            // The hero is rebuilt on every snapshot because the banners can change even when the
            // signature does not.
            recomputeHeroItems(banners)
            if (signature != lastLoadedSduiSignature) {
                lastLoadedSduiSignature = signature
                loadAllSduiSections(sections, forceReload = true)
            }
        }
    }

    // Selecting the id that is already selected does nothing, so this cannot be used to refresh;
    // reloadActiveFeed does that.
    fun selectSource(sourceId: String) {
        val option = _sourceOptions.value.firstOrNull { it.sourceId == sourceId } ?: return
        if (_selectedSourceId.value == sourceId) return
        _selectedSourceId.value = sourceId
        val mode = HomePluginModeHelper.resolveHomeFeedMode(option)
        _homeFeedMode.value = mode
        if (mode == HomeFeedMode.PLUGIN_NATIVE) {
            // With no snapshot at hand, the current registry revision and sync state are read from
            // their flows.
            reconcilePluginHome(
                option,
                latestBanners,
                providerRegistry.registryRevision.value,
                cs3SyncStateFlow.value,
                force = false,
            )
        } else {
            // Leaving plugin mode stops plugin work but keeps the plugin state and cache, so
            // returning within the TTL can be served from cache.
            pluginHomeJob?.cancel()
            cancelAllPluginRowJobs()
            recomputeHeroItems(latestBanners)
            // SDUI sections are loaded here only if none have a state yet; existing section states
            // are shown as they are.
            if (latestSections.isNotEmpty() && _sectionStates.value.isEmpty()) {
                loadAllSduiSections(latestSections, forceReload = true)
            }
        }
    }

    fun reloadActiveFeed(forceReload: Boolean = true) {
        val selectedId = _selectedSourceId.value
        val option = _sourceOptions.value.firstOrNull { it.sourceId == selectedId }
        if (_homeFeedMode.value == HomeFeedMode.PLUGIN_NATIVE && option != null) {
            reconcilePluginHome(
                option,
                latestBanners,
                providerRegistry.registryRevision.value,
                cs3SyncStateFlow.value,
                force = forceReload,
            )
        } else {
            // With forceReload false, a Loaded section is skipped only while at least one provider
            // is active.
            loadAllSduiSections(latestSections, forceReload = forceReload)
        }
    }

    fun retrySelectedPlugin() {
        // The steps run in order in one coroutine: the circuit breakers are reset, the resync is
        // awaited, then the active feed is force-reloaded, which also happens in SDUI mode.
        scope.launch {
            unifiedCatalogClient.resetCircuitBreakers()
            onForceResyncPlugins()
            reloadActiveFeed(forceReload = true)
        }
    }

    fun loadNextPluginRowPage(rowId: String) {
        // Nothing is fetched unless rows are loaded, the row exists, more pages are reported and
        // no page is already loading.
        val loaded = _pluginHomeState.value as? PluginHomeFeedState.Loaded ?: return
        val row = loaded.rows.firstOrNull { it.rowId == rowId } ?: return
        if (!row.hasNextPage || row.isLoadingMore) return
        // A live row holding fewer cards than LIVE_ROW_MIN_PAGINATION_SIZE is marked finished
        // without a fetch.
        if (row.isLiveRow && row.cards.size < HomePluginModeHelper.LIVE_ROW_MIN_PAGINATION_SIZE) {
            updatePluginRow(rowId) { it.copy(hasNextPage = false, isLoadingMore = false) }
            return
        }
        // If the provider is gone the call returns before isLoadingMore is set, so the row can
        // still be paged later.
        val provider = providerRegistry.getProvider(loaded.sourceId) ?: return
        val nextPage = row.currentPage + 1
        // The flag is set before launching, so repeated calls stop at the isLoadingMore guard
        // above.
        updatePluginRow(rowId) { it.copy(isLoadingMore = true) }
        pluginRowJobs[rowId]?.cancel()
        pluginRowJobs[rowId] = scope.launch {
            try {
                // The provider returns a whole home page for the row's category; the row matching
                // this one is picked from it.
                val fetched = provider.getHome(nextPage, row.categoryKey)
                val matchingRow = HomePluginModeHelper.selectMatchingPaginatedRow(row, fetched.rows)
                if (matchingRow == null) {
                    updatePluginRow(rowId) { it.copy(hasNextPage = false, isLoadingMore = false) }
                    return@launch
                }
                val mappedCards =
                    HomePluginModeHelper.mapPluginItemsToOrderedCards(provider, matchingRow.items)
                catalogMemoryCache.putAll(mappedCards)
                // State is read again after the fetch because a source switch or reload may have
                // replaced the rows meanwhile.
                val current = _pluginHomeState.value as? PluginHomeFeedState.Loaded ?: return@launch
                if (current.sourceId != provider.id) return@launch
                val currentRow = current.rows.firstOrNull { it.rowId == rowId } ?: return@launch
                val merged = HomePluginModeHelper.mergePluginRowNextPage(currentRow.cards, mappedCards)
                // If the merge adds nothing, paging stops: with 20 cards and a page of the same
                // 20, merged has 20, madeProgress is false and hasNextPage becomes false, which
                // prevents endless requests.
                val madeProgress = merged.size > currentRow.cards.size
                updatePluginRow(rowId) {
                    it.copy(
                        cards = merged,
                        currentPage = nextPage,
                        hasNextPage = (matchingRow.hasNextPage || (fetched.rows.size == 1 && fetched.hasNextPage)) &&
                            madeProgress,
                        isLoadingMore = false,
                    )
                }
                // The cache is rewritten with the grown rows, the current registry revision and a
                // new timestamp, which restarts the TTL.
                val updated = _pluginHomeState.value as? PluginHomeFeedState.Loaded
                if (updated != null && updated.sourceId == provider.id) {
                    pluginHomeCache[provider.id] = CachedPluginHome(
                        sourceId = updated.sourceId,
                        sourceDisplayName = updated.sourceDisplayName,
                        registryRevision = providerRegistry.registryRevision.value,
                        rows = updated.rows,
                        cachedAtMs = clockMs(),
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled; any other error
                // only clears the loading flag and leaves hasNextPage, so the user can try again.
                throw e
            } catch (_: Throwable) {
                updatePluginRow(rowId) { it.copy(isLoadingMore = false) }
            }
        }
    }

    fun retrySduiSection(section: HomeSectionDto) {
        // Resets the breakers and reloads page 1 of this section, which first sets it to Loading.
        unifiedCatalogClient.resetCircuitBreakers()
        launchSduiSectionLoad(section)
    }

    fun loadNextSduiPage(section: HomeSectionDto) {
        // The state captured here is what the job later copies from, both on success and on
        // failure.
        val current = _sectionStates.value[section.id] as? SectionFeedState.Loaded ?: return
        if (!current.hasNextPage || current.isLoadingMore) return
        val nextPage = current.currentPage + 1
        _sectionStates.update { it + (section.id to current.copy(isLoadingMore = true)) }
        sectionJobs[section.id]?.cancel()
        sectionJobs[section.id] = scope.launch {
            try {
                val result = unifiedCatalogClient.fetchUnifiedHomeSection(section, page = nextPage)
                catalogMemoryCache.putAll(result.cards)
                // The same rule as for plugin rows applies: a page that adds no new cards ends
                // paging.
                val merged = HomeFeedMerger.mergePaginatedSectionCards(current.cards, result.cards)
                val madeProgress = merged.size > current.cards.size
                _sectionStates.update {
                    it + (
                        section.id to current.copy(
                            cards = merged,
                            currentPage = nextPage,
                            hasNextPage = result.hasNextPage && madeProgress,
                            isLoadingMore = false,
                            diagnostics = result.diagnostics,
                        )
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // On failure the captured state is restored with only the loading flag cleared.
                _sectionStates.update { it + (section.id to current.copy(isLoadingMore = false)) }
            }
        }
    }

    // Decides in order: no provider, then a usable cache entry, then skip as already loaded or
    // loading, then a fresh load; force skips the cache and the skip check and drops the cached
    // entry.
    private fun reconcilePluginHome(
        option: HomeSourceOption,
        banners: List<HomeBannerDto>,
        registryRevision: Long,
        cs3SyncState: Cs3SyncState,
        force: Boolean,
    ) {
        val provider = providerRegistry.getProvider(option.sourceId)
        if (provider == null) {
            pluginHomeJob?.cancel()
            cancelAllPluginRowJobs()
            lastLoadedPluginSignature = null
            val syncError = cs3SyncState.errorsBySourceId[option.sourceId]
            // A sync error for this source wins; otherwise Loading is shown while a sync runs,
            // since it may still register the provider, and Empty after it.
            _pluginHomeState.value = when {
                syncError != null -> PluginHomeFeedState.Error(option.sourceId, option.displayName, syncError)
                cs3SyncState.isSyncing -> PluginHomeFeedState.Loading
                else -> PluginHomeFeedState.Empty(option.sourceId, option.displayName)
            }
            recomputeHeroItems(banners)
            return
        }
        val signature = "${option.sourceId}|rev:$registryRevision"
        if (!force) {
            val cached = pluginHomeCache[option.sourceId]
            val now = clockMs()
            // A home cached at 1,000,000 ms is served at 1,250,000 ms (250,000 is below 300,000)
            // but is reloaded at 1,300,000 ms, because 300,000 is not below the TTL.
            if (cached != null &&
                cached.registryRevision == registryRevision &&
                now - cached.cachedAtMs < CACHE_TTL_MS &&
                cached.rows.isNotEmpty()
            ) {
                // Pending loads are cancelled so a running job cannot overwrite the cached rows
                // afterwards.
                pluginHomeJob?.cancel()
                cancelAllPluginRowJobs()
                lastLoadedPluginSignature = signature
                _pluginHomeState.value = PluginHomeFeedState.Loaded(option.sourceId, option.displayName, cached.rows)
                recomputeHeroItems(banners)
                return
            }
            // A Loading state counts as in flight only while its job is still active; Idle never
            // counts.
            val alreadyInFlightOrSettled = when (_pluginHomeState.value) {
                is PluginHomeFeedState.Loaded,
                is PluginHomeFeedState.Empty,
                is PluginHomeFeedState.Error,
                -> true
                is PluginHomeFeedState.Loading -> pluginHomeJob?.isActive == true
                else -> false
            }
            // The same source and revision already loaded or loading means nothing new to do
            // beyond refreshing the hero.
            if (signature == lastLoadedPluginSignature && alreadyInFlightOrSettled) {
                recomputeHeroItems(banners)
                return
            }
        } else {
            pluginHomeCache.remove(option.sourceId)
        }
        lastLoadedPluginSignature = signature
        launchPluginHomeLoad(provider, option.displayName, registryRevision)
    }

    private fun launchPluginHomeLoad(
        provider: SeemaProvider,
        displayName: String,
        registryRevision: Long,
    ) {
        pluginHomeJob?.cancel()
        cancelAllPluginRowJobs()
        // The state is set to Loading and the hero rebuilt before launching, so the carousel drops
        // the previous source's featured cards.
        _pluginHomeState.value = PluginHomeFeedState.Loading
        recomputeHeroItems(latestBanners)
        pluginHomeJob = scope.launch {
            try {
                // Cs3MainApiAdapter providers deliver rows as a stream of pages; any other
                // provider gets a single getHome call for page 1.
                if (provider is Cs3MainApiAdapter) {
                    // Sorted by page number, so flattening keeps page order even if pages arrive
                    // out of order: page 2 and then page 1 still give page 1's rows first; a
                    // repeated page replaces the earlier rows.
                    val rowsByPage = TreeMap<Int, List<PluginNativeRowState>>()
                    var heroRecomputed = false
                    provider.streamHomeRows(page = 1).collect { (page, rows) ->
                        if (_selectedSourceId.value != provider.id) return@collect
                        val nativeRows = HomePluginModeHelper.mapProviderHomeRowsToNativeState(provider, rows)
                        if (nativeRows.isEmpty()) return@collect
                        nativeRows.forEach { row -> catalogMemoryCache.putAll(row.cards) }
                        rowsByPage[page] = nativeRows
                        val ordered = rowsByPage.values.flatten()
                        _pluginHomeState.value = PluginHomeFeedState.Loaded(
                            sourceId = provider.id,
                            sourceDisplayName = displayName,
                            rows = ordered,
                        )
                        // Each emission updates the cache, so a switch away and back within the
                        // TTL can show the rows loaded so far.
                        pluginHomeCache[provider.id] = CachedPluginHome(
                            sourceId = provider.id,
                            sourceDisplayName = displayName,
                            registryRevision = registryRevision,
                            rows = ordered,
                            cachedAtMs = clockMs(),
                        )
                        // The hero is rebuilt only once, after the first emission that produced
                        // rows.
                        if (!heroRecomputed) {
                            heroRecomputed = true
                            recomputeHeroItems(latestBanners)
                        }
                    }
                    // Reached after the stream completes; a source switch during the stream leaves
                    // the state untouched.
                    if (_selectedSourceId.value != provider.id) return@launch
                    if (rowsByPage.isEmpty()) {
                        _pluginHomeState.value = PluginHomeFeedState.Empty(provider.id, displayName)
                        recomputeHeroItems(latestBanners)
                        return@launch
                    }
                    // The final write gives the complete rows a fresh timestamp; the visible state
                    // already holds the same list.
                    val rows = rowsByPage.values.flatten()
                    pluginHomeCache[provider.id] = CachedPluginHome(
                        sourceId = provider.id,
                        sourceDisplayName = displayName,
                        registryRevision = registryRevision,
                        rows = rows,
                        cachedAtMs = clockMs(),
                    )
                } else {
                    val home = provider.getHome(1, null)
                    val rows = HomePluginModeHelper.mapProviderHomeRowsToNativeState(provider, home.rows)
                    rows.forEach { row -> catalogMemoryCache.putAll(row.cards) }
                    // Cards are added to the memory cache before the selection check, so they stay
                    // cached even if the result is discarded.
                    if (_selectedSourceId.value != provider.id) return@launch
                    if (rows.isEmpty()) {
                        _pluginHomeState.value = PluginHomeFeedState.Empty(provider.id, displayName)
                    } else {
                        _pluginHomeState.value = PluginHomeFeedState.Loaded(provider.id, displayName, rows)
                        pluginHomeCache[provider.id] = CachedPluginHome(
                            sourceId = provider.id,
                            sourceDisplayName = displayName,
                            registryRevision = registryRevision,
                            rows = rows,
                            cachedAtMs = clockMs(),
                        )
                    }
                    recomputeHeroItems(latestBanners)
                }
            } catch (e: CancellationException) {
                // A cancelled load may have cached only part of its rows, which must not be
                // served later.
                pluginHomeCache.remove(provider.id)
                throw e
            } catch (err: Throwable) {
                // Errors are shown only while this provider is still selected; the message falls
                // back to the exception's simple class name.
                if (_selectedSourceId.value != provider.id) return@launch
                val message = err.message ?: err.javaClass.simpleName
                _pluginHomeState.value = PluginHomeFeedState.Error(provider.id, displayName, message)
                recomputeHeroItems(latestBanners)
            }
        }
    }

    private fun updatePluginRow(
        rowId: String,
        transform: (PluginNativeRowState) -> PluginNativeRowState,
    ) {
        // update applies the change atomically and leaves any state other than Loaded unchanged.
        _pluginHomeState.update { state ->
            if (state !is PluginHomeFeedState.Loaded) return@update state
            state.copy(
                rows = state.rows.map { if (it.rowId == rowId) transform(it) else it },
            )
        }
    }

    private fun cancelAllPluginRowJobs() {
        pluginRowJobs.values.forEach { it.cancel() }
        pluginRowJobs.clear()
    }

    // Jobs for sections missing from the list are cancelled, but their states stay in the map
    // unless the list is empty, which clears the map.
    private fun loadAllSduiSections(sections: List<HomeSectionDto>, forceReload: Boolean) {
        val activeIds = sections.map { it.id }.toSet()
        sectionJobs.keys.filterNot { it in activeIds }.forEach { stale ->
            sectionJobs.remove(stale)?.cancel()
        }
        if (sections.isEmpty()) {
            _sectionStates.value = emptyMap()
            recomputeHeroItems(latestBanners)
            return
        }
        // Read once for the whole pass and used by the non-forced skip check below.
        val providersAvailable = providerRegistry.activeProviders.value.isNotEmpty()
        sections.forEach { section ->
            if (!forceReload) {
                val existing = _sectionStates.value[section.id]
                if (existing is SectionFeedState.Loaded && providersAvailable) return@forEach
            }
            launchSduiSectionLoad(section)
        }
    }

    private fun launchSduiSectionLoad(section: HomeSectionDto) {
        sectionJobs[section.id]?.cancel()
        // Any running job for the section is cancelled and the section shows Loading until the new
        // result arrives.
        _sectionStates.update { it + (section.id to SectionFeedState.Loading) }
        sectionJobs[section.id] = scope.launch {
            try {
                val result = unifiedCatalogClient.fetchUnifiedHomeSection(section, page = 1)
                catalogMemoryCache.putAll(result.cards)
                // Cards give Loaded; with no cards, no diagnostics give Empty, all diagnostics
                // failed gives Error with the first message present, and some success gives Empty.
                val nextState = when {
                    result.cards.isNotEmpty() -> SectionFeedState.Loaded(
                        cards = result.cards,
                        currentPage = 1,
                        hasNextPage = result.hasNextPage,
                        isLoadingMore = false,
                        diagnostics = result.diagnostics,
                    )
                    result.diagnostics.isEmpty() -> SectionFeedState.Empty
                    result.diagnostics.none { it.succeeded } ->
                        SectionFeedState.Error(
                            result.diagnostics.firstNotNullOfOrNull { it.errorMessage } ?: "Sources unavailable",
                        )
                    else -> SectionFeedState.Empty
                }
                _sectionStates.update { it + (section.id to nextState) }
                // The hero is rebuilt after each successful section load, since the first loaded
                // section can supply the featured cards; the error path does not rebuild it.
                recomputeHeroItems(latestBanners)
            } catch (e: CancellationException) {
                throw e
            } catch (err: Throwable) {
                _sectionStates.update {
                    it + (section.id to SectionFeedState.Error(err.message ?: "Load failed"))
                }
            }
        }
    }

    private fun recomputeHeroItems(banners: List<HomeBannerDto>) {
        // Featured cards come from the first plugin row with cards, or from the first section in
        // snapshot order whose Loaded state has cards; otherwise the list is empty.
        val featured = when (_homeFeedMode.value) {
            HomeFeedMode.PLUGIN_NATIVE -> {
                val loaded = _pluginHomeState.value as? PluginHomeFeedState.Loaded
                loaded?.rows?.firstOrNull { it.cards.isNotEmpty() }?.cards.orEmpty()
            }
            HomeFeedMode.UNIFIED_SDUI -> {
                latestSections.firstNotNullOfOrNull { section ->
                    (_sectionStates.value[section.id] as? SectionFeedState.Loaded)
                        ?.cards
                        ?.takeIf { it.isNotEmpty() }
                }.orEmpty()
            }
        }
        // The merger combines banners and featured cards into at most six carousel items.
        _heroItems.value = HomeFeedMerger.buildHeroCarouselItems(
            banners = banners,
            featuredCards = featured,
            maxItems = 6,
        )
    }

    companion object {
        /**
         * Five minutes, that is 300,000 ms, the lifetime of a cached plugin home.
         */
        const val CACHE_TTL_MS: Long = 5 * 60 * 1000L
    }
}

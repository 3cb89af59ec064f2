/*
 * Exposes the home screen's state by driving a single HomeFeedController. On init it merges the
 * bootstrap config (sections filtered for TV or non-TV), the registry's source configs, active
 * providers and revision, and the CS3 plugin sync state into one snapshot, and hands each distinct
 * snapshot to the controller's reconcileSnapshot. The controller's flows are re-exposed unchanged
 * for the UI. Source selection, paging and retries go to the controller. Library writes go to
 * UserLibraryRepository after the card is put into the memory cache, and refreshAll runs a fixed
 * sequence of resets, refreshes and a forced reload.
 */
package com.evnovia.app.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evnovia.app.core.bootstrap.BootstrapRepository
import com.evnovia.app.core.bootstrap.HomeBannerDto
import com.evnovia.app.core.bootstrap.HomeSectionDto
import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import com.evnovia.app.core.catalog.CatalogMemoryCache
import com.evnovia.app.core.catalog.UserLibraryRepository
import com.evnovia.app.core.cs3.Cs3PluginSyncManager
import com.evnovia.app.core.cs3.Cs3SyncState
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.registry.ProviderRegistry
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

class HomeViewModel @Inject constructor(
    private val bootstrapRepository: BootstrapRepository,
    private val providerRegistry: ProviderRegistry,
    private val cs3PluginSyncManager: Cs3PluginSyncManager,
    private val unifiedCatalogClient: UnifiedCatalogClient,
    private val userLibraryRepository: UserLibraryRepository,
    private val catalogMemoryCache: CatalogMemoryCache
) : ViewModel() {

    /**
     * As a data class its equals compares every field, so distinctUntilChanged below drops a
     * snapshot only when banners, sections, configs, providers, revision and sync state all match
     * the previous one.
     */
    private data class HomeCombinedInputs(
        val banners: List<HomeBannerDto>,
        val sections: List<HomeSectionDto>,
        val sourceConfigs: List<PublicManagedSourceDto>,
        val activeProviders: List<com.evnovia.app.core.provider.model.SeemaProvider>,
        val registryRevision: Long,
        val cs3Sync: Cs3SyncState,
    )

    /**
     * Starts false, so sections are filtered for non-TV devices until syncDeviceMode reports a TV.
     */
    private val isTvMode = MutableStateFlow(false)
    /**
     * Set for the whole refreshAll run, and refreshAll returns early while it is true.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * Built in a property initializer, so it exists before init collects and calls
     * reconcileSnapshot; it runs on viewModelScope and is cancelled with the ViewModel.
     */
    private val controller = HomeFeedController(
        scope = viewModelScope,
        providerRegistry = providerRegistry,
        unifiedCatalogClient = unifiedCatalogClient,
        catalogMemoryCache = catalogMemoryCache,
        cs3SyncStateFlow = cs3PluginSyncManager.syncState,
        onForceResyncPlugins = {
            providerRegistry.forceResyncCs3Plugins()
        },
    )

    /**
     * The same flow the controller receives, exposed for the UI.
     */
    val cs3SyncState: StateFlow<Cs3SyncState> = cs3PluginSyncManager.syncState

    val sourceOptions: StateFlow<List<HomeSourceOption>> = controller.sourceOptions
    val selectedSourceId: StateFlow<String?> = controller.selectedSourceId
    val homeFeedMode: StateFlow<HomeFeedMode> = controller.homeFeedMode
    val pluginHomeState: StateFlow<PluginHomeFeedState> = controller.pluginHomeState
    val sectionStates: StateFlow<Map<String, SectionFeedState>> = controller.sectionStates
    val heroItems: StateFlow<List<HeroCarouselItem>> = controller.heroItems

    private val _activeSectionSheet = MutableStateFlow<HomeSectionSheetTarget?>(null)
    val activeSectionSheet: StateFlow<HomeSectionSheetTarget?> = _activeSectionSheet.asStateFlow()

    init {
        viewModelScope.launch {
            // combine emits only after each input has emitted once, so nothing reaches the
            // controller until bootstrap state, device mode and all four registry flows have
            // values. The inner combine packs those four flows into an untyped list that is
            // unpacked by index with casts, so the list order must stay sourceConfigs,
            // activeProviders, registryRevision, cs3Sync to match indices 0 to 3.
            combine(
                bootstrapRepository.uiState,
                isTvMode,
            ) { bootstrap, isTv ->
                val visibleSections = bootstrap.config
                    .visibleSectionsForDevice(isTv = isTv)
                    .filterNot { section ->
                        section.sectionType == "continue_watching" || section.sectionType == "bookmarks"
                    }
                // Continue-watching and bookmark sections were dropped just above, so the
                // controller never sees them; banners pass through unfiltered.
                bootstrap.config.banners to visibleSections
            }.combine(
                combine(
                    providerRegistry.sourceConfigs,
                    providerRegistry.activeProviders,
                    providerRegistry.registryRevision,
                    cs3PluginSyncManager.syncState,
                ) { sourceConfigs, activeProviders, registryRevision, cs3Sync ->
                    listOf(sourceConfigs, activeProviders, registryRevision, cs3Sync)
                },
            ) { (banners, sections), providerBundle ->
                HomeCombinedInputs(
                    banners = banners,
                    sections = sections,
                    sourceConfigs = providerBundle[0] as List<PublicManagedSourceDto>,
                    activeProviders = providerBundle[1] as List<com.evnovia.app.core.provider.model.SeemaProvider>,
                    registryRevision = providerBundle[2] as Long,
                    cs3Sync = providerBundle[3] as Cs3SyncState,
                )
            }.distinctUntilChanged().collect { snapshot ->
                controller.reconcileSnapshot(
                    banners = snapshot.banners,
                    sections = snapshot.sections,
                    sourceConfigs = snapshot.sourceConfigs,
                    activeProviders = snapshot.activeProviders,
                    registryRevision = snapshot.registryRevision,
                    cs3SyncState = snapshot.cs3Sync,
                )
            }
        }
    }

    /**
     * A change of mode re-runs the section filter in init and can yield a new snapshot; setting an
     * equal value would not emit anyway.
     */
    fun syncDeviceMode(isTv: Boolean) {
        if (isTvMode.value != isTv) {
            isTvMode.value = isTv
        }
    }

    fun selectSource(sourceId: String) {
        controller.selectSource(sourceId)
    }

    fun loadNextPluginRowPage(rowId: String) {
        controller.loadNextPluginRowPage(rowId)
    }

    fun retrySelectedPlugin() {
        controller.retrySelectedPlugin()
    }

    fun refreshAll() {
        if (_isRefreshing.value) return
        // Order matters: circuit breakers are reset before any network work, refresh() completes
        // before uiState.value is read so the newest sources are used, and the registry is updated
        // before the CS3 resync and the forced feed reload.
        viewModelScope.launch {
            _isRefreshing.value = true
            try {
                unifiedCatalogClient.resetCircuitBreakers()
                bootstrapRepository.refresh()
                val latest = bootstrapRepository.uiState.value.config.sources
                providerRegistry.updateFromSources(latest)
                providerRegistry.forceResyncCs3Plugins()
                controller.reloadActiveFeed(forceReload = true)
            } finally {
                // Runs even if a step throws or the coroutine is cancelled, so isRefreshing never
                // stays true.
                _isRefreshing.value = false
            }
        }
    }

    fun retrySection(section: HomeSectionDto) {
        controller.retrySduiSection(section)
    }

    fun loadNextPage(section: HomeSectionDto) {
        controller.loadNextSduiPage(section)
    }

    /**
     * The card is cached synchronously before the asynchronous write, so resolveCachedCard finds
     * it by canonical id straight away.
     */
    fun toggleFavorite(card: UnifiedMediaCard) {
        catalogMemoryCache.put(card)
        viewModelScope.launch {
            userLibraryRepository.toggleFavorite(card)
        }
    }

    /**
     * Same ordering as toggleFavorite; watchType is passed on to the repository as given.
     */
    fun setLibraryStatus(card: UnifiedMediaCard, watchType: String) {
        catalogMemoryCache.put(card)
        viewModelScope.launch {
            userLibraryRepository.setLibraryStatus(card, watchType)
        }
    }

    /**
     * Nothing is cached here; the removal is launched on viewModelScope and is cancelled if the
     * ViewModel is cleared first.
     */
    fun removeFromContinueWatching(canonicalId: String, seasonNumber: Int, episodeNumber: Int) {
        viewModelScope.launch {
            userLibraryRepository.removeFromContinueWatching(
                canonicalId, seasonNumber, episodeNumber
            )
        }
    }

    /**
     * Resolve a card from session cache.
     */
    fun resolveCachedCard(canonicalId: String): UnifiedMediaCard? {
        return catalogMemoryCache.get(canonicalId)
    }

    /**
     * Only one sheet target is held, so opening a new one replaces the current one, and dismissing
     * sets it back to null.
     */
    fun openSectionSheet(target: HomeSectionSheetTarget) { _activeSectionSheet.value = target }
    fun dismissSectionSheet() { _activeSectionSheet.value = null }
}

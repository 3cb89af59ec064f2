/*
 * App-wide ViewModel that republishes repository and storage state as StateFlows for the UI and
 * forwards user actions back to those repositories, mostly inside viewModelScope. Its init block
 * wires two background syncs: the stored DoH preset into the DNS resolver, and the sources of the
 * loaded bootstrap config into the provider registry. initialize must be called once to start auth
 * and the bootstrap load; later calls are ignored. Health-check results, the testing flag and a
 * pending deep link are the only state the ViewModel owns itself.
 */
package com.evnovia.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evnovia.app.core.auth.AuthRepository
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.GuestStateStore
import com.evnovia.app.core.auth.GuestSyncState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.BootstrapRepository
import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.downloads.SeemaDownloadRepository
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.preferences.LanguageStore
import com.evnovia.app.core.preferences.PlaybackQualityStorage
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.DohPresetStorage
import com.evnovia.app.core.provider.net.ProviderDnsResolver
import com.evnovia.app.core.provider.net.SafeModeManager
import com.evnovia.app.core.provider.net.SafeModeState
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import com.evnovia.app.core.provider.net.SourceHealthSnapshot
import com.evnovia.app.core.provider.registry.ProviderHealthReport
import com.evnovia.app.core.provider.registry.ProviderHealthTester
import com.evnovia.app.core.provider.registry.ProviderRegistry
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SeemaAppViewModel @Inject constructor(
    private val bootstrapRepository: BootstrapRepository,
    private val authRepository: AuthRepository,
    private val guestStateStore: GuestStateStore,
    private val languageStore: LanguageStore,
    private val playbackQualityStorage: PlaybackQualityStorage,
    private val providerRegistry: ProviderRegistry,
    private val providerDnsResolver: ProviderDnsResolver,
    private val dohPresetStorage: DohPresetStorage,
    private val safeModeManager: SafeModeManager,
    private val circuitBreaker: SourceCircuitBreaker,
    private val providerHealthTester: ProviderHealthTester,
    private val downloadRepository: SeemaDownloadRepository,
) : ViewModel() {

    /**
     * These flows are the repositories' own StateFlows, exposed without wrapping, so their values
     * and lifetime belong to those repositories.
     */
    val bootstrapState: StateFlow<BootstrapUiState> = bootstrapRepository.uiState

    val authState: StateFlow<SeemaAuthState> = authRepository.authState

    val syncState: StateFlow<GuestSyncState> = authRepository.syncState

    val downloads: StateFlow<List<OfflineDownloadItem>> = downloadRepository.downloads

    /**
     * With WhileSubscribed(5_000), upstream collection stops 5,000 ms after the last subscriber
     * leaves and restarts on the next one; until the store emits, readers see a default
     * GuestLocalState().
     */
    val guestLocalState: StateFlow<GuestLocalState> = guestStateStore.stateFlow.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = GuestLocalState(),
    )

    /**
     * AR is what readers see before the stored language is first read.
     */
    val language: StateFlow<SeemaLanguage> = languageStore.languageFlow.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = SeemaLanguage.AR,
    )

    val preferredPlaybackQuality: StateFlow<PreferredPlaybackQuality> = playbackQualityStorage.preferredQualityFlow
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = PreferredPlaybackQuality.AUTO,
        )

    /**
     * Eagerly, unlike the other stored settings, collects from construction, so value holds the
     * stored preset even while no UI is subscribed.
     */
    val dohPreset: StateFlow<DohPreset> = dohPresetStorage.presetFlow.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = DohPreset.SYSTEM,
    )

    val safeModeState: StateFlow<SafeModeState> = safeModeManager.state

    val activeProviders: StateFlow<List<SeemaProvider>> = providerRegistry.activeProviders

    val providerHealthSnapshots: StateFlow<Map<String, SourceHealthSnapshot>> =
        circuitBreaker.healthSnapshots

    /**
     * Empty until the first health check finishes; each successful check replaces the whole list.
     */
    private val _providerHealthReports = MutableStateFlow<List<ProviderHealthReport>>(emptyList())
    val providerHealthReports: StateFlow<List<ProviderHealthReport>> = _providerHealthReports.asStateFlow()

    private val _isTestingProviders = MutableStateFlow(false)
    val isTestingProviders: StateFlow<Boolean> = _isTestingProviders.asStateFlow()

    /**
     * Holds at most one target; opening a second link before the first is consumed overwrites it.
     */
    private val _pendingMediaDeepLink = MutableStateFlow<DetailsLaunchTarget?>(null)
    val pendingMediaDeepLink: StateFlow<DetailsLaunchTarget?> = _pendingMediaDeepLink.asStateFlow()

    /**
     * Marks that initialize has already run, so auth and bootstrap start only once per ViewModel
     * instance.
     */
    @Volatile
    private var bootstrapped = false

    init {
        // Restore the persisted Safe Mode state.
        viewModelScope.launch { safeModeManager.ensureHydrated() }
        // Keep the resolver in sync with the stored DoH preset.
        viewModelScope.launch {
            // Every emission, including the first stored value, overwrites the resolver's preset,
            // so a persisted choice is restored without any UI call.
            dohPresetStorage.presetFlow.collect { preset -> providerDnsResolver.activePreset = preset }
        }
        // Keep the registry's active set in sync with the sources of the loaded config.
        viewModelScope.launch {
            // Uninitialized states are dropped, and distinctUntilChanged means a refresh that
            // returns an equal source list does not call updateFromSources again.
            bootstrapRepository.uiState
                .filter { it.isInitialized }
                .map { it.config.sources }
                .distinctUntilChanged()
                .collect { sources -> providerRegistry.updateFromSources(sources) }
        }
    }

    fun initialize(isTv: Boolean) {
        if (bootstrapped) return
        bootstrapped = true
        // Auth initialization runs synchronously on the caller's thread, while the bootstrap load
        // is launched in a coroutine.
        authRepository.initialize()
        viewModelScope.launch { bootstrapRepository.initialize(isTv = isTv) }
    }

    fun refreshBootstrap() {
        viewModelScope.launch { bootstrapRepository.refresh() }
    }

    fun setLanguage(lang: SeemaLanguage) {
        viewModelScope.launch { languageStore.setLanguage(lang) }
    }

    fun setPreferredPlaybackQuality(quality: PreferredPlaybackQuality) {
        viewModelScope.launch { playbackQualityStorage.setPreferredQuality(quality) }
    }

    /**
     * Switch DNS preset. Applied to the resolver immediately and persisted.
     */
    fun setDohPreset(preset: DohPreset) {
        // The resolver is set before persisting, so requests made right away use the new preset;
        // when storage emits it, the init collector assigns the same value again.
        providerDnsResolver.activePreset = preset
        viewModelScope.launch { dohPresetStorage.setPreset(preset) }
    }

    /** Manual exit from Safe Mode. */
    fun resetSafeMode() {
        viewModelScope.launch { safeModeManager.resetSafeMode() }
    }

    /** Manual connectivity test of all active providers. */
    fun runProviderHealthCheck() {
        // A call is skipped while a check is still marked as running.
        if (_isTestingProviders.value) return
        viewModelScope.launch {
            _isTestingProviders.value = true
            try {
                // If the tester throws, this assignment does not happen and the previous reports
                // stay visible.
                _providerHealthReports.value = providerHealthTester.testAllActiveProviders()
            } finally {
                // finally clears the flag on success, failure or cancellation, so the check can
                // always be run again.
                _isTestingProviders.value = false
            }
        }
    }

    fun retryCloudSync() {
        viewModelScope.launch { authRepository.retryCloudSync() }
    }

    fun signOut() {
        viewModelScope.launch { authRepository.signOut() }
    }

    fun openMediaDeepLink(canonicalId: String) {
        _pendingMediaDeepLink.value = DetailsLaunchTarget(canonicalId = canonicalId)
    }

    fun consumeMediaDeepLink() {
        // Called once the UI has acted on the link, so it is not handled a second time.
        _pendingMediaDeepLink.value = null
    }

    /**
     * The download actions below delegate directly, run on the caller's thread and return whatever
     * the repository returns.
     */
    fun pauseDownload(downloadId: String) = downloadRepository.pauseDownload(downloadId)

    fun resumeDownload(downloadId: String) = downloadRepository.resumeDownload(downloadId)

    fun retryDownload(downloadId: String) = downloadRepository.retryDownload(downloadId)

    fun deleteDownload(downloadId: String) = downloadRepository.deleteDownload(downloadId)

    /**
     * Builds the playback request for an already downloaded item through the repository; nothing
     * is launched in viewModelScope here.
     */
    fun buildOfflinePlaybackRequest(item: OfflineDownloadItem): StreamPlaybackRequest =
        downloadRepository.buildOfflinePlaybackRequest(item)
}

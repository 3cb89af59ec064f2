package com.evnovia.app.core.ui.shell

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.evnovia.app.SeemaAppViewModel
import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.GuestSyncState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.SafeModeState
import com.evnovia.app.core.provider.net.SourceHealthSnapshot
import com.evnovia.app.core.provider.registry.ProviderHealthReport
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import com.evnovia.app.core.updater.AppUpdateUiState
import com.evnovia.app.core.updater.AppUpdateViewModel
import com.evnovia.app.feature.home.HomeViewModel
import com.evnovia.app.feature.search.SearchViewModel
import com.evnovia.app.feature.tabs.DownloadsScreen
import com.evnovia.app.feature.tabs.HomeScreen
import com.evnovia.app.feature.tabs.LibraryScreen
import com.evnovia.app.feature.tabs.ProfileScreen
import com.evnovia.app.feature.tabs.SearchScreen

// Picks the screen for the selected tab and wires its callbacks to the view models.
@Composable
private fun TabContentHost(
    selectedTab: SeemaTab,
    appViewModel: SeemaAppViewModel,
    updateViewModel: AppUpdateViewModel,
    homeViewModel: HomeViewModel,
    searchViewModel: SearchViewModel,
    bootstrapState: BootstrapUiState,
    authState: SeemaAuthState,
    guestLocalState: GuestLocalState,
    syncState: GuestSyncState,
    downloads: List<OfflineDownloadItem>,
    updateState: AppUpdateUiState,
    preferredPlaybackQuality: PreferredPlaybackQuality,
    dohPreset: DohPreset,
    safeModeState: SafeModeState,
    activeProviders: List<SeemaProvider>,
    providerHealthSnapshots: Map<String, SourceHealthSnapshot>,
    providerHealthReports: List<ProviderHealthReport>,
    isTestingProviders: Boolean,
    homeListState: LazyListState,
    libraryListState: LazyListState,
    profileListState: LazyListState,
    contentFocusRequesters: Map<SeemaTab, FocusRequester>,
    focusMemory: FocusMemoryRegistry,
    onReturnToRail: () -> Unit,
    onOpenAuth: () -> Unit,
    onOpenTvQr: () -> Unit,
    onOpenDetails: (DetailsLaunchTarget) -> Unit,
    onOpenQuickPreview: (UnifiedMediaCard, GuestHistoryItemDto?) -> Unit,
    onPlayOfflineDownload: (OfflineDownloadItem) -> Unit
) {
    // Falls back to a remembered requester when the tab has none registered.
    val currentRequester = contentFocusRequesters[selectedTab] ?: remember { FocusRequester() }
    // Only the selected tab's screen is composed, and the others leave composition on a switch.
    // Home, Library and Profile get list states owned by the caller, so their scroll position
    // survives switching tabs. Search and Downloads get none here.
    when (selectedTab) {
        // Home and Search also get the shared focus memory, which Library, Downloads and Profile
        // do not receive.
        SeemaTab.Home -> HomeScreen(
            viewModel = homeViewModel,
            bootstrapState = bootstrapState,
            authState = authState,
            guestLocalState = guestLocalState,
            listState = homeListState,
            focusRequester = currentRequester,
            focusMemory = focusMemory,
            onReturnToRail = onReturnToRail,
            onRefreshBootstrap = appViewModel::refreshBootstrap,
            onOpenAuth = onOpenAuth,
            onOpenDetails = onOpenDetails,
            onOpenQuickPreview = onOpenQuickPreview
        )
        // Search results carry no guest history entry, so the quick preview always gets null for
        // it. The Search screen's callback takes only the card.
        SeemaTab.Search -> SearchScreen(
            viewModel = searchViewModel,
            focusRequester = currentRequester,
            focusMemory = focusMemory,
            onReturnToRail = onReturnToRail,
            onOpenDetails = onOpenDetails,
            onOpenQuickPreview = { card -> onOpenQuickPreview(card, null) }
        )
        // Library has no view model of its own. Cached media is resolved through the home view
        // model, so Home and Library share one card lookup.
        SeemaTab.Library -> LibraryScreen(
            authState = authState,
            guestLocalState = guestLocalState,
            syncState = syncState,
            listState = libraryListState,
            focusRequester = currentRequester,
            onResolveCachedMedia = homeViewModel::resolveCachedCard,
            onReturnToRail = onReturnToRail,
            onOpenAuth = onOpenAuth,
            onRetrySync = appViewModel::retryCloudSync,
            onOpenDetails = onOpenDetails,
            onOpenQuickPreview = onOpenQuickPreview
        )
        // Downloads reads entitlements straight from the bootstrap config, so it follows the last
        // loaded bootstrap state. Pause, resume, retry and delete all go to the app view model.
        SeemaTab.Downloads -> DownloadsScreen(
            entitlements = bootstrapState.config.entitlements,
            authState = authState,
            items = downloads,
            focusRequester = currentRequester,
            onReturnToRail = onReturnToRail,
            onOpenAuth = onOpenAuth,
            onPlayDownload = onPlayOfflineDownload,
            onPauseDownload = appViewModel::pauseDownload,
            onResumeDownload = appViewModel::resumeDownload,
            onRetryDownload = appViewModel::retryDownload,
            onDeleteDownload = appViewModel::deleteDownload,
            onOpenDetails = onOpenDetails
        )
        // The update check reads the latest build and the minimum supported version from the
        // bootstrap config captured in this composition, so a refreshed config reaches the next
        // check after recomposition. The minimum version comes from the resolved theme, not from
        // the top-level config. The check is always sent with forceCheck set to true.
        SeemaTab.Profile -> ProfileScreen(
            authState = authState,
            guestLocalState = guestLocalState,
            syncState = syncState,
            bootstrapState = bootstrapState,
            updateState = updateState,
            preferredPlaybackQuality = preferredPlaybackQuality,
            dohPreset = dohPreset,
            safeModeState = safeModeState,
            activeProviders = activeProviders,
            providerHealthSnapshots = providerHealthSnapshots,
            providerHealthReports = providerHealthReports,
            isTestingProviders = isTestingProviders,
            listState = profileListState,
            focusRequester = currentRequester,
            onReturnToRail = onReturnToRail,
            onOpenAuth = onOpenAuth,
            onOpenTvQrLogin = onOpenTvQr,
            onRetrySync = appViewModel::retryCloudSync,
            onSignOut = appViewModel::signOut,
            onLanguageSelected = appViewModel::setLanguage,
            onPreferredPlaybackQualitySelected = appViewModel::setPreferredPlaybackQuality,
            onRefreshBootstrap = appViewModel::refreshBootstrap,
            onDohPresetSelected = appViewModel::setDohPreset,
            onResetSafeMode = appViewModel::resetSafeMode,
            onCheckProviderHealth = appViewModel::runProviderHealthCheck,
            onCheckForUpdates = {
                updateViewModel.checkForUpdates(
                    latestBuild = bootstrapState.config.latestBuild,
                    minSupportedVersionCode = bootstrapState.config.resolvedTheme.minSupportedVersionCode,
                    forceCheck = true
                )
            }
        )
    }
}

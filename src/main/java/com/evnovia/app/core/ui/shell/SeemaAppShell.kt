package com.evnovia.app.core.ui.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.GuestSyncState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.navigation.QuickSearchRequest
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.SafeModeState
import com.evnovia.app.core.provider.net.SourceHealthSnapshot
import com.evnovia.app.core.provider.registry.ProviderHealthReport
import com.evnovia.app.core.updater.AppUpdateUiState
import com.evnovia.app.feature.details.DetailsViewModel

// Read and write helpers for the shell's delegated state values, plus the helpers
// that push and pop the details navigation stack.

private const val DETAILS_STACK_MAX_DEPTH = 10

private fun readBootstrapState(bootstrapState: State<BootstrapUiState>) = bootstrapState.value

private fun readAuthState(authState: State<SeemaAuthState>) = authState.value

private fun readGuestLocalState(guestLocalState: State<GuestLocalState>) = guestLocalState.value

private fun readGuestSyncState(syncState: State<GuestSyncState>) = syncState.value

private fun readUpdateState(updateState: State<AppUpdateUiState>) = updateState.value

private fun readDohPreset(dohPreset: State<DohPreset>) = dohPreset.value

private fun readPreferredPlaybackQuality(preferredPlaybackQuality: State<PreferredPlaybackQuality>) = preferredPlaybackQuality.value

private fun readSafeModeState(safeModeState: State<SafeModeState>) = safeModeState.value

private fun readActiveProviders(activeProviders: State<List<SeemaProvider>>) = activeProviders.value

private fun readProviderHealthSnapshots(providerHealthSnapshots: State<Map<String, SourceHealthSnapshot>>) = providerHealthSnapshots.value

private fun readProviderHealthReports(providerHealthReports: State<List<ProviderHealthReport>>) = providerHealthReports.value

private fun readIsTestingProviders(isTestingProviders: State<Boolean>) = isTestingProviders.value

private fun readPendingMediaDeepLink(pendingMediaDeepLink: State<DetailsLaunchTarget?>) = pendingMediaDeepLink.value

private fun readDownloads(downloads: State<List<OfflineDownloadItem>>) = downloads.value

private fun readSelectedTab(selectedTab: MutableState<SeemaTab>) = selectedTab.value

private fun writeSelectedTab(selectedTab: MutableState<SeemaTab>, tab: SeemaTab) {
    selectedTab.value = tab
}

private fun readAuthOverlay(authOverlay: MutableState<AuthOverlayMode?>) = authOverlay.value

private fun writeAuthOverlay(authOverlay: MutableState<AuthOverlayMode?>, mode: AuthOverlayMode?) {
    authOverlay.value = mode
}

private fun readActivePlayerRequest(activePlayerRequest: MutableState<StreamPlaybackRequest?>) = activePlayerRequest.value

private fun writeActivePlayerRequest(activePlayerRequest: MutableState<StreamPlaybackRequest?>, request: StreamPlaybackRequest?) {
    activePlayerRequest.value = request
}

private fun readPopAutoDetailsOnPlayerExit(popAutoDetailsOnPlayerExit: MutableState<Boolean>) = popAutoDetailsOnPlayerExit.value

private fun writePopAutoDetailsOnPlayerExit(popAutoDetailsOnPlayerExit: MutableState<Boolean>, value: Boolean) {
    popAutoDetailsOnPlayerExit.value = value
}

private fun readDetailsStack(detailsStack: MutableState<List<DetailsLaunchTarget>>) = detailsStack.value

private fun writeDetailsStack(detailsStack: MutableState<List<DetailsLaunchTarget>>, stack: List<DetailsLaunchTarget>) {
    detailsStack.value = stack
}

private fun readQuickSearchRequest(quickSearchRequest: MutableState<QuickSearchRequest?>) = quickSearchRequest.value

private fun writeQuickSearchRequest(quickSearchRequest: MutableState<QuickSearchRequest?>, request: QuickSearchRequest?) {
    quickSearchRequest.value = request
}

private fun readQuickPreviewTarget(quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto>?>) = quickPreviewTarget.value

private fun writeQuickPreviewTarget(
    quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto>?>,
    target: Pair<UnifiedMediaCard, GuestHistoryItemDto>?
) {
    quickPreviewTarget.value = target
}

private fun readIsRailFocused(isRailFocused: MutableState<Boolean>) = isRailFocused.value

private fun writeIsRailFocused(isRailFocused: MutableState<Boolean>, value: Boolean) {
    isRailFocused.value = value
}

private fun readShowExitBanner(showExitBanner: MutableState<Boolean>) = showExitBanner.value

private fun writeShowExitBanner(showExitBanner: MutableState<Boolean>, value: Boolean) {
    showExitBanner.value = value
}

private fun readStartupUpdateChecked(startupUpdateChecked: MutableState<Boolean>) = startupUpdateChecked.value

private fun writeStartupUpdateChecked(startupUpdateChecked: MutableState<Boolean>, value: Boolean) {
    startupUpdateChecked.value = value
}

private fun readLastCheckedLatestVersion(lastCheckedLatestVersion: MutableState<Int?>) = lastCheckedLatestVersion.value

private fun writeLastCheckedLatestVersion(lastCheckedLatestVersion: MutableState<Int?>, version: Int?) {
    lastCheckedLatestVersion.value = version
}

/**
 * Pushes target onto the details stack, keeping at most DETAILS_STACK_MAX_DEPTH entries with the
 * newest last.
 */
internal fun pushDetails(
    quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto>?>,
    quickSearchRequest: MutableState<QuickSearchRequest?>,
    detailsStack: MutableState<List<DetailsLaunchTarget>>,
    target: DetailsLaunchTarget,
) {
    // Opening details clears any quick preview and quick search first, so neither stays shown over
    // the new details entry.
    writeQuickPreviewTarget(quickPreviewTarget, null)
    writeQuickSearchRequest(quickSearchRequest, null)
    // On an empty stack currentTop is null, so the comparison below fails and the target is simply
    // appended.
    val currentTop = readDetailsStack(detailsStack).lastOrNull()
    writeDetailsStack(
        detailsStack,
        if (currentTop?.canonicalId == target.canonicalId) {
            readDetailsStack(detailsStack).dropLast(1) + target
        } else {
            (readDetailsStack(detailsStack) + target).takeLast(DETAILS_STACK_MAX_DEPTH)
        },
    )
}

/**
 * Removes the top details entry, newest first.
 */
private fun popDetails(
    detailsViewModel: DetailsViewModel,
    detailsStack: MutableState<List<DetailsLaunchTarget>>,
) {
    // Popping an empty stack does nothing and never resets the view model.
    if (readDetailsStack(detailsStack).isNotEmpty()) {
        writeDetailsStack(detailsStack, readDetailsStack(detailsStack).dropLast(1))
        // The stack is read again after the write, so this check sees the list after the pop. The
        // view model is reset only when the last entry was just removed, not on every pop.
        if (readDetailsStack(detailsStack).isEmpty()) {
            detailsViewModel.reset()
        }
    }
}

package com.evnovia.app.core.ui.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.evnovia.app.SeemaAppViewModel
import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.navigation.QuickSearchRequest
import com.evnovia.app.core.navigation.SeemaPlayerLaunchHook
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import com.evnovia.app.core.ui.focus.TvBackExitController
import com.evnovia.app.core.ui.focus.TvBackOutcome
import com.evnovia.app.feature.details.DetailsViewModel
import com.evnovia.app.feature.home.HomeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Back closes the topmost overlay first; only then does the TV back controller decide.
private fun handleTvBack(
    backExitController: TvBackExitController,
    device: SeemaDeviceContext,
    onExitApp: () -> Unit,
    quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto>?>,
    quickSearchRequest: MutableState<QuickSearchRequest?>,
    detailsStack: MutableState<List<DetailsLaunchTarget>>,
    detailsViewModel: DetailsViewModel,
    authOverlay: MutableState<AuthOverlayMode>,
    selectedTab: MutableState<SeemaTab>,
    isRailFocused: MutableState<Boolean>,
    railFocusRequesters: Map<SeemaTab, FocusRequester>,
    showExitBanner: MutableState<Boolean>,
) {
    // Each back press closes one layer, in this order: preview, quick search, one details entry,
    // then the auth overlay. Only when none is open does the TV controller decide.
    if (quickPreviewTarget.value != null) {
        quickPreviewTarget.value = null
        return
    }
    if (quickSearchRequest.value != null) {
        quickSearchRequest.value = null
        return
    }
    if (detailsStack.value.isNotEmpty()) {
        popDetails(detailsViewModel, detailsStack)
        return
    }
    if (authOverlay.value != AuthOverlayMode.None) {
        authOverlay.value = AuthOverlayMode.None
        return
    }
    // The current time is passed in, so any timing between presses is kept by the controller.
    when (backExitController.onBackPressed(
        selectedTab.value == SeemaTab.Home,
        device.isTv,
        isRailFocused.value,
        System.currentTimeMillis(),
    )) {
        TvBackOutcome.NavigateToHomeTab -> {
            selectedTab.value = SeemaTab.Home
            if (device.formFactor.usesNavigationRail) {
                // requestFocus throws if the requester isn't attached yet, for example while the
                // rail is still composing. A failed focus must not break back handling.
                runCatching { railFocusRequesters[SeemaTab.Home]?.requestFocus() }
            }
        }
        TvBackOutcome.FocusNavigationRail -> {
            // This always focuses the Home rail item, not the currently selected tab.
            runCatching { railFocusRequesters[SeemaTab.Home]?.requestFocus() }
        }
        TvBackOutcome.ShowExitPrompt -> showExitBanner.value = true
        TvBackOutcome.ExitApp -> onExitApp()
    }
}

internal fun scrollTabToTop(
    scope: CoroutineScope,
    homeListState: LazyListState,
    libraryListState: LazyListState,
    profileListState: LazyListState,
    tab: SeemaTab,
) {
    scope.launch {
        when (tab) {
            SeemaTab.Home -> homeListState.animateScrollToItem(0)
            SeemaTab.Library -> libraryListState.animateScrollToItem(0)
            SeemaTab.Profile -> profileListState.animateScrollToItem(0)
            else -> Unit
        }
    }
}

internal fun returnFocusToRail(
    device: SeemaDeviceContext,
    railFocusRequesters: Map<SeemaTab, FocusRequester>,
    selectedTab: MutableState<SeemaTab>,
) {
    if (device.formFactor.usesNavigationRail) {
        runCatching { railFocusRequesters[selectedTab.value]?.requestFocus() }
    }
}

internal fun openPreferredAuth(
    device: SeemaDeviceContext,
    authOverlay: MutableState<AuthOverlayMode>,
) {
    // TV gets QR sign-in. Other devices get email or Google.
    authOverlay.value = if (device.isTv) AuthOverlayMode.TvQr else AuthOverlayMode.EmailOrGoogle
}

private fun launchPlaybackRequest(
    playerLaunchHook: SeemaPlayerLaunchHook,
    detailsStack: MutableState<List<DetailsLaunchTarget>>,
    popAutoDetailsOnPlayerExit: MutableState<Boolean>,
    activePlayerRequest: MutableState<StreamPlaybackRequest?>,
    playbackRequest: StreamPlaybackRequest,
) {
    // State changes only inside the approval callback. If the hook never approves, the details
    // stack and the active request stay as they were.
    playerLaunchHook.onBeforeLaunch(playbackRequest) { approvedRequest ->
        val top = detailsStack.value.lastOrNull()
        // Details opened only to auto-resolve a stream are popped again when the player exits.
        if (top != null && top.autoOpenStreamResolver) {
            // The top entry is replaced with its flag cleared, so later recomposition won't start
            // the resolver again. The player-exit flag then marks this entry to be popped.
            detailsStack.value = detailsStack.value.dropLast(1) + top.copy(autoOpenStreamResolver = false)
            popAutoDetailsOnPlayerExit.value = true
        } else {
            popAutoDetailsOnPlayerExit.value = false
        }
        activePlayerRequest.value = approvedRequest
    }
}

private fun onTabSelected(
    focusMemory: FocusMemoryRegistry,
    selectedTab: MutableState<SeemaTab>,
    scope: CoroutineScope,
    homeListState: LazyListState,
    libraryListState: LazyListState,
    profileListState: LazyListState,
    tab: SeemaTab,
) {
    // Reselecting the current tab scrolls it to the top and records no focus change.
    if (tab == selectedTab.value) {
        scrollTabToTop(scope, homeListState, libraryListState, profileListState, tab)
    } else {
        selectedTab.value = tab
        focusMemory.recordFocus("main_shell_tab", tab.route)
    }
}

private fun focusContentForTab(
    @Suppress("UNUSED_PARAMETER") _rowScope: RowScope,
    contentFocusRequesters: Map<SeemaTab, FocusRequester>,
    selectedTab: MutableState<SeemaTab>,
) {
    runCatching { contentFocusRequesters[selectedTab.value]?.requestFocus() }
}

private fun onOfflineItemPlay(
    appViewModel: SeemaAppViewModel,
    popAutoDetailsOnPlayerExit: MutableState<Boolean>,
    activePlayerRequest: MutableState<StreamPlaybackRequest?>,
    item: OfflineDownloadItem,
) {
    // Offline playback never pops details on exit, so a flag left over from an earlier online
    // launch is reset here.
    popAutoDetailsOnPlayerExit.value = false
    activePlayerRequest.value = appViewModel.buildOfflinePlaybackRequest(item)
}

private fun openPreviewDetails(
    previewCard: UnifiedMediaCard,
    historyItem: GuestHistoryItemDto?,
    quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto>?>,
    quickSearchRequest: MutableState<QuickSearchRequest?>,
    detailsStack: MutableState<List<DetailsLaunchTarget>>,
) {
    // The preview is cleared before pushing details, so back from details doesn't reopen the
    // preview.
    quickPreviewTarget.value = null
    pushDetails(
        quickPreviewTarget = quickPreviewTarget,
        quickSearchRequest = quickSearchRequest,
        detailsStack = detailsStack,
        target = DetailsLaunchTarget(
            canonicalId = previewCard.canonicalId,
            previewCard = previewCard,
            initialSeasonNumber = historyItem?.seasonNumber?.takeIf { value -> value > 0 },
            initialEpisodeNumber = historyItem?.episodeNumber?.takeIf { value -> value > 0 },
        ),
    )
}

private fun openPreviewSearch(
    isArabic: Boolean,
    previewCard: UnifiedMediaCard,
    quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto>?>,
    quickSearchRequest: MutableState<QuickSearchRequest?>,
) {
    quickPreviewTarget.value = null
    quickSearchRequest.value = QuickSearchRequest(
        primary = if (isArabic) previewCard.displayTitleAr else previewCard.displayTitleEn,
        secondary = if (isArabic) previewCard.titleEn else previewCard.titleAr,
        seedCard = previewCard,
    )
}

private fun removePreviewFromContinue(
    homeViewModel: HomeViewModel,
    hist: GuestHistoryItemDto,
    quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto>?>,
) {
    // Season and episode are passed as stored, including non-positive values, so the exact history
    // entry is matched.
    homeViewModel.removeFromContinueWatching(
        canonicalId = hist.canonicalId,
        seasonNumber = hist.seasonNumber,
        episodeNumber = hist.episodeNumber,
    )
    quickPreviewTarget.value = null
}

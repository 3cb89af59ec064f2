package com.evnovia.app.core.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evnovia.app.SeemaAppViewModel
import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.GuestSyncState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.navigation.QuickSearchRequest
import com.evnovia.app.core.navigation.SeemaPlayerLaunchHook
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.SafeModeState
import com.evnovia.app.core.provider.net.SourceHealthSnapshot
import com.evnovia.app.core.provider.registry.ProviderHealthReport
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import com.evnovia.app.core.ui.focus.RailBridgeAction
import com.evnovia.app.core.ui.focus.RailNavigationDirection
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import com.evnovia.app.core.ui.focus.TvBackExitController
import com.evnovia.app.core.ui.focus.TvBackOutcome
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.core.updater.AppUpdateUiState
import com.evnovia.app.feature.details.DetailsViewModel
import com.evnovia.app.feature.home.HomeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

private fun readQuickPreviewTarget(quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto?>?>) = quickPreviewTarget.value

private fun writeQuickPreviewTarget(
    quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto?>?>,
    target: Pair<UnifiedMediaCard, GuestHistoryItemDto?>?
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
    quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto?>?>,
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
internal fun popDetails(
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

// Back closes the topmost overlay first; only then does the TV back controller decide.
internal fun handleTvBack(
    backExitController: TvBackExitController,
    device: SeemaDeviceContext,
    onExitApp: () -> Unit,
    quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto?>?>,
    quickSearchRequest: MutableState<QuickSearchRequest?>,
    detailsStack: MutableState<List<DetailsLaunchTarget>>,
    detailsViewModel: DetailsViewModel,
    authOverlay: MutableState<AuthOverlayMode>,
    selectedTab: MutableState<SeemaTab>,
    isRailFocused: MutableState<Boolean>,
    railFocusRequesters: Map<SeemaTab, FocusRequester>,
    showExitBanner: MutableState<Boolean>,
) {
    // Each back press closes one layer, in this order: preview, quick search, the auth overlay (drawn
    // over details), then one details entry. Only when none is open does the TV controller decide.
    if (quickPreviewTarget.value != null) {
        quickPreviewTarget.value = null
        return
    }
    if (quickSearchRequest.value != null) {
        quickSearchRequest.value = null
        return
    }
    if (authOverlay.value != AuthOverlayMode.None) {
        authOverlay.value = AuthOverlayMode.None
        return
    }
    if (detailsStack.value.isNotEmpty()) {
        popDetails(detailsViewModel, detailsStack)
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

internal fun launchPlaybackRequest(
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

internal fun onTabSelected(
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

internal fun focusContentForTab(
    @Suppress("UNUSED_PARAMETER") _rowScope: RowScope,
    contentFocusRequesters: Map<SeemaTab, FocusRequester>,
    selectedTab: MutableState<SeemaTab>,
) {
    runCatching { contentFocusRequesters[selectedTab.value]?.requestFocus() }
}

internal fun onOfflineItemPlay(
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

internal fun openPreviewDetails(
    previewCard: UnifiedMediaCard,
    historyItem: GuestHistoryItemDto?,
    quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto?>?>,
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
            initialCard = previewCard,
            initialSeason = historyItem?.seasonNumber?.takeIf { value -> value > 0 },
            initialEpisode = historyItem?.episodeNumber?.takeIf { value -> value > 0 },
        ),
    )
}

internal fun openPreviewSearch(
    isArabic: Boolean,
    previewCard: UnifiedMediaCard,
    quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto?>?>,
    quickSearchRequest: MutableState<QuickSearchRequest?>,
) {
    quickPreviewTarget.value = null
    quickSearchRequest.value = QuickSearchRequest(
        initialQuery = if (isArabic) previewCard.displayTitleAr else previewCard.displayTitleEn,
        altQuery = if (isArabic) previewCard.titleEn else previewCard.titleAr,
        originCard = previewCard,
    )
}

internal fun removePreviewFromContinue(
    homeViewModel: HomeViewModel,
    hist: GuestHistoryItemDto,
    quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto?>?>,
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

/**
 * Vertical tab rail: 104dp wide on TV and 88dp elsewhere. It reports whether focus is inside it
 * and turns a D-pad press away from the rail into a move into the content.
 */
@Composable
internal fun SeemaStartNavigationRail(
    selectedTab: SeemaTab,
    isVip: Boolean,
    authState: SeemaAuthState,
    isTv: Boolean,
    isRtl: Boolean,
    railFocusRequesters: Map<SeemaTab, FocusRequester>,
    onRailFocusChanged: (Boolean) -> Unit,
    onSelectTab: (SeemaTab) -> Unit,
    onEnterContent: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current

    // hasFocus stays true while any tab or the account button holds focus, so the callback flips
    // only when focus enters or leaves the rail as a whole.
    Column(
        modifier =
            Modifier
                .width(if (isTv) 104.dp else 88.dp)
                .fillMaxHeight()
                .background(colors.surface)
                .border(1.dp, colors.border)
                .onFocusChanged { onRailFocusChanged(it.hasFocus) }
                .padding(horizontal = 10.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier =
                Modifier
                    .size(46.dp)
                    .clip(shapes.buttonShape)
                    .background(colors.accent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.PlayArrow,
                contentDescription = strings.brandName,
                modifier = Modifier.size(26.dp),
                tint = colors.onAccent,
            )
        }
        // With the column's 10dp spacing on both sides, the brand mark and first tab end up 26dp
        // apart (10 + 6 + 10).
        Spacer(modifier = Modifier.height(6.dp))
        // Tabs appear top to bottom in the declaration order of SeemaTab.
        SeemaTab.entries.forEach { item ->
            val selected = item == selectedTab
            // Key handling and focus come before clip and background, and padding comes last, so
            // the highlight fills the whole shaped button.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .focusRequester(
                            railFocusRequesters[item] ?: remember { FocusRequester() },
                        )
                        // A D-pad press pointing away from the rail moves focus into the content.
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Only KeyDown is acted on; KeyUp and keys with no rail direction stay
                            // unconsumed for later handlers.
                            val direction =
                                RailNavigationDirection.mapComposeKey(event.key)
                                    ?: return@onPreviewKeyEvent false
                            // The layout direction is passed in, so the same key can resolve to a
                            // different action in right-to-left layouts.
                            when (RailNavigationDirection.fromRail(direction, isRtl)) {
                                RailBridgeAction.EnterContent -> {
                                    onEnterContent()
                                    // Consuming the KeyDown in the preview pass stops the default
                                    // focus search from also moving focus after onEnterContent has
                                    // run.
                                    true
                                }

                                else -> {
                                    // Other actions are left unconsumed, so default focus movement
                                    // still steps between rail items.
                                    false
                                }
                            }
                        }.seemaFocusable(
                            shape = shapes.buttonShape,
                            onClick = { onSelectTab(item) },
                        ).clip(shapes.buttonShape)
                        .background(
                            if (selected) {
                                // The selected tab gets a 20% accent wash, and its icon and text
                                // also switch colour below.
                                colors.accent.copy(alpha = 0.20f)
                            } else {
                                colors.surface
                            },
                        ).padding(horizontal = 6.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // One label serves as both the visible text and the icon's content description.
                val itemLabel = item.label(strings)
                Icon(
                    imageVector = item.icon,
                    contentDescription = itemLabel,
                    modifier = Modifier.size(22.dp),
                    tint = if (selected) colors.accent else colors.textSecondary,
                )
                // A single ellipsized line keeps long labels from growing the fixed-width item.
                Text(
                    text = itemLabel,
                    color = if (selected) colors.textPrimary else colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The weighted spacer pushes the VIP badge and the account button to the bottom of the
        // rail.
        Spacer(modifier = Modifier.weight(1f))
        if (isVip) {
            Box(
                modifier =
                    Modifier
                        .clip(shapes.pillShape)
                        .background(colors.secondary.copy(alpha = 0.20f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // This decorative icon has no description because the "VIP" text next to it
                    // already carries the meaning.
                    Icon(
                        imageVector = Icons.Rounded.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.secondary,
                    )
                    Text(
                        text = "VIP",
                        color = colors.secondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // Signed-in users get an accent-tinted button, and everyone else gets the elevated
        // surface.
        Box(
            modifier =
                Modifier
                    .size(44.dp)
                    .seemaFocusable(
                        shape = shapes.pillShape,
                        onClick = onOpenAccount,
                    ).clip(shapes.pillShape)
                    .background(
                        if (authState is SeemaAuthState.Authenticated) {
                            colors.accent.copy(alpha = 0.20f)
                        } else {
                            colors.elevated
                        },
                    ).border(1.dp, colors.border, shapes.pillShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.AccountCircle,
                contentDescription = strings.tabProfile,
                modifier = Modifier.size(24.dp),
                tint = if (authState is SeemaAuthState.Authenticated) colors.accent else colors.textSecondary,
            )
        }
    }
}

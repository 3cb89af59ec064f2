/*
 * Builds the app's root screen: it collects the app, update and download state flows, keeps the
 * navigation state (tab, auth overlay, details stack, quick search, quick preview, player request,
 * exit banner) and picks exactly one screen per composition. The order is maintenance gate, then
 * player, then auth overlay, quick search, top details page, and finally the tab layout with
 * either a navigation rail or a bottom bar. Navigation state is held as MutableState objects and
 * passed to helper functions, so the helpers can both read and change it. The quick preview sheet,
 * the exit banner and the update dialog are drawn over whichever screen was picked, and
 * SeemaBottomNavigationBar draws one button per tab for the bottom-bar layout.
 */
package com.evnovia.app.core.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evnovia.app.SeemaAppViewModel
import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.bootstrap.MaintenanceGateScreen
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.navigation.QuickSearchRequest
import com.evnovia.app.core.navigation.SeemaPlayerLaunchHook
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.player.service.SeemaPipController
import com.evnovia.app.core.ui.focus.TvBackExitController
import com.evnovia.app.core.ui.focus.rememberFocusMemoryRegistry
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.core.updater.AppUpdateDialog
import com.evnovia.app.core.updater.AppUpdateViewModel
import com.evnovia.app.feature.auth.AuthMode
import com.evnovia.app.feature.auth.AuthScreen
import com.evnovia.app.feature.auth.AuthViewModel
import com.evnovia.app.feature.auth.TvQrLoginScreen
import com.evnovia.app.feature.details.DetailsScreen
import com.evnovia.app.feature.details.DetailsViewModel
import com.evnovia.app.feature.home.HomeViewModel
import com.evnovia.app.feature.home.QuickPreviewSheet
import com.evnovia.app.feature.player.PlayerViewModel
import com.evnovia.app.feature.player.SeemaPlayerScreen
import com.evnovia.app.feature.search.QuickSearchScreen
import com.evnovia.app.feature.search.SearchViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Root composable. Each early return stops everything below it. While maintenance mode is on, no
 * back handler, player or dialog is composed. While a player request is set, only the player is
 * composed. playerLaunchHook defaults to PASS_THROUGH and is only handed to launchPlaybackRequest
 * when a details page starts playback.
 */
@Composable
fun SeemaAppShell(
    appViewModel: SeemaAppViewModel,
    authViewModel: AuthViewModel,
    updateViewModel: AppUpdateViewModel,
    homeViewModel: HomeViewModel,
    searchViewModel: SearchViewModel,
    detailsViewModel: DetailsViewModel,
    playerViewModel: PlayerViewModel,
    pipController: SeemaPipController,
    onRequestEnterPip: () -> Unit,
    onExitApp: () -> Unit,
    playerLaunchHook: SeemaPlayerLaunchHook = SeemaPlayerLaunchHook.PASS_THROUGH
) {
    // These composition locals are read once per composition. device decides the overscan padding,
    // the rail or bottom-bar layout and the exit banner offset.
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current

    // Each collectAsState recomposes the shell whenever its flow emits. Most of these values are
    // only passed down to TabContentHost.
    val bootstrapState by appViewModel.bootstrapState.collectAsState()
    val authState by appViewModel.authState.collectAsState()
    val guestLocalState by appViewModel.guestLocalState.collectAsState()
    val syncState by appViewModel.syncState.collectAsState()
    val updateState by updateViewModel.uiState.collectAsState()

    // These settings and provider values go only to TabContentHost. pendingMediaDeepLink instead
    // drives the deep-link effect below.
    val dohPreset by appViewModel.dohPreset.collectAsState()
    val preferredPlaybackQuality by appViewModel.preferredPlaybackQuality.collectAsState()
    val safeModeState by appViewModel.safeModeState.collectAsState()
    val activeProviders by appViewModel.activeProviders.collectAsState()
    val providerHealthSnapshots by appViewModel.providerHealthSnapshots.collectAsState()
    val providerHealthReports by appViewModel.providerHealthReports.collectAsState()
    val isTestingProviders by appViewModel.isTestingProviders.collectAsState()
    val pendingMediaDeepLink by appViewModel.pendingMediaDeepLink.collectAsState()

    val downloads by appViewModel.downloads.collectAsState()

    // The tab is saved with rememberSaveable, so it survives activity recreation. The State object
    // is kept alongside the delegate so that helpers such as onTabSelected and handleTvBack can
    // write to it.
    val selectedTabState = rememberSaveable { mutableStateOf(SeemaTab.Home) }
    var selectedTab by selectedTabState

    // The auth overlay is saveable like the tab. AuthOverlayMode.None means no auth screen, and
    // the when below then falls through to search, details or tabs.
    val authOverlayState = rememberSaveable { mutableStateOf(AuthOverlayMode.None) }
    var authOverlay by authOverlayState

    // This uses remember, not rememberSaveable, so a running player request is dropped when the
    // activity is recreated. Any non-null value hides the rest of the shell.
    val activePlayerRequestState = remember { mutableStateOf<StreamPlaybackRequest?>(null) }
    var activePlayerRequest by activePlayerRequestState

    // Set through the launch helpers, which receive this State, and read once when the player
    // exits. When it is true, one details page is popped after playback.
    val popAutoDetailsOnPlayerExitState = remember { mutableStateOf(false) }
    var popAutoDetailsOnPlayerExit by popAutoDetailsOnPlayerExitState

    // A stack of details targets. Only the last element is shown, and an empty list means no
    // details page. The list is replaced as a whole rather than changed in place, which is what
    // makes the state change visible to Compose.
    val detailsStackState = remember { mutableStateOf(emptyList<DetailsLaunchTarget>()) }
    var detailsStack by detailsStackState

    // When non-null this shows QuickSearchScreen, which takes priority over any details page. The
    // details stack is left as it was, so closing search returns to the page underneath.
    val quickSearchRequestState = remember { mutableStateOf<QuickSearchRequest?>(null) }
    var quickSearchRequest by quickSearchRequestState

    // The card plus an optional history item. The history item is only present when the preview
    // was opened from a tab with history, and it enables the remove-from-continue action.
    val quickPreviewTargetState = remember { mutableStateOf<Pair<UnifiedMediaCard, GuestHistoryItemDto?>?>(null) }
    var quickPreviewTarget by quickPreviewTargetState

    // Written by the rail's focus callback. handleTvBack gets this State so it can tell whether
    // focus is already on the rail.
    val isRailFocusedState = remember { mutableStateOf(false) }
    var isRailFocused by isRailFocusedState

    val showExitBannerState = remember { mutableStateOf(false) }
    var showExitBanner by showExitBannerState

    // Saveable, so the startup update check runs once per saved instance and not once per
    // recomposition.
    var startupUpdateChecked by rememberSaveable { mutableStateOf(false) }

    // Stays null until a non-null latest build has been checked.
    var lastCheckedLatestVersion by rememberSaveable { mutableStateOf<Int?>(null) }

    // Seeded with the current minimum version. At first initialization hasNewMinSupported is
    // therefore false unless the value changed in the meantime, and the first check comes from
    // startupUpdateChecked instead.
    var lastCheckedMinSupportedVersion by rememberSaveable {
        mutableStateOf(bootstrapState.config.resolvedTheme.minSupportedVersionCode)
    }

    // Shared by DetailsScreen, TabContentHost and onTabSelected.
    val focusMemory = rememberFocusMemoryRegistry()
    val backExitController = remember { TvBackExitController(2000L) }
    val scope = rememberCoroutineScope()
    // The list states are hoisted here so each tab keeps its scroll position across tab switches,
    // and so onTabSelected and scrollTabToTop can scroll them.
    val homeListState = rememberLazyListState()
    val libraryListState = rememberLazyListState()
    val profileListState = rememberLazyListState()
    // One FocusRequester per tab, created once. The rail requesters serve the rail, back handling
    // and returnFocusToRail. The content requesters serve TabContentHost and focusContentForTab.
    val railFocusRequesters = remember { SeemaTab.entries.associateWith { FocusRequester() } }
    val contentFocusRequesters = remember { SeemaTab.entries.associateWith { FocusRequester() } }

    // A pending deep link replaces the player and any auth overlay with its details page.
    LaunchedEffect(pendingMediaDeepLink) {
        // The effect restarts on every key change. A null value, for example after the link is
        // consumed, returns without doing anything.
        val target = pendingMediaDeepLink ?: return@LaunchedEffect
        activePlayerRequest = null
        authOverlay = AuthOverlayMode.None
        pushDetails(quickPreviewTargetState, quickSearchRequestState, detailsStackState, target)
        // Consumed only after the details target is pushed, so the link is acted on before the
        // flow is cleared.
        appViewModel.consumeMediaDeepLink()
    }

    // Keyed on the flag itself. Setting it to true starts a 2100 ms timer that hides the banner.
    // Setting it false earlier cancels the timer. Setting it true while it is already true does
    // not restart the timer.
    LaunchedEffect(showExitBanner) {
        if (showExitBanner) {
            delay(2100L)
            showExitBanner = false
        }
    }

    // Checks for updates once at startup and again whenever a newer remote build or a new minimum
    // supported version shows up.
    LaunchedEffect(
        bootstrapState.isInitialized,
        bootstrapState.config.latestBuild?.versionCode,
        bootstrapState.config.resolvedTheme.minSupportedVersionCode
    ) {
        // Nothing is checked before bootstrap completes. Because isInitialized is a key, the
        // effect runs again when it flips to true.
        if (!bootstrapState.isInitialized) return@LaunchedEffect
        val latest = bootstrapState.config.latestBuild
        val shouldRunInitial = !startupUpdateChecked
        // Any change of version code counts, not only an increase. A null latest build never
        // triggers a check after the first one. Example: init with 42 checks and stores 42, and a
        // refresh to 43 checks again. A change only to minSupportedVersionCode also checks again.
        val hasNewerRemoteBuild = latest != null && latest.versionCode != lastCheckedLatestVersion
        // Compared against the saved value rather than the previous key. A value that changes and
        // then changes back still triggers a check each time it differs from the last one checked.
        val minSupported = bootstrapState.config.resolvedTheme.minSupportedVersionCode
        val hasNewMinSupported = minSupported != lastCheckedMinSupportedVersion
        if (shouldRunInitial || hasNewerRemoteBuild || hasNewMinSupported) {
            // The flags are saved before the call, and they are saveable, so recreation or a
            // recomposition with the same build does not repeat the check.
            startupUpdateChecked = true
            lastCheckedLatestVersion = latest?.versionCode
            lastCheckedMinSupportedVersion = minSupported
            updateViewModel.checkForUpdates(
                latest,
                minSupported,
                false
            )
        }
    }

    // Maintenance mode replaces the whole UI with the gate screen. Its retry action is
    // refreshBootstrap, and once the refreshed config clears maintenanceMode, the normal shell
    // composes again.
    if (bootstrapState.config.resolvedTheme.maintenanceMode) {
        MaintenanceGateScreen(
            bootstrapState.config.resolvedTheme,
            bootstrapState.isRefreshing,
            appViewModel::refreshBootstrap
        )
        return
    }

    // Back is handled here only while no player is showing, so the player screen owns back during
    // playback. handleTvBack closes one layer per press (quick preview, quick search, auth overlay,
    // one details page); then the exit controller moves to Home, to the rail and prompts before exit.
    BackHandler(activePlayerRequest == null) {
        // The State objects are passed rather than their values, so the helper can close overlays,
        // change the tab, move focus and show the exit banner.
        handleTvBack(
            backExitController, device, onExitApp, quickPreviewTargetState, quickSearchRequestState,
            detailsStackState, detailsViewModel, authOverlayState, selectedTabState, isRailFocusedState,
            railFocusRequesters, showExitBannerState
        )
    }

    // Copied to a local because a delegated property cannot be smart cast to non-null.
    val runningPlayerRequest = activePlayerRequest
    if (runningPlayerRequest != null) {
        // The trailing lambda is the player's exit callback.
        SeemaPlayerScreen(
            runningPlayerRequest,
            playerViewModel,
            pipController,
            onRequestEnterPip
        ) {
            // The request is cleared first so the shell returns on the next composition. The flag
            // is then reset before popping, so a later playback that did not set it leaves the
            // details stack alone.
            activePlayerRequest = null
            if (popAutoDetailsOnPlayerExit) {
                popAutoDetailsOnPlayerExit = false
                popDetails(detailsViewModel, detailsStackState)
            }
        }
        return
    }

    // The overscan padding and canvas colour apply to every screen picked below and to the
    // overlays drawn after them.
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .padding(device.overscanHorizontal, device.overscanVertical)
    ) {
        // Copied to locals so the when branches can smart cast them.
        val activeQuickSearch = quickSearchRequest
        val activeDetailsTarget = detailsStack.lastOrNull()
        // Branch order is the priority order: auth overlay, then quick search, then top details
        // page, then tabs. For example, with a search open over two stacked details pages, search
        // shows, and closing it shows the second details page.
        when {
            // Sign-in screen. The first callback closes it and the second switches to the TV QR
            // login.
            authOverlay == AuthOverlayMode.EmailOrGoogle -> {
                AuthScreen(
                    authViewModel,
                    AuthMode.SignIn,
                    { authOverlay = AuthOverlayMode.None },
                    { authOverlay = AuthOverlayMode.TvQr }
                )
            }

            // From the email code screen the second callback goes back to QR, and from QR the
            // second callback comes here, so the user can switch between the two.
            authOverlay == AuthOverlayMode.TvEmailOtp -> {
                AuthScreen(
                    authViewModel,
                    AuthMode.EmailOtp,
                    { authOverlay = AuthOverlayMode.None },
                    { authOverlay = AuthOverlayMode.TvQr }
                )
            }

            authOverlay == AuthOverlayMode.TvQr -> {
                TvQrLoginScreen(
                    authViewModel,
                    { authOverlay = AuthOverlayMode.None },
                    { authOverlay = AuthOverlayMode.TvEmailOtp }
                )
            }

            // Picking a result pushes a details page built from the card's canonicalId.
            activeQuickSearch != null -> {
                QuickSearchScreen(
                    activeQuickSearch,
                    searchViewModel,
                    { quickSearchRequest = null },
                    { card -> pushDetails(quickPreviewTargetState, quickSearchRequestState, detailsStackState, DetailsLaunchTarget(card.canonicalId, card)) }
                )
            }

            // Recommendations push another page, so the stack can grow several levels deep. Back
            // pops one level. The preview gets a null history item. Playback goes through
            // launchPlaybackRequest, which receives the stack and the auto-pop flag.
            activeDetailsTarget != null -> {
                DetailsScreen(
                    activeDetailsTarget,
                    detailsViewModel,
                    focusMemory,
                    { popDetails(detailsViewModel, detailsStackState) },
                    { rec -> pushDetails(quickPreviewTargetState, quickSearchRequestState, detailsStackState, DetailsLaunchTarget(rec.canonicalId, rec)) },
                    { card -> quickPreviewTarget = card to null },
                    { req -> quickSearchRequest = req },
                    { request ->
                        launchPlaybackRequest(
                            playerLaunchHook, detailsStackState, popAutoDetailsOnPlayerExitState,
                            activePlayerRequestState, request
                        )
                    },
                    { openPreferredAuth(device, authOverlayState) }
                )
            }

            // Form factors that use a navigation rail get a rail-plus-content row. All others fall
            // to the bottom-bar scaffold.
            device.formFactor.usesNavigationRail -> {
                Row(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                ) {
                    // The rail gets the VIP flag, auth state, TV and RTL flags and the rail
                    // requesters. Its last callback jumps straight to the Profile tab without
                    // going through onTabSelected.
                    SeemaStartNavigationRail(
                        selectedTab,
                        bootstrapState.config.entitlements.isVip,
                        authState,
                        device.isTv,
                        strings.language.isRtl,
                        railFocusRequesters,
                        { focused -> isRailFocused = focused },
                        { tab -> onTabSelected(focusMemory, selectedTabState, scope, homeListState, libraryListState, profileListState, tab) },
                        { focusContentForTab(this, contentFocusRequesters, selectedTabState) },
                        { selectedTab = SeemaTab.Profile }
                    )
                    // weight(1f) gives the tab content all the width the rail leaves free.
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    ) {
                        // This call matches the one in the bottom-bar branch argument for
                        // argument, so any change to one must be mirrored in the other.
                        TabContentHost(
                            selectedTab,
                            appViewModel,
                            updateViewModel,
                            homeViewModel,
                            searchViewModel,
                            bootstrapState,
                            authState,
                            guestLocalState,
                            syncState,
                            downloads,
                            updateState,
                            preferredPlaybackQuality,
                            dohPreset,
                            safeModeState,
                            activeProviders,
                            providerHealthSnapshots,
                            providerHealthReports,
                            isTestingProviders,
                            homeListState,
                            libraryListState,
                            profileListState,
                            contentFocusRequesters,
                            focusMemory,
                            { returnFocusToRail(device, railFocusRequesters, selectedTabState) },
                            { openPreferredAuth(device, authOverlayState) },
                            { authOverlay = AuthOverlayMode.TvQr },
                            { target -> pushDetails(quickPreviewTargetState, quickSearchRequestState, detailsStackState, target) },
                            { card, historyItem -> quickPreviewTarget = card to historyItem },
                            { item ->
                                onOfflineItemPlay(appViewModel, popAutoDetailsOnPlayerExitState, activePlayerRequestState, item)
                            }
                        )
                    }
                }
            }

            else -> {
                // innerPadding from the Scaffold keeps the tab content clear of the bottom bar.
                Scaffold(
                    bottomBar = {
                        SeemaBottomNavigationBar(
                            selectedTab,
                            { tab -> onTabSelected(focusMemory, selectedTabState, scope, homeListState, libraryListState, profileListState, tab) },
                            { tab -> scrollTabToTop(scope, homeListState, libraryListState, profileListState, tab) }
                        )
                    },
                    containerColor = colors.canvas
                ) { innerPadding ->
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(innerPadding)
                    ) {
                        TabContentHost(
                            selectedTab,
                            appViewModel,
                            updateViewModel,
                            homeViewModel,
                            searchViewModel,
                            bootstrapState,
                            authState,
                            guestLocalState,
                            syncState,
                            downloads,
                            updateState,
                            preferredPlaybackQuality,
                            dohPreset,
                            safeModeState,
                            activeProviders,
                            providerHealthSnapshots,
                            providerHealthReports,
                            isTestingProviders,
                            homeListState,
                            libraryListState,
                            profileListState,
                            contentFocusRequesters,
                            focusMemory,
                            { returnFocusToRail(device, railFocusRequesters, selectedTabState) },
                            { openPreferredAuth(device, authOverlayState) },
                            { authOverlay = AuthOverlayMode.TvQr },
                            { target -> pushDetails(quickPreviewTargetState, quickSearchRequestState, detailsStackState, target) },
                            { card, historyItem -> quickPreviewTarget = card to historyItem },
                            { item ->
                                onOfflineItemPlay(appViewModel, popAutoDetailsOnPlayerExitState, activePlayerRequestState, item)
                            }
                        )
                    }
                }
            }
        }

        // Composed after the when, inside the same Box, so the sheet draws over whichever screen
        // was picked. libraryEntry is the first library item with the same canonicalId, or null
        // when the card is not in the library.
        quickPreviewTarget?.let { (previewCard, historyItem) ->
            val libraryEntry = guestLocalState.libraryItems.firstOrNull {
                it.canonicalId == previewCard.canonicalId
            }
            // Passed to openPreviewSearch together with the card, to build the search from the
            // preview.
            val isArabic = strings.language == SeemaLanguage.AR
            QuickPreviewSheet(
                previewCard,
                libraryEntry,
                { quickPreviewTarget = null },
                { openPreviewDetails(previewCard, historyItem, quickPreviewTargetState, quickSearchRequestState, detailsStackState) },
                { homeViewModel.toggleFavorite(previewCard) },
                { status -> homeViewModel.setLibraryStatus(previewCard, status) },
                { openPreviewSearch(isArabic, previewCard, quickPreviewTargetState, quickSearchRequestState) },
                historyItem?.let { hist -> { removePreviewFromContinue(homeViewModel, hist, quickPreviewTargetState) } }
            )
        }

        // The banner sits 24 dp above the bottom on TV and 84 dp otherwise, with an accent border
        // on the pill shape.
        if (showExitBanner) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = if (device.isTv) 24.dp else 84.dp)
                    .clip(shapes.pillShape)
                    .background(colors.elevated)
                    .border(1.dp, colors.accent, shapes.pillShape)
                    .padding(horizontal = 20.dp, vertical = 10.dp)
            ) {
                Text(
                    strings.tvBackExitPrompt,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }

        // Composed last in the Box, so it draws over the screen, the preview sheet and the banner.
        // Its actions go straight to the update view model.
        AppUpdateDialog(
            updateState,
            updateViewModel::startUpdate,
            updateViewModel::dismissIfOptional
        )
    }
}

// Bottom navigation bar: one focusable button per tab, with click and long-press handling.
@Composable
private fun SeemaBottomNavigationBar(
    selectedTab: SeemaTab,
    onSelectTab: (SeemaTab) -> Unit,
    onLongPressTab: (SeemaTab) -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .border(1.dp, colors.border)
            .navigationBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Buttons follow SeemaTab.entries order, and weight(1f) gives each the same width.
        SeemaTab.entries.forEach { tab ->
            val selected = tab == selectedTab
            // The same shape is used for the focus outline and the clip, so the focus highlight
            // matches the button's background.
            val pillShape = shapes.buttonShape
            Column(
                modifier = Modifier
                    .weight(1f)
                    .seemaFocusable(
                        shape = pillShape,
                        focusScale = 1.02f,
                        onClick = { onSelectTab(tab) },
                        onLongClick = { onLongPressTab(tab) },
                    )
                    .clip(pillShape)
                    .background(if (selected) colors.accent.copy(alpha = 0.16f) else colors.surface)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The label doubles as the icon's content description.
                Icon(
                    imageVector = tab.icon,
                    contentDescription = tab.label(strings),
                    tint = if (selected) colors.accent else colors.textSecondary,
                    modifier = Modifier.size(22.dp),
                )
                // Kept to one line with an ellipsis so long translated labels cannot make one
                // button taller than the others.
                Text(
                    text = tab.label(strings),
                    color = if (selected) colors.textPrimary else colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/*
 * Renders the home tab feed as a single lazy column. HomeScreen collects the view model's flows
 * and passes their values, together with view model method references, to HomeScreenContent, which
 * keeps no state beyond remembered derivations and which the preview also drives with plain
 * values. The column stacks a status bar, an optional source picker, the hero carousel and an
 * optional continue-watching row. Below them come either plugin-native rows or the bootstrap
 * config's sections, depending on the feed mode. On TV the column is shown bare, elsewhere it sits
 * inside pull-to-refresh, and an active section sheet is drawn over it from the same section and
 * plugin state.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.bootstrap.HomeSectionDto
import com.evnovia.app.core.bootstrap.SeemaBootstrapConfig
import com.evnovia.app.core.cs3.Cs3SyncState
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.PosterRowShimmer
import com.evnovia.app.feature.home.ContinueWatchingRow
import com.evnovia.app.feature.home.HeroCarouselItem
import com.evnovia.app.feature.home.HomeFeedMerger
import com.evnovia.app.feature.home.HomeFeedMode
import com.evnovia.app.feature.home.HomeSectionBottomSheet
import com.evnovia.app.feature.home.HomeSectionSheetTarget
import com.evnovia.app.feature.home.HomeSourceOption
import com.evnovia.app.feature.home.HomeViewModel
import com.evnovia.app.feature.home.PluginNativeRowState
import com.evnovia.app.feature.home.PluginNativeSectionRow
import com.evnovia.app.feature.home.PluginHomeFeedState
import com.evnovia.app.feature.home.SectionFeedState
import com.evnovia.app.feature.home.UnifiedSectionRow

/**
 * Binds HomeViewModel to HomeScreenContent. Every flow is collected here and every user action is
 * forwarded as a view model method reference, so the content composable never touches the view
 * model. The navigation callbacks (auth, details, quick preview, rail return and config refresh)
 * come from the caller instead.
 */
@Composable
fun HomeScreen(
    homeViewModel: HomeViewModel,
    bootstrapState: BootstrapUiState,
    authState: SeemaAuthState,
    guestLocalState: GuestLocalState,
    listState: LazyListState,
    firstFocusRequester: FocusRequester,
    focusMemory: FocusMemoryRegistry,
    onReturnToRail: () -> Unit,
    onRefreshConfig: () -> Unit,
    onOpenAuth: () -> Unit,
    onOpenDetails: (DetailsLaunchTarget) -> Unit,
    onOpenQuickPreview: (UnifiedMediaCard, GuestHistoryItemDto?) -> Unit,
) {
    val deviceMode = LocalSeemaDevice.current
    // The effect is keyed on isTv, so the view model is told the mode when the screen enters
    // composition and again only when the mode flips. A flip cancels the running effect and starts
    // a new one.
    LaunchedEffect(deviceMode.isTv) {
        homeViewModel.syncDeviceMode(deviceMode.isTv)
    }

    // Each value is read through `by` delegation, so an emission from any of these flows
    // recomposes HomeScreen and pushes the new value into HomeScreenContent.
    val sectionStates by homeViewModel.sectionStates.collectAsState()
    val heroItems by homeViewModel.heroItems.collectAsState()
    val sourceOptions by homeViewModel.sourceOptions.collectAsState()
    val selectedSourceId by homeViewModel.selectedSourceId.collectAsState()
    val homeFeedMode by homeViewModel.homeFeedMode.collectAsState()
    val pluginHomeState by homeViewModel.pluginHomeState.collectAsState()
    val cs3SyncState by homeViewModel.cs3SyncState.collectAsState()
    val isRefreshing by homeViewModel.isRefreshing.collectAsState()
    val activeSectionSheet by homeViewModel.activeSectionSheet.collectAsState()

    HomeScreenContent(
        bootstrapState = bootstrapState,
        authState = authState,
        guestLocalState = guestLocalState,
        heroItems = heroItems,
        sectionStates = sectionStates,
        listState = listState,
        firstFocusRequester = firstFocusRequester,
        focusMemory = focusMemory,
        resolveCachedCard = homeViewModel::resolveCachedCard,
        onReturnToRail = onReturnToRail,
        onRefreshAll = { homeViewModel.refreshAll() },
        onOpenAuth = onOpenAuth,
        onOpenDetails = onOpenDetails,
        onOpenQuickPreview = onOpenQuickPreview,
        onToggleBookmark = homeViewModel::toggleFavorite,
        onLoadNextPage = homeViewModel::loadNextPage,
        onRetrySection = homeViewModel::retrySection,
        sourceOptions = sourceOptions,
        selectedSourceId = selectedSourceId,
        homeFeedMode = homeFeedMode,
        pluginHomeState = pluginHomeState,
        cs3SyncState = cs3SyncState,
        isRefreshing = isRefreshing,
        onSelectSource = homeViewModel::selectSource,
        onLoadNextPluginRowPage = homeViewModel::loadNextPluginRowPage,
        onRetryPlugin = homeViewModel::retrySelectedPlugin,
        activeSectionSheet = activeSectionSheet,
        onOpenSectionSheet = homeViewModel::openSectionSheet,
        onDismissSectionSheet = homeViewModel::dismissSectionSheet,
    )
}

/**
 * Stateless apart from remembered derivations: data arrives as parameters and actions leave as
 * callbacks. The trailing parameters have defaults, so a caller that passes only the required ones
 * gets the unified feed mode, no source picker, an idle plugin state, no refresh indicator and no
 * sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreenContent(
    bootstrapState: BootstrapUiState,
    authState: SeemaAuthState,
    guestLocalState: GuestLocalState,
    heroItems: List<HeroCarouselItem>,
    sectionStates: Map<String, SectionFeedState>,
    listState: LazyListState,
    firstFocusRequester: FocusRequester,
    focusMemory: FocusMemoryRegistry,
    resolveCachedCard: (String) -> UnifiedMediaCard?,
    onReturnToRail: () -> Unit,
    onRefreshAll: () -> Unit,
    onOpenAuth: () -> Unit,
    onOpenDetails: (DetailsLaunchTarget) -> Unit,
    onOpenQuickPreview: (UnifiedMediaCard, GuestHistoryItemDto?) -> Unit,
    onToggleBookmark: (UnifiedMediaCard) -> Unit,
    onLoadNextPage: (HomeSectionDto) -> Unit,
    onRetrySection: (HomeSectionDto) -> Unit,
    sourceOptions: List<HomeSourceOption> = emptyList(),
    selectedSourceId: String? = null,
    homeFeedMode: HomeFeedMode = HomeFeedMode.UNIFIED_SDUI,
    pluginHomeState: PluginHomeFeedState = PluginHomeFeedState.Idle,
    cs3SyncState: Cs3SyncState = Cs3SyncState(),
    isRefreshing: Boolean = false,
    onSelectSource: (String) -> Unit = {},
    onLoadNextPluginRowPage: (String) -> Unit = {},
    onRetryPlugin: () -> Unit = {},
    activeSectionSheet: HomeSectionSheetTarget? = null,
    onOpenSectionSheet: (HomeSectionSheetTarget) -> Unit = {},
    onDismissSectionSheet: () -> Unit = {},
) {
    // The device context decides the list padding, whether pull-to-refresh wraps the feed, and
    // which config sections are visible.
    val device = LocalSeemaDevice.current
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val config = bootstrapState.config
    val sections = config.sections
    // Continue watching comes from local history and is rendered as its own row.
    val visibleSections = remember(sections, device.isTv) {
        config.visibleSectionsForDevice(device.isTv)
            .filterNot { it.sectionType == "continue_watching" || it.sectionType == "bookmarks" }
    }
    // Recomputed only when the watch history changes. The merger decides which entries qualify,
    // and the row below is left out entirely when it returns none.
    val continueWatchingItems = remember(guestLocalState.watchHistory) {
        HomeFeedMerger.selectContinueWatchingItems(guestLocalState.watchHistory)
    }
    // Builds a lookup by canonicalId for the hero carousel, so it avoids scanning the list per
    // item. If two library items share a canonicalId, associateBy keeps the later one.
    val libraryByCanonicalId = remember(guestLocalState.libraryItems) {
        guestLocalState.libraryItems.associateBy { it.canonicalId }
    }

    // Held as a lambda so the same column can be placed either directly or inside PullToRefreshBox
    // without duplication. On TV the padding is 28 dp at the sides and 20 dp at the top, otherwise
    // 16 dp; the bottom is 36 dp on both.
    val feedContent: @Composable () -> Unit = {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.canvas),
            state = listState,
            contentPadding = PaddingValues(
                start = if (device.isTv) 28.dp else 16.dp,
                top = if (device.isTv) 20.dp else 16.dp,
                end = if (device.isTv) 28.dp else 16.dp,
                bottom = 36.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Stable string keys let the list keep scroll position and per-item state when the
            // optional items around this one appear or disappear. The status bar is built as an
            // object and its Content member is called with that object as receiver.
            item(key = "home_status_bar") {
                with(
                    HomeStatusBarItem(
                        strings = strings,
                        colors = colors,
                        config = config,
                        authState = authState,
                        device = device,
                        shapes = shapes,
                        onRefreshAll = onRefreshAll,
                    ),
                ) { Content() }
            }
            // The source picker appears once there is more than one source to choose from.
            if (sourceOptions.size > 1) {
                // Keyed separately so toggling its visibility as source options change does not
                // shift the keys of the items below.
                item(key = "home_source_picker") {
                    HomeSourcePicker(
                        sourceOptions = sourceOptions,
                        selectedSourceId = selectedSourceId,
                        cs3SyncState = cs3SyncState,
                        onSelectSource = onSelectSource,
                    )
                }
            }
            // FeedHeroCarouselSection returns a function that is invoked here with the item scope.
            // It is the only item given firstFocusRequester, and it also receives the library
            // lookup and the config-refresh action.
            item(key = "home_hero_carousel") {
                FeedHeroCarouselSection(
                    heroItems = heroItems,
                    libraryByCanonicalId = libraryByCanonicalId,
                    authState = authState,
                    config = config,
                    firstFocusRequester = firstFocusRequester,
                    onReturnToRail = onReturnToRail,
                    onOpenDetails = onOpenDetails,
                    onToggleBookmark = onToggleBookmark,
                    onOpenAuth = onOpenAuth,
                    onRefreshAll = onRefreshAll,
                )(this)
            }
            if (continueWatchingItems.isNotEmpty()) {
                // Season and episode numbers of zero or below become null. For example, season 2
                // episode 5 opens details at that episode, while 0 and 0 open details with no
                // initial episode. Clicking always opens details, even without a cached card,
                // whereas the long press does nothing in that case.
                item(key = "home_continue_watching") {
                    // Details open at the entry's episode; the preview needs the card from the session
                    // cache, so an entry whose card is not cached opens none.
                    ContinueWatchingRow(
                        items = continueWatchingItems,
                        focusMemory = focusMemory,
                        onReturnToRail = onReturnToRail,
                        onItemClick = { item ->
                            onOpenDetails(
                                DetailsLaunchTarget(
                                    canonicalId = item.canonicalId,
                                    initialCard = resolveCachedCard(item.canonicalId),
                                    initialSeason = item.seasonNumber.takeIf { it > 0 },
                                    initialEpisode = item.episodeNumber.takeIf { it > 0 },
                                ),
                            )
                        },
                        onItemLongClick = { item ->
                            resolveCachedCard(item.canonicalId)?.let { card -> onOpenQuickPreview(card, item) }
                        },
                    )
                }
            }
            // The feed mode alone picks which of the two row families follows the fixed items
            // above. Switching modes replaces every item after the continue-watching row.
            when (homeFeedMode) {
                HomeFeedMode.PLUGIN_NATIVE -> {
                    // Idle and Loading are compared by equality, while Error, Empty and Loaded are
                    // matched by type because they carry data. Idle and Loading emit the same row
                    // under the same key, so moving from one to the other keeps the same lazy
                    // item. A state matching none of the branches adds no item.
                    when {
                        pluginHomeState == PluginHomeFeedState.Idle -> {
                            item(key = "plugin_home_loading") {
                                PluginHomeLoadingRow(
                                    strings = strings,
                                    colors = colors,
                                    device = device,
                                )
                            }
                        }
                        pluginHomeState == PluginHomeFeedState.Loading -> {
                            item(key = "plugin_home_loading") {
                                PluginHomeLoadingRow(
                                    strings = strings,
                                    colors = colors,
                                    device = device,
                                )
                            }
                        }
                        // Receives the whole state, which is smart-cast to Error here, so the
                        // error item can read what the state carries. It can either retry the
                        // plugin or return to the rail.
                        pluginHomeState is PluginHomeFeedState.Error -> {
                            item(key = "plugin_home_error") {
                                PluginErrorItem(
                                    shapes = shapes,
                                    colors = colors,
                                    strings = strings,
                                    onReturnToRail = onReturnToRail,
                                    onRetryPlugin = onRetryPlugin,
                                    pluginHomeState = pluginHomeState,
                                )
                            }
                        }
                        // Like the hero carousel, PluginEmptyRowContent returns a function that is
                        // invoked with the item scope. Its retry goes to the same plugin retry as
                        // the error item.
                        pluginHomeState is PluginHomeFeedState.Empty -> {
                            item(key = "plugin_home_empty") {
                                PluginEmptyRowContent(
                                    shapes = shapes,
                                    colors = colors,
                                    strings = strings,
                                    onRetryPlugin = onRetryPlugin,
                                )(this)
                            }
                        }
                        // Adds one item per loaded row, keyed by rowId. The rowIds must be unique
                        // within the list, because LazyColumn rejects duplicate keys. The
                        // "plugin_row_" prefix keeps these keys apart from the fixed keys above.
                        pluginHomeState is PluginHomeFeedState.Loaded -> {
                            items(
                                pluginHomeState.rows,
                                key = { row -> "plugin_row_${row.rowId}" },
                            ) { row ->
                                PluginNativeRow(
                                    row = row,
                                    focusMemory = focusMemory,
                                    onReturnToRail = onReturnToRail,
                                    onOpenDetails = onOpenDetails,
                                    onOpenQuickPreview = onOpenQuickPreview,
                                    onLoadNextPluginRowPage = onLoadNextPluginRowPage,
                                    onOpenSectionSheet = onOpenSectionSheet,
                                )
                            }
                        }
                    }
                }
                // In this mode the plugin state still reaches the section sheet, but no plugin
                // rows are drawn in the list.
                HomeFeedMode.UNIFIED_SDUI -> {
                    // Reached also when the config has sections but all of them are filtered out.
                    // For example, a config holding only continue_watching and bookmarks sections
                    // shows this message.
                    if (visibleSections.isEmpty()) {
                        item(key = "home_sections_empty") {
                            HomeSectionsEmptyRow(
                                shapes = shapes,
                                colors = colors,
                                strings = strings,
                            )
                        }
                    } else {
                        // One item per visible section, in config order, keyed "section_<id>".
                        // Section ids must therefore be unique. The same id is used by SectionRow
                        // to look up the section's feed state.
                        items(
                            visibleSections,
                            key = { section -> "section_${section.id}" },
                        ) { section ->
                            SectionRow(
                                section = section,
                                sectionStates = sectionStates,
                                focusMemory = focusMemory,
                                onReturnToRail = onReturnToRail,
                                onOpenDetails = onOpenDetails,
                                onOpenQuickPreview = onOpenQuickPreview,
                                onLoadNextPage = onLoadNextPage,
                                onRetrySection = onRetrySection,
                                onOpenSectionSheet = onOpenSectionSheet,
                            )
                        }
                    }
                }
            }
        }
    }

    // TV has no pull gesture, so isRefreshing is not shown there, and refreshing relies on the
    // onRefreshAll passed to the status bar and the hero carousel.
    if (device.isTv) {
        feedContent()
    } else {
        // The indicator follows the isRefreshing parameter rather than the gesture. After a pull
        // it stays visible until the caller's refresh state turns false; in HomeScreen that is the
        // view model's isRefreshing flow.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = onRefreshAll,
            modifier = Modifier.fillMaxSize(),
        ) {
            feedContent()
        }
    }

    // Composed after the feed, so it draws above it, and a null target removes it. Like the
    // section rows, it opens details with the card as the initial card and no season or episode,
    // and it opens the quick preview with no history entry.
    activeSectionSheet?.let { target ->
        HomeSectionBottomSheet(
            target = target,
            sectionStates = sectionStates,
            pluginHomeState = pluginHomeState,
            onDismiss = onDismissSectionSheet,
            onOpenDetails = { card ->
                onOpenDetails(DetailsLaunchTarget(card.canonicalId, card))
            },
            onOpenQuickPreview = { card -> onOpenQuickPreview(card, null) },
            onLoadNextPage = onLoadNextPage,
            onLoadNextPluginRowPage = onLoadNextPluginRowPage,
        )
    }
}

/**
 * Pairs a small accent spinner and label with a poster shimmer sized for the device. It stands in
 * for the plugin rows while their state is Idle or Loading.
 */
@Composable
private fun PluginHomeLoadingRow(
    strings: SeemaStrings,
    colors: SeemaColors,
    device: SeemaDeviceContext,
) {
    // The 10 dp spacing separates the spinner-and-label line from the shimmer.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(color = colors.accent, modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            Text(strings.pluginHomeLoadingLabel, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        PosterRowShimmer(isTv = device.isTv)
    }
}

/**
 * A card-styled message box shown in place of the section rows when none are visible.
 */
@Composable
private fun HomeSectionsEmptyRow(
    shapes: SeemaShapes,
    colors: SeemaColors,
    strings: SeemaStrings,
) {
    // Clipping comes before the background, so the surface fills only the card shape. The border
    // reuses that shape, and the padding is applied last, so the text sits 18 dp inside the
    // border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(colors.surface)
            .border(1.dp, colors.border, shapes.cardShape)
            .padding(18.dp),
    ) {
        Text(strings.homeSectionsEmpty, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A section without a state yet shows as loading. Cards open details, a long press opens the quick
 * preview without a history entry, and the header opens the section sheet.
 */
@Composable
private fun SectionRow(
    section: HomeSectionDto,
    sectionStates: Map<String, SectionFeedState>,
    focusMemory: FocusMemoryRegistry,
    onReturnToRail: () -> Unit,
    onOpenDetails: (DetailsLaunchTarget) -> Unit,
    onOpenQuickPreview: (UnifiedMediaCard, GuestHistoryItemDto?) -> Unit,
    onLoadNextPage: (HomeSectionDto) -> Unit,
    onRetrySection: (HomeSectionDto) -> Unit,
    onOpenSectionSheet: (HomeSectionSheetTarget) -> Unit,
) {
    // The callbacks capture this section, so paging, retry and the header sheet refer back to the
    // same HomeSectionDto without UnifiedSectionRow handling it.
    UnifiedSectionRow(
        section = section,
        feedState = sectionStates[section.id] ?: SectionFeedState.Loading,
        focusMemory = focusMemory,
        onReturnToRail = onReturnToRail,
        onCardClick = { card -> onOpenDetails(DetailsLaunchTarget(card.canonicalId, card)) },
        onCardLongClick = { card -> onOpenQuickPreview(card, null) },
        onLoadNextPage = { onLoadNextPage(section) },
        onRetry = { onRetrySection(section) },
        onHeaderClick = { onOpenSectionSheet(HomeSectionSheetTarget.SduiSection(section)) },
    )
}

/**
 * The plugin counterpart of SectionRow. Rows are identified by rowId strings rather than section
 * objects, there is no retry callback, and the row state is passed in directly, so no fallback
 * state is needed.
 */
@Composable
private fun PluginNativeRow(
    row: PluginNativeRowState,
    focusMemory: FocusMemoryRegistry,
    onReturnToRail: () -> Unit,
    onOpenDetails: (DetailsLaunchTarget) -> Unit,
    onOpenQuickPreview: (UnifiedMediaCard, GuestHistoryItemDto?) -> Unit,
    onLoadNextPluginRowPage: (String) -> Unit,
    onOpenSectionSheet: (HomeSectionSheetTarget) -> Unit,
) {
    // Paging and the sheet target both use rowId, which is also how HomeSectionBottomSheet finds
    // the row in the shared plugin state.
    PluginNativeSectionRow(
        row = row,
        focusMemory = focusMemory,
        onReturnToRail = onReturnToRail,
        onCardClick = { card -> onOpenDetails(DetailsLaunchTarget(card.canonicalId, card)) },
        onCardLongClick = { card -> onOpenQuickPreview(card, null) },
        onLoadNextPage = { onLoadNextPluginRowPage(row.rowId) },
        onHeaderClick = { onOpenSectionSheet(HomeSectionSheetTarget.PluginRow(row.rowId)) },
    )
}

/**
 * One chip per home source; the selected one is filled. While CS3 plugins sync, their progress
 * follows the chips.
 */
@Composable
private fun HomeSourcePicker(
    sourceOptions: List<HomeSourceOption>,
    selectedSourceId: String?,
    cs3SyncState: Cs3SyncState,
    onSelectSource: (String) -> Unit,
) {
    // Tokens are read from composition locals here rather than passed in as parameters, unlike the
    // other private rows in this feed.
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Chips are keyed by sourceId, which must be unique. A null selectedSourceId matches no
        // option, so then no chip is filled.
        items(sourceOptions, key = { it.sourceId }) { option ->
            val selected = option.sourceId == selectedSourceId
            // A selected chip uses the accent colour for both fill and border, with onAccent text.
            // The others use the elevated fill, the border colour and the primary text colour.
            Box(
                modifier = Modifier
                    .seemaFocusable(shape = shapes.pillShape, onClick = { onSelectSource(option.sourceId) })
                    .clip(shapes.pillShape)
                    .background(if (selected) colors.accent else colors.elevated)
                    .border(1.dp, if (selected) colors.accent else colors.border, shapes.pillShape)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) {
                Text(
                    option.displayName,
                    color = if (selected) colors.onAccent else colors.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // Appended as the last row item only while syncing. For example, 3 of 7 plugins done shows
        // the prefix followed by the count "3/7", which is passed through isolateLtr on its own.
        if (cs3SyncState.isSyncing) {
            item(key = "cs3_sync") {
                Text(
                    "${strings.cs3SyncingPluginsPrefix} ${isolateLtr("${cs3SyncState.completedPlugins}/${cs3SyncState.totalPlugins}")}",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelMedium.tabularNums(),
                )
            }
        }
    }
}

/**
 * A single-line pill label whose colours are chosen by the caller. Because maxLines is 1, text
 * longer than the pill's width is cut off rather than wrapped.
 */
@Composable
internal fun HomeStatusChip(
    text: String,
    containerColor: Color,
    contentColor: Color,
) {
    val shapes = LocalSeemaShapes.current
    Box(
        modifier = Modifier
            .clip(shapes.pillShape)
            .background(containerColor)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall.tabularNums(),
            color = contentColor,
            maxLines = 1,
        )
    }
}

/**
 * Supplies one shelf section and no section states, so its row shows as loading. The guest state
 * is empty, so there is no continue-watching row, and the defaults give the unified mode with no
 * source picker and no sheet.
 */
@Preview(showSystemUi = true)
@Composable
private fun HomeScreenPreview() {
    SeemaTheme {
        // resolveCachedCard always returns null here, and every callback is a no-op, so
        // interactions in the preview change nothing.
        HomeScreenContent(
            bootstrapState = BootstrapUiState(
                config = SeemaBootstrapConfig(
                    sections = listOf(
                        HomeSectionDto(
                            id = "1",
                            slug = "trending",
                            titleAr = "Trending Now",
                            titleEn = "Trending Now",
                            sectionType = "shelf",
                        ),
                    ),
                ),
            ),
            authState = SeemaAuthState.Guest("preview_guest"),
            guestLocalState = GuestLocalState(),
            heroItems = emptyList(),
            sectionStates = emptyMap(),
            listState = LazyListState(),
            firstFocusRequester = FocusRequester(),
            focusMemory = FocusMemoryRegistry(),
            resolveCachedCard = { null },
            onReturnToRail = {},
            onRefreshAll = {},
            onOpenAuth = {},
            onOpenDetails = {},
            onOpenQuickPreview = { _, _ -> },
            onToggleBookmark = {},
            onLoadNextPage = {},
            onRetrySection = {},
        )
    }
}

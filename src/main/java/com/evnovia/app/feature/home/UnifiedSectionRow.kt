/*
 * Draws the home screen's horizontal rows of poster cards: one row kind is driven by a
 * SectionFeedState (shimmer, cards, error with retry, or empty notice), and the other by a
 * PluginNativeRowState that always shows its cards. Both kinds share SectionClickableHeader, a
 * thin card wrapper over SeemaPosterCard, and LoadingMoreFooter, which is appended while a page
 * loads. Paging is pull-based: each row keeps a LazyListState, and a LaunchedEffect watches the
 * last visible index and calls onLoadNextPage near the end. The caller must then flip
 * isLoadingMore, grow the cards or clear hasNextPage, because those keys restart the watcher and
 * stop repeat calls. Cards remember focus in the shared FocusMemoryRegistry under a per-row scope
 * key and an item index.
 */
package com.evnovia.app.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.bootstrap.HomeSectionDto
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.PosterRowShimmer
import com.evnovia.app.feature.components.SeemaPosterCard
import com.evnovia.app.feature.components.startEdgeRailBridge
import kotlinx.coroutines.flow.distinctUntilChanged

/** The next page is asked for when the last visible card is this close to the end. */
internal const val PREFETCH_AHEAD = 4

/** Live plugin rows prefetch later, so a page is fetched only for a viewer who scrolls on. */
internal const val PLUGIN_IMPRESSIONS_LIVE_PREFETCH_AHEAD = 2

/**
 * Renders one section, switching on the feed state; a click on the header reaches onHeaderClick
 * only when the state is Loaded with at least one card.
 */
@Composable
fun UnifiedSectionRow(
    section: HomeSectionDto,
    feedState: SectionFeedState,
    focusMemory: FocusMemoryRegistry,
    onReturnToRail: () -> Unit,
    onCardClick: (UnifiedMediaCard) -> Unit,
    onCardLongClick: (UnifiedMediaCard) -> Unit,
    onLoadNextPage: () -> Unit,
    onRetry: () -> Unit,
    onHeaderClick: (() -> Unit)? = null,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current
    val language = strings.language
    // Any language other than AR falls back to the English title.
    val title = if (language == SeemaLanguage.AR) section.titleAr else section.titleEn

    // The header is only expandable when a click handler exists and there are cards to show.
    val canExpand = onHeaderClick != null && feedState is SectionFeedState.Loaded && feedState.cards.isNotEmpty()

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The wrapper re-checks canExpand, so a stray click on a non-expandable header does
        // nothing.
        SectionClickableHeader(
            title = title,
            canExpand = canExpand,
            onReturnToRail = onReturnToRail,
            onClick = {
                if (canExpand && onHeaderClick != null) onHeaderClick()
            },
        )

        // Binding feedState to a local lets the Loaded and Error branches smart-cast and read the
        // cards or the message.
        when (val state = feedState) {
            SectionFeedState.Loading -> {
                PosterRowShimmer(isTv = device.isTv)
            }

            is SectionFeedState.Loaded -> {
                // Remembered inside the Loaded branch, so this state is forgotten when the row
                // leaves Loaded (for example back to Loading), and the scroll position starts at
                // zero when cards return.
                val rowState = rememberLazyListState()
                // Watches the last visible card and asks for the next page as the user nears the end.
                LaunchedEffect(rowState, state.cards.size, state.hasNextPage, state.isLoadingMore) {
                    // With no next page, a load already running, or no cards, no watcher runs.
                    // Because the keys include the card count and both flags, the effect restarts
                    // after each page lands and watches again.
                    if (!state.hasNextPage || state.isLoadingMore || state.cards.isEmpty()) return@LaunchedEffect
                    // The first value is emitted at once, so a short row can load without any
                    // scroll. With 6 cards and indices 0 to 4 visible, 4 >= 6 - 4 = 2 triggers a
                    // load. With 20 cards, the load fires once index 16 (the 17th card) is
                    // visible.
                    snapshotFlow { rowState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
                        .distinctUntilChanged()
                        .collect { lastVisible ->
                            if (lastVisible >= (state.cards.size - PREFETCH_AHEAD)) {
                                // distinctUntilChanged only drops repeats of the same index, so
                                // each further card scrolled into view calls this again until the
                                // caller sets isLoadingMore and the effect restarts into its early
                                // return.
                                onLoadNextPage()
                            }
                        }
                }
                LazyRow(
                    state = rowState,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The keys hold the index, so they stay stable when pages are appended but
                    // shift for every later card if items are inserted or removed earlier in the
                    // list.
                    itemsIndexed(
                        items = state.cards,
                        // The index keeps keys unique when the same canonical ID appears twice in the row.
                        key = { index, card -> "${section.id}:${card.canonicalId}#$index" },
                    ) { index, card ->
                        UnifiedSectionCardItem(
                            card = card,
                            focusMemory = focusMemory,
                            section = section,
                            cardIndex = index,
                            onCardClick = onCardClick,
                            onCardLongClick = onCardLongClick,
                            onReturnToRail = onReturnToRail,
                        )
                    }
                    // The footer is an extra item at index cards.size, outside the cards list. The
                    // watcher does not run while isLoadingMore, so the footer coming into view
                    // starts no load.
                    if (state.isLoadingMore) {
                        item(key = "${section.id}:loading_more") {
                            LoadingMoreFooter(
                                tv = device.isTv,
                                shapes = shapes,
                                colors = colors,
                            )
                        }
                    }
                }
            }

            is SectionFeedState.Error -> {
                // An error replaces the whole row with a bordered card whose outline is a faded
                // error color.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shapes.cardShape)
                        .background(colors.elevated)
                        .border(
                            width = 1.dp,
                            color = colors.error.copy(alpha = 0.45f),
                            shape = shapes.cardShape,
                        )
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f gives the texts whatever width the retry button leaves, so a long
                    // message wraps instead of pushing the button out.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = strings.sectionLoadError,
                            color = colors.textPrimary,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // The state's message is shown as given, under the localized heading.
                        Text(
                            text = state.message,
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The retry button is the only focusable element in the error state. It takes
                    // the same rail bridge and focus modifiers as an expandable header, so focus
                    // can still return to the rail from here.
                    Box(
                        modifier = Modifier
                            .startEdgeRailBridge(
                                enabled = true,
                                isRtl = strings.language.isRtl,
                                onReturnToRail = onReturnToRail,
                            )
                            .seemaFocusable(
                                shape = shapes.buttonShape,
                                onClick = onRetry,
                            )
                            .clip(shapes.buttonShape)
                            .background(colors.accent)
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // No content description, since the retry label beside the icon
                            // already names the action.
                            Icon(
                                imageVector = Icons.Rounded.Refresh,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = colors.onAccent,
                            )
                            Text(
                                text = strings.retry,
                                color = colors.onAccent,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
            }

            // Empty is a passive notice with nothing focusable, unlike the error state.
            SectionFeedState.Empty -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shapes.cardShape)
                        .background(colors.surface)
                        .border(width = 1.dp, color = colors.border, shape = shapes.cardShape)
                        .padding(14.dp),
                ) {
                    Text(
                        text = strings.emptySectionNotice,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Shared header for both row kinds; canExpand decides at once whether it takes focus and whether
 * the view-all hint appears.
 */
@Composable
private fun SectionClickableHeader(
    title: String,
    canExpand: Boolean,
    onReturnToRail: () -> Unit,
    onClick: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current

    // Only an expandable header takes focus; from it the start edge leads back to the rail.
    val interactiveModifier = if (canExpand) {
        // The focus and bridge modifiers come before clip and padding, so the focus shape covers
        // the padded area around the title.
        Modifier
            .startEdgeRailBridge(
                enabled = true,
                isRtl = strings.language.isRtl,
                onReturnToRail = onReturnToRail,
            )
            .seemaFocusable(
                shape = shapes.buttonShape,
                // Slight scale on focus.
                focusScale = 1.015f,
                onClick = onClick,
            )
            .clip(shapes.buttonShape)
            .padding(vertical = 4.dp)
    } else {
        // The same vertical padding as the interactive branch keeps the header height equal
        // whether or not it can expand.
        Modifier.padding(vertical = 4.dp)
    }

    // The interactive modifier follows fillMaxWidth, so the focusable area spans the full row
    // width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(interactiveModifier),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f on the title pushes the view-all hint to the end edge.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        if (canExpand) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The label and the chevron both carry viewAllAction, the icon as its content
                // description.
                Text(
                    text = strings.viewAllAction,
                    color = colors.accent,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Auto-mirrored, so the chevron flips in RTL.
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    contentDescription = strings.viewAllAction,
                    modifier = Modifier.size(18.dp),
                    tint = colors.accent,
                )
            }
        }
    }
}

/**
 * Renders a plugin row. It has no loading, error or empty branches, so a row with no cards shows
 * only its header and an empty list. The list state is remembered outside any branch and lives as
 * long as this composable.
 */
@Composable
fun PluginNativeSectionRow(
    row: PluginNativeRowState,
    focusMemory: FocusMemoryRegistry,
    onReturnToRail: () -> Unit,
    onCardClick: (UnifiedMediaCard) -> Unit,
    onCardLongClick: (UnifiedMediaCard) -> Unit,
    onLoadNextPage: () -> Unit,
    onHeaderClick: (() -> Unit)? = null,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current
    val language = strings.language
    val title = if (language == SeemaLanguage.AR) row.titleAr else row.titleEn
    val rowState = rememberLazyListState()
    // Unlike UnifiedSectionRow, expansion depends only on a handler and a non-empty card list.
    val canExpand = onHeaderClick != null && row.cards.isNotEmpty()

    // isLiveRow is a key, so switching a row between live and normal restarts the watcher with the
    // other rules.
    LaunchedEffect(rowState, row.cards.size, row.hasNextPage, row.isLoadingMore, row.isLiveRow) {
        // Rows with fewer than 6 cards never page, whatever hasNextPage says.
        if (!row.hasNextPage || row.isLoadingMore || row.cards.size < 6) return@LaunchedEffect
        // Live rows must also reach the helper's minimum size before any page is requested.
        if (row.isLiveRow && row.cards.size < HomePluginModeHelper.LIVE_ROW_MIN_PAGINATION_SIZE) return@LaunchedEffect

        // Emits the last visible index together with a scrolled flag; distinctUntilChanged
        // compares the pair, so a change in either one re-runs the check below.
        snapshotFlow {
            val lastVisibleIdx = rowState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Scrolled means past the first item or a scroll in progress. A live row that has
            // never moved from the start never loads more, however many cards are visible.
            val hasUserScrolled = rowState.firstVisibleItemIndex > 0 || rowState.isScrollInProgress
            lastVisibleIdx to hasUserScrolled
        }
            .distinctUntilChanged()
            .collect { (lastVisible, hasUserScrolled) ->
                if (row.isLiveRow && !hasUserScrolled) return@collect

                // Live rows trigger at size minus 2, never below index 5: 20 cards trigger at
                // index 18, while 6 cards give 4, which is raised to 5. Normal rows use size minus
                // 4: 20 cards trigger at 16, and 6 cards at 2, which can fire at once on first
                // layout.
                val triggerIdx = if (row.isLiveRow) {
                    (row.cards.size - PLUGIN_IMPRESSIONS_LIVE_PREFETCH_AHEAD).coerceAtLeast(5)
                } else {
                    row.cards.size - PREFETCH_AHEAD
                }
                // This calls onLoadNextPage again for each new index past the trigger until the
                // caller sets isLoadingMore and the effect restarts.
                if (lastVisible >= triggerIdx) {
                    onLoadNextPage()
                }
            }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionClickableHeader(
            title = title,
            canExpand = canExpand,
            onReturnToRail = onReturnToRail,
            onClick = { if (canExpand && onHeaderClick != null) onHeaderClick() },
        )
        LazyRow(
            state = rowState,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These keys use a colon before the index where section rows use #, and each row's
            // keys begin with its own row ID.
            itemsIndexed(
                items = row.cards,
                // The index keeps keys unique when the same canonical ID appears twice in the row.
                key = { idx, card -> "${row.rowId}:${card.canonicalId}:$idx" },
            ) { idx, card ->
                PluginNativeCardItem(
                    card = card,
                    row = row,
                    focusMemory = focusMemory,
                    cardIndex = idx,
                    onCardClick = onCardClick,
                    onCardLongClick = onCardLongClick,
                    onReturnToRail = onReturnToRail,
                )
            }
            // The footer sits after the cards and is outside row.cards, so it has no effect on
            // triggerIdx.
            if (row.isLoadingMore) {
                item(key = "${row.rowId}:loading_more") {
                    LoadingMoreFooter(
                        tv = device.isTv,
                        shapes = shapes,
                        colors = colors,
                    )
                }
            }
        }
    }
}

/**
 * Wraps a section card for SeemaPosterCard. The focus scope is keyed by section ID and the card
 * index, and only the first card is marked as the start-edge item.
 */
@Composable
private fun UnifiedSectionCardItem(
    card: UnifiedMediaCard,
    focusMemory: FocusMemoryRegistry,
    section: HomeSectionDto,
    cardIndex: Int,
    onCardClick: (UnifiedMediaCard) -> Unit,
    onCardLongClick: (UnifiedMediaCard) -> Unit,
    onReturnToRail: () -> Unit,
) {
    SeemaPosterCard(
        card = card,
        onClick = { onCardClick(card) },
        onLongClick = { onCardLongClick(card) },
        focusScopeKey = "section_${section.id}",
        itemIndex = cardIndex,
        focusMemory = focusMemory,
        isStartEdgeItem = cardIndex == 0,
        onReturnToRail = onReturnToRail,
    )
}

/**
 * Same wrapper for plugin rows. The plugin_row_ prefix keeps these focus scopes apart from section
 * scopes even when a row ID equals a section ID.
 */
@Composable
private fun PluginNativeCardItem(
    card: UnifiedMediaCard,
    row: PluginNativeRowState,
    focusMemory: FocusMemoryRegistry,
    cardIndex: Int,
    onCardClick: (UnifiedMediaCard) -> Unit,
    onCardLongClick: (UnifiedMediaCard) -> Unit,
    onReturnToRail: () -> Unit,
) {
    SeemaPosterCard(
        card = card,
        onClick = { onCardClick(card) },
        onLongClick = { onCardLongClick(card) },
        focusScopeKey = "plugin_row_${row.rowId}",
        itemIndex = cardIndex,
        focusMemory = focusMemory,
        isStartEdgeItem = cardIndex == 0,
        onReturnToRail = onReturnToRail,
    )
}

/**
 * A card-sized placeholder with a spinner at the end of a row while its next page loads.
 */
@Composable
internal fun LoadingMoreFooter(
    tv: Boolean,
    shapes: SeemaShapes,
    colors: SeemaColors,
) {
    // Reads strings from the composition, while shapes and colors are passed in by the caller.
    val strings = LocalSeemaStrings.current
    // Height comes from the 2:3 aspect ratio: 152dp wide on TV gives 228dp tall, and 124dp
    // elsewhere gives 186dp.
    Column(
        modifier = Modifier
            .width(if (tv) 152.dp else 124.dp)
            .aspectRatio(2f / 3f)
            .clip(shapes.cardShape)
            .background(colors.surface)
            .border(1.dp, colors.border, shapes.cardShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The spinner is indeterminate, since page progress is unknown; it stays until the caller
        // clears isLoadingMore and the footer item drops out of the row.
        CircularProgressIndicator(color = colors.accent, modifier = Modifier.size(24.dp))
        Text(
            text = strings.loadingMoreItems,
            color = colors.textSecondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

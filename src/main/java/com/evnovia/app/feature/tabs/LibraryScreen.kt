/*
 * Renders the library tab as one lazy vertical list: a header with counts and an account/sync
 * pill, a row of status filter chips, a row of media filter chips, and then either an empty-state
 * card or the filtered items laid out as rows. LibraryScreen holds both filter selections in
 * saveable state. It filters saved items and watch history through LibraryFilterLogic, remembers
 * each result against its inputs, and chunks the results into rows whose width depends on the
 * device. Each row turns its items into display cards through resolveCachedCard, sends taps to
 * onOpenDetails and sends long presses to onOpenQuickPreview. The first status chip takes the
 * caller's FocusRequester, and the first element of each chip row and each history row gets
 * ReturnToRailKeyHandler, which hands key presses back to the rail.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.auth.GuestLibraryItemDto
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.GuestSyncState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.catalog.SeemaDateUtils
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaMotion
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.SeemaPosterCard
import com.evnovia.app.feature.components.mediaTypeDisplayLabel
import com.evnovia.app.feature.components.watchTypeDisplayLabel
import com.evnovia.app.feature.library.LibraryFilterLogic
import com.evnovia.app.feature.library.LibraryMediaFilter
import com.evnovia.app.feature.library.LibraryStatusFilter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Every list this screen derives from guestLocalState is recomputed only when its remember keys
 * change. Keys are compared by equality, so a new but equal list from the caller reuses the cached
 * filter and chunk results.
 */
@Composable
fun LibraryScreen(
    authState: SeemaAuthState,
    guestLocalState: GuestLocalState,
    syncState: GuestSyncState,
    listState: LazyListState,
    firstFocusRequester: FocusRequester,
    resolveCachedCard: (String) -> UnifiedMediaCard? = { null },
    onReturnToRail: () -> Unit,
    onOpenAuth: () -> Unit,
    onRetrySync: () -> Unit,
    onOpenDetails: (DetailsLaunchTarget) -> Unit = {},
    onOpenQuickPreview: (UnifiedMediaCard, GuestHistoryItemDto?) -> Unit = { _, _ -> },
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current
    // Both selections use rememberSaveable because enum values are Serializable and can be saved
    // in a Bundle without a custom Saver. The chosen chips therefore survive configuration changes
    // and saved-state restoration.
    var selectedStatus by rememberSaveable { mutableStateOf(LibraryStatusFilter.ALL) }
    var selectedMedia by rememberSaveable { mutableStateOf(LibraryMediaFilter.ALL) }
    // Only items that pass isActiveSavedItem count as saved. This list drives the ON_HOLD chip and
    // the empty-library check, and it ignores both filters on purpose so that a narrow filter
    // cannot hide the ON_HOLD chip.
    val activeSaved =
        remember(guestLocalState.libraryItems) {
            guestLocalState.libraryItems.filter { LibraryFilterLogic.isActiveSavedItem(it) }
        }
    // Saved items are filtered by status and media together. The media choice alone applies to
    // history, because history has no status.
    val filteredSaved =
        remember(guestLocalState.libraryItems, selectedStatus, selectedMedia) {
            LibraryFilterLogic.filterSavedItems(
                guestLocalState.libraryItems,
                selectedStatus,
                selectedMedia,
            )
        }
    val filteredHistory =
        remember(guestLocalState.watchHistory, selectedMedia) {
            LibraryFilterLogic.filterWatchHistory(guestLocalState.watchHistory, selectedMedia)
        }
    // The chip order is fixed, and ALL is always first; LibraryStatusFilters relies on that to
    // give the first chip the focus requester. ON_HOLD is added only when an active saved item has
    // the watchType "on_hold" in any letter case, so "ON_HOLD" matches as well. HISTORY always
    // comes last.
    val statusFilters =
        remember(activeSaved) {
            buildList {
                add(LibraryStatusFilter.ALL)
                add(LibraryStatusFilter.FAVORITES)
                add(LibraryStatusFilter.WATCHING)
                add(LibraryStatusFilter.PLAN_TO_WATCH)
                add(LibraryStatusFilter.COMPLETED)
                if (activeSaved.any { it.watchType.equals("on_hold", true) }) {
                    add(LibraryStatusFilter.ON_HOLD)
                }
                add(LibraryStatusFilter.HISTORY)
            }
        }
    // Built with no remember key, so the same list instance is reused for the whole life of this
    // composition.
    val mediaFilters = remember {
        listOf(
            LibraryMediaFilter.ALL,
            LibraryMediaFilter.MOVIE,
            LibraryMediaFilter.TV,
            LibraryMediaFilter.ANIME,
        )
    }
    // TV is checked first, so a TV device gets 5 columns even if its form factor also uses a
    // navigation rail. Other devices that use a rail get 4 columns, and all the rest get 3.
    val gridColumns = when {
        device.isTv -> 5
        device.formFactor.usesNavigationRail -> 4
        else -> 3
    }
    // The empty-library card depends only on unfiltered data: active saved items and raw watch
    // history. The filters cannot trigger it; a filter that matches nothing falls through to the
    // filtered empty cards below.
    val isLibraryEmpty = activeSaved.isEmpty() && guestLocalState.watchHistory.isEmpty()
    // chunked splits the items into rows of at most gridColumns and never produces an empty row.
    // For example, 7 items with 3 columns give rows of 3, 3 and 1, and the short last row is
    // padded with spacers in LibrarySavedRow.
    val savedRows = remember(filteredSaved, gridColumns) { filteredSaved.chunked(gridColumns) }
    // History cards are wide thumbnails with text, so they use 2 columns when the form factor uses
    // a navigation rail and 1 column otherwise, regardless of isTv.
    val historyColumns = if (device.formFactor.usesNavigationRail) 2 else 1
    val historyRows = remember(filteredHistory, historyColumns) { filteredHistory.chunked(historyColumns) }

    // listState is hoisted from the caller, so the scroll position belongs to the caller and
    // outlives this composable's state.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas),
        state = listState,
        contentPadding = PaddingValues(
            start = if (device.isTv) 28.dp else 16.dp,
            end = if (device.isTv) 28.dp else 16.dp,
            top = if (device.isTv) 20.dp else 16.dp,
            bottom = 36.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header, the two chip rows and the empty cards use fixed keys, so the lazy list keeps
        // their item state apart from the data rows that come and go below them.
        item(key = "library_header") {
            LibraryHeaderContent(
                strings = strings,
                colors = colors,
                authState = authState,
                syncState = syncState,
                guestLocalState = guestLocalState,
                onOpenAuth = onOpenAuth,
                onRetrySync = onRetrySync,
            )
        }

        item(key = "library_status_filters") {
            LibraryStatusFilters(
                filters = statusFilters,
                selected = selectedStatus,
                onSelect = { selectedStatus = it },
                firstFocusRequester = firstFocusRequester,
                strings = strings,
                onReturnToRail = onReturnToRail,
                shapes = shapes,
                colors = colors,
            )
        }

        item(key = "library_media_filters") {
            LibraryMediaFilters(
                filters = mediaFilters,
                selected = selectedMedia,
                onSelect = { selectedMedia = it },
                strings = strings,
                onReturnToRail = onReturnToRail,
                shapes = shapes,
                colors = colors,
            )
        }

        // The branch order matters. Only one of the four content forms is emitted: the
        // whole-library empty card first, then the history view when HISTORY is selected (history
        // rows or their own empty card), then the saved-items empty card, and finally the saved
        // grid.
        if (isLibraryEmpty) {
            item(key = "library_empty_all") {
                LibraryEmptyAll(strings = strings, authState = authState, onOpenAuth = onOpenAuth)
            }
        } else if (selectedStatus == LibraryStatusFilter.HISTORY) {
            if (filteredHistory.isEmpty()) {
                item(key = "library_empty_history_filter") {
                    LibraryEmptyHistoryFilter(strings = strings, selectedMedia = selectedMedia)
                }
            } else {
                // Each key joins the row index with the first item's uniqueKey. The index alone
                // keeps keys unique, and row.first() is always present because chunked never
                // yields an empty row. When the first item of a row changes, the key changes too,
                // and the lazy list treats the row as a new item.
                itemsIndexed(
                    historyRows,
                    key = { rowIndex, row -> "history_row_${rowIndex}_${row.first().uniqueKey()}" },
                ) { _, rowItems ->
                    LibraryHistoryRow(
                        rowItems = rowItems,
                        historyColumns = historyColumns,
                        resolveCachedCard = resolveCachedCard,
                        strings = strings,
                        onReturnToRail = onReturnToRail,
                        onOpenDetails = onOpenDetails,
                        onOpenQuickPreview = onOpenQuickPreview,
                    )
                }
            }
        } else if (filteredSaved.isEmpty()) {
            item(key = "library_empty_saved_filter") {
                LibraryEmptySavedFilter(
                    strings = strings,
                    selectedStatus = selectedStatus,
                    selectedMedia = selectedMedia,
                )
            }
        } else {
            // Saved rows use the same key scheme as history rows, with a different prefix, so a
            // saved row and a history row never share a key.
            itemsIndexed(
                savedRows,
                key = { rowIndex, row -> "saved_row_${rowIndex}_${row.first().uniqueKey()}" },
            ) { _, rowItems ->
                LibrarySavedRow(
                    rowItems = rowItems,
                    gridColumns = gridColumns,
                    resolveCachedCard = resolveCachedCard,
                    strings = strings,
                    onOpenDetails = onOpenDetails,
                    onOpenQuickPreview = onOpenQuickPreview,
                    onReturnToRail = onReturnToRail,
                    selectedStatus = selectedStatus,
                )
            }
        }
    }
}

/**
 * A signed-in user sees sync status, and a signed-out user sees a call to sign in. Only two cases
 * are interactive: a failed sync, which calls onRetrySync, and the signed-out pill, which calls
 * onOpenAuth.
 */
@Composable
internal fun LibraryAccountSyncPill(
    authState: SeemaAuthState,
    syncState: GuestSyncState,
    pendingCount: Int,
    onOpenAuth: () -> Unit,
    onRetrySync: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    if (authState is SeemaAuthState.Authenticated) {
        val needsRetry = syncState is GuestSyncState.Failed
        val syncing = syncState is GuestSyncState.Syncing
        // Syncing is checked before Failed, so the loading label wins if both checks ever matched.
        // Any other sync state, including idle, reads as synced to the cloud.
        val label =
            when {
                syncing -> strings.loadingLabel
                needsRetry -> strings.syncNow
                else -> strings.syncedToCloud
            }
        // Only the Failed state uses the error colour. Syncing and all other states share the
        // success colour, and both the border and the text follow this tint.
        val tint =
            when {
                needsRetry -> colors.error
                else -> colors.success
            }
        // seemaFocusable with a click handler is added only when a retry is needed. In every other
        // signed-in state the pill is a plain Box with no click action.
        Box(
            modifier = Modifier
                .then(
                    if (needsRetry) {
                        Modifier.seemaFocusable(shape = shapes.pillShape, onClick = onRetrySync)
                    } else {
                        Modifier
                    },
                )
                .clip(shapes.pillShape)
                .background(colors.elevated)
                .border(1.dp, tint.copy(alpha = 0.45f), shapes.pillShape)
                .padding(horizontal = 12.dp, vertical = 7.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = when {
                        needsRetry -> Icons.Rounded.CloudSync
                        else -> Icons.Rounded.CloudDone
                    },
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = tint,
                )
                Text(text = label, color = tint, maxLines = 1, style = MaterialTheme.typography.labelMedium)
            }
        }
    } else {
        // In the signed-out pill, focus and click are attached ahead of clip and background, and
        // the whole filled accent pill opens the auth flow.
        Box(
            modifier = Modifier
                .seemaFocusable(shape = shapes.pillShape, onClick = onOpenAuth)
                .clip(shapes.pillShape)
                .background(colors.accent)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Text(
                text = strings.signInOrSyncCta,
                color = colors.onAccent,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Draws one history entry as a card: a 16:9 thumbnail with a scrim, a play badge and a progress
 * bar, followed by the title, an episode or media-type tag and a progress label. Tap and long
 * press go straight to the callbacks the row supplies.
 */
@Composable
internal fun LibraryHistoryCard(
    item: GuestHistoryItemDto,
    card: UnifiedMediaCard,
    modifier: Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val motion = LocalSeemaMotion.current
    val context = LocalContext.current
    val progress = SeemaDateUtils.computeProgressFraction(item.positionMs, item.durationMs)
    val remainingMinutes = SeemaDateUtils.computeRemainingMinutes(item.positionMs, item.durationMs)
    // A blank title snapshot counts as missing, so the title falls back to the card's
    // displayTitleAr instead of showing an empty line.
    val title = item.titleSnapshot?.takeIf { it.isNotBlank() } ?: card.displayTitleAr
    // The tag is shown if either the season or the episode number is positive. Either one set to
    // zero is raised to 1 before two-digit zero padding. For example, season 0 and episode 5 give
    // "S01E05", and season 12 and episode 3 give "S12E03". Locale.US makes String.format use ASCII
    // digits whatever the device locale. When neither number is positive, the tag falls back to
    // the media-type label.
    val episodeTag = if (item.seasonNumber > 0 || item.episodeNumber > 0) {
        isolateLtr(
            String.format(
                Locale.US,
                "S%02dE%02d",
                item.seasonNumber.coerceAtLeast(1),
                item.episodeNumber.coerceAtLeast(1),
            ),
        )
    } else {
        mediaTypeDisplayLabel(SeemaMediaType.fromWire(item.mediaType), strings)
    }
    // Labels are chosen in priority order. Positive remaining minutes win, as in "12 <suffix>".
    // Next, a positive progress fraction is shown as a rounded percentage, so 0.456 becomes "46%".
    // Otherwise the media-type label is used. A remainingMinutes of 0 or null therefore falls
    // through to the percentage.
    val progressLabel = when {
        remainingMinutes != null && remainingMinutes > 0 ->
            "${isolateLtr(remainingMinutes.toString())} ${strings.remainingMinutesSuffix}"

        progress > 0f -> isolateLtr("${(progress * 100).roundToInt()}%")
        else -> mediaTypeDisplayLabel(SeemaMediaType.fromWire(item.mediaType), strings)
    }
    Row(
        modifier = modifier
            .seemaFocusable(
                shape = shapes.cardShape,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(1.dp, colors.border, shapes.cardShape)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thumbnail has a fixed width of 126dp, and its height comes from the 16:9 ratio,
        // about 70.9dp. The surface background shows when no image loads.
        Box(
            modifier = Modifier
                .width(126.dp)
                .aspectRatio(16f / 9f)
                .clip(shapes.buttonShape)
                .background(colors.surface),
        ) {
            // Image sources are tried in order: the history snapshot poster, then the card poster,
            // then the card backdrop. Blank strings are skipped at each step, and the last
            // fallback is checked by isNullOrBlank below.
            val imageUrl = item.posterSnapshot?.takeIf { it.isNotBlank() }
                ?: card.posterUrl?.takeIf { it.isNotBlank() }
                ?: card.backdropUrl
            if (!imageUrl.isNullOrBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(imageUrl)
                        .crossfade(motion.enabled)
                        .build(),
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // This scrim is declared after the image, so it draws on top of it. It runs from 8% to
            // 72% canvas alpha, darkening the bottom where the progress bar and play badge sit.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(colors.canvas.copy(alpha = 0.08f), colors.canvas.copy(alpha = 0.72f)),
                        ),
                    ),
            )
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(32.dp)
                    .clip(shapes.pillShape)
                    .background(colors.canvas.copy(alpha = 0.75f))
                    .border(1.dp, colors.accent, shapes.pillShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.PlayArrow,
                    contentDescription = strings.heroPlayAction,
                    modifier = Modifier.size(18.dp),
                    tint = colors.accent,
                )
            }
            // The 4dp track is always drawn along the bottom edge. Its accent fill is added only
            // for positive progress, and fillMaxWidth(progress) sizes the fill as that fraction of
            // the track width.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(colors.border.copy(alpha = 0.7f)),
            ) {
                if (progress > 0f) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .height(4.dp)
                            .background(colors.accent),
                    )
                }
            }
        }
        // weight(1f) gives the text column all the width left after the fixed thumbnail and the
        // 12dp gap, so long titles wrap to two lines and then ellipsize.
        Column(verticalArrangement = Arrangement.spacedBy(5.dp), modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .clip(shapes.pillShape)
                        .background(colors.accent.copy(alpha = 0.16f))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = episodeTag,
                        color = colors.accent,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall.tabularNums(),
                    )
                }
                Text(
                    text = progressLabel,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall.tabularNums(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * A shared card for every empty state. The button is drawn, and onAction can fire, only when
 * actionLabel is neither null nor blank; otherwise onAction is never wired up.
 */
@Composable
internal fun LibraryEmptyStateCard(
    title: String,
    body: String,
    actionLabel: String?,
    onAction: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(1.dp, colors.border, shapes.cardShape)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = Icons.Rounded.BookmarkBorder,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = colors.accent,
        )
        Text(text = title, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
        Text(text = body, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        if (!actionLabel.isNullOrBlank()) {
            Box(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .seemaFocusable(shape = shapes.buttonShape, onClick = onAction)
                    .clip(shapes.buttonShape)
                    .background(colors.accent)
                    .padding(horizontal = 18.dp, vertical = 10.dp),
            ) {
                Text(text = actionLabel, color = colors.onAccent, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/**
 * Both label mappers are exhaustive when expressions over enums. Adding a filter value without a
 * label fails at compile time instead of showing a wrong label.
 */
internal fun statusFilterLabel(
    filter: LibraryStatusFilter,
    s: SeemaStrings,
): String =
    when (filter) {
        LibraryStatusFilter.ALL -> s.filterAll
        LibraryStatusFilter.FAVORITES -> s.statusFavorites
        LibraryStatusFilter.WATCHING -> s.statusWatching
        LibraryStatusFilter.PLAN_TO_WATCH -> s.statusPlanToWatch
        LibraryStatusFilter.COMPLETED -> s.statusCompleted
        LibraryStatusFilter.ON_HOLD -> s.statusOnHold
        LibraryStatusFilter.HISTORY -> s.libraryFilterHistory
    }

internal fun mediaFilterLabel(
    filter: LibraryMediaFilter,
    s: SeemaStrings,
): String =
    when (filter) {
        LibraryMediaFilter.ALL -> s.filterAll
        LibraryMediaFilter.MOVIE -> s.filterMovies
        LibraryMediaFilter.TV -> s.filterSeries
        LibraryMediaFilter.ANIME -> s.filterAnime
    }

/**
 * A badge is shown only under the ALL status filter; any other selection returns null. The watch
 * type is trimmed and lowercased first. A real watch type such as " Watching " is passed on as
 * "watching" to watchTypeDisplayLabel. An empty value or "none" falls back to the favourites label
 * when isFavorite is set, and otherwise gives no badge.
 */
internal fun resolveLibraryItemBadge(
    item: GuestLibraryItemDto,
    selected: LibraryStatusFilter,
    s: SeemaStrings,
): String? {
    if (selected != LibraryStatusFilter.ALL) return null
    val watch = item.watchType.trim().lowercase()
    return when {
        watch.isNotEmpty() && watch != "none" -> watchTypeDisplayLabel(watch, s)
        item.isFavorite -> s.statusFavorites
        else -> null
    }
}

/**
 * The saved count applies the same isActiveSavedItem rule as activeSaved in LibraryScreen. It is
 * recounted on every composition of the header instead of being remembered. The history count is
 * the raw list size, so neither count reacts to the filters.
 */
@Composable
private fun LibraryHeaderContent(
    strings: SeemaStrings,
    colors: SeemaColors,
    authState: SeemaAuthState,
    syncState: GuestSyncState,
    guestLocalState: GuestLocalState,
    onOpenAuth: () -> Unit,
    onRetrySync: () -> Unit,
) {
    val savedCount = guestLocalState.libraryItems.count { LibraryFilterLogic.isActiveSavedItem(it) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = strings.libraryTitle,
                color = colors.textPrimary,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.weight(1f),
            )
            // The guest state's total pending count is passed as the pill's pendingCount, along
            // with both callbacks unchanged.
            LibraryAccountSyncPill(authState, syncState, guestLocalState.totalPendingCount, onOpenAuth, onRetrySync)
        }
        // Each number is wrapped with isolateLtr and set in tabular figures, so the two counts
        // keep a steady width as they change.
        Text(
            text = "${isolateLtr(savedCount.toString())} ${strings.librarySavedCount} • " +
                "${isolateLtr(guestLocalState.watchHistory.size.toString())} ${strings.libraryWatchHistoryCount}",
            color = colors.textSecondary,
            style = MaterialTheme.typography.labelMedium.tabularNums(),
        )
    }
}

/**
 * One filter chip. The first chip of a row sends the key that leaves the content's start edge
 * back to the rail.
 */
@Composable
private fun LibraryFilterChip(
    label: String,
    selected: Boolean,
    isFirst: Boolean,
    focusRequester: FocusRequester?,
    strings: SeemaStrings,
    onReturnToRail: () -> Unit,
    shapes: SeemaShapes,
    colors: SeemaColors,
    onClick: () -> Unit,
) {
    // The optional focusRequester and the key handler are chained ahead of seemaFocusable. In
    // Compose, a focusRequester binds to the first focus target that follows it in the modifier
    // chain, and key handlers placed earlier act as parents of that target.
    Text(
        text = label,
        color = if (selected) colors.onAccent else colors.textPrimary,
        style = MaterialTheme.typography.labelLarge,
        maxLines = 1,
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .then(if (isFirst) Modifier.onPreviewKeyEvent(ReturnToRailKeyHandler(strings, onReturnToRail)) else Modifier)
            .seemaFocusable(shape = shapes.pillShape, onClick = onClick)
            .clip(shapes.pillShape)
            .background(if (selected) colors.accent else colors.elevated)
            .border(1.dp, if (selected) colors.accent else colors.border, shapes.pillShape)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/**
 * The caller's firstFocusRequester is attached only to the chip at index 0, which is always ALL
 * because statusFilters starts with it. This gives the caller one fixed entry point for moving
 * focus into the screen.
 */
@Composable
private fun LibraryStatusFilters(
    filters: List<LibraryStatusFilter>,
    selected: LibraryStatusFilter,
    onSelect: (LibraryStatusFilter) -> Unit,
    firstFocusRequester: FocusRequester,
    strings: SeemaStrings,
    onReturnToRail: () -> Unit,
    shapes: SeemaShapes,
    colors: SeemaColors,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Chips are keyed by enum name, so when the ON_HOLD chip appears or disappears, the other
        // chips keep their identity and state.
        itemsIndexed(filters, key = { _, filter -> "status_${filter.name}" }) { index, filter ->
            LibraryFilterChip(
                label = statusFilterLabel(filter, strings),
                selected = filter == selected,
                isFirst = index == 0,
                focusRequester = if (index == 0) firstFocusRequester else null,
                strings = strings,
                onReturnToRail = onReturnToRail,
                shapes = shapes,
                colors = colors,
                onClick = { onSelect(filter) },
            )
        }
    }
}

/**
 * Media chips get the return-to-rail handler on their first chip but no focus requester. The
 * screen's entry focus point stays on the status row.
 */
@Composable
private fun LibraryMediaFilters(
    filters: List<LibraryMediaFilter>,
    selected: LibraryMediaFilter,
    onSelect: (LibraryMediaFilter) -> Unit,
    strings: SeemaStrings,
    onReturnToRail: () -> Unit,
    shapes: SeemaShapes,
    colors: SeemaColors,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        itemsIndexed(filters, key = { _, filter -> "media_${filter.name}" }) { index, filter ->
            LibraryFilterChip(
                label = mediaFilterLabel(filter, strings),
                selected = filter == selected,
                isFirst = index == 0,
                focusRequester = null,
                strings = strings,
                onReturnToRail = onReturnToRail,
                shapes = shapes,
                colors = colors,
                onClick = { onSelect(filter) },
            )
        }
    }
}

/**
 * Signed-in users get the same card with no button, because actionLabel is null for them.
 */
@Composable
private fun LibraryEmptyAll(
    strings: SeemaStrings,
    authState: SeemaAuthState,
    onOpenAuth: () -> Unit,
) {
    // A signed-out user is offered sign-in, so a library kept elsewhere can come back.
    LibraryEmptyStateCard(
        title = strings.libraryEmptyTitle,
        body = strings.libraryEmptyBody,
        actionLabel = if (authState is SeemaAuthState.Authenticated) null else strings.signInOrSyncCta,
        onAction = onOpenAuth,
    )
}

/**
 * Reuses the filtered empty card with HISTORY as the status, so the body starts with the history
 * label, then the selected media label.
 */
@Composable
private fun LibraryEmptyHistoryFilter(
    strings: SeemaStrings,
    selectedMedia: LibraryMediaFilter,
) = LibraryEmptySavedFilter(strings, LibraryStatusFilter.HISTORY, selectedMedia)

/**
 * The body's first line names the active filters as "<status> · <media>", followed by the generic
 * filtered-empty text. There is no action, so onAction stays a no-op.
 */
@Composable
private fun LibraryEmptySavedFilter(
    strings: SeemaStrings,
    selectedStatus: LibraryStatusFilter,
    selectedMedia: LibraryMediaFilter,
) {
    LibraryEmptyStateCard(
        title = strings.libraryEmptyFilteredTitle,
        body = "${statusFilterLabel(selectedStatus, strings)} · ${mediaFilterLabel(selectedMedia, strings)}\n" +
            strings.libraryEmptyFilteredBody,
        actionLabel = null,
        onAction = {},
    )
}

/**
 * Lays out one row of history cards. Each card is built from the history item merged with any
 * cached card for its canonicalId. Tap opens details by the item's canonicalId, and long press
 * passes the history item along to the quick preview.
 */
@Composable
private fun LibraryHistoryRow(
    rowItems: List<GuestHistoryItemDto>,
    historyColumns: Int,
    resolveCachedCard: (String) -> UnifiedMediaCard?,
    strings: SeemaStrings,
    onReturnToRail: () -> Unit,
    onOpenDetails: (DetailsLaunchTarget) -> Unit,
    onOpenQuickPreview: (UnifiedMediaCard, GuestHistoryItemDto?) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        rowItems.forEachIndexed { index, item ->
            val card = LibraryFilterLogic.toDisplayCard(item, resolveCachedCard(item.canonicalId))
            LibraryHistoryCard(
                item = item,
                card = card,
                modifier = Modifier
                    .weight(1f)
                    .then(if (index == 0) Modifier.onPreviewKeyEvent(ReturnToRailKeyHandler(strings, onReturnToRail)) else Modifier),
                onClick = { onOpenDetails(DetailsLaunchTarget(item.canonicalId, card)) },
                onLongClick = { onOpenQuickPreview(card, item) },
            )
        }
        // Empty slots keep the cards of a short last row as wide as those above.
        repeat(historyColumns - rowItems.size) { Spacer(Modifier.weight(1f)) }
    }
}

/**
 * Lays out one row of poster cards. Unlike history rows, a tap opens details by the display card's
 * canonicalId, and the quick preview receives null in place of a history item. The start-edge flag
 * and onReturnToRail are passed to SeemaPosterCard, not handled here.
 */
@Composable
private fun LibrarySavedRow(
    rowItems: List<GuestLibraryItemDto>,
    gridColumns: Int,
    resolveCachedCard: (String) -> UnifiedMediaCard?,
    strings: SeemaStrings,
    onOpenDetails: (DetailsLaunchTarget) -> Unit,
    onOpenQuickPreview: (UnifiedMediaCard, GuestHistoryItemDto?) -> Unit,
    onReturnToRail: () -> Unit,
    selectedStatus: LibraryStatusFilter,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        rowItems.forEachIndexed { index, item ->
            val card = LibraryFilterLogic.toDisplayCard(item, resolveCachedCard(item.canonicalId))
            SeemaPosterCard(
                card = card,
                onClick = { onOpenDetails(DetailsLaunchTarget(card.canonicalId, card)) },
                onLongClick = { onOpenQuickPreview(card, null) },
                modifier = Modifier.weight(1f),
                width = Dp.Unspecified,
                isStartEdgeItem = index == 0,
                onReturnToRail = onReturnToRail,
                badgeOverrideText = resolveLibraryItemBadge(item, selectedStatus, strings),
            )
        }
        // With 5 columns and a last row of 2 items, three weighted spacers keep those two posters
        // the same width as the posters in full rows.
        repeat(gridColumns - rowItems.size) { Spacer(Modifier.weight(1f)) }
    }
}

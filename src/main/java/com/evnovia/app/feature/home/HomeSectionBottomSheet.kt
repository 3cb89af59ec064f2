/*
 * Shows a modal "view all" sheet with a title and an adaptive grid of every loaded card for one
 * target, taking its data either from the section state map or from the rows of the loaded plugin
 * home. On each composition the target kind sets the title, the cards, the two paging flags and a
 * load-next callback. A LaunchedEffect then watches the grid's last visible index and asks for the
 * next page once that index comes near the end of the list. A tap on a card opens details, a long
 * press opens the quick preview, and a full-width footer shows while a page is loading.
 */
package com.evnovia.app.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.bootstrap.HomeSectionDto
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.feature.components.SeemaPosterCard
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * "View all" sheet: every loaded card of one section or plugin row in a grid, paging on as the
 * grid nears its end. A plugin row is looked up by id in the loaded plugin home.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeSectionBottomSheet(
    target: HomeSectionSheetTarget,
    sectionStates: Map<String, SectionFeedState>,
    pluginHomeState: PluginHomeFeedState,
    onDismiss: () -> Unit,
    onOpenDetails: (UnifiedMediaCard) -> Unit,
    onOpenQuickPreview: (UnifiedMediaCard) -> Unit,
    onLoadNextPage: (HomeSectionDto) -> Unit,
    onLoadNextPluginRowPage: (String) -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current
    val isArabic = strings.language == SeemaLanguage.AR
    // These defaults stay when the target's data is not loaded: no cards, no paging, and an empty
    // title for a plugin row.
    var title = ""
    var cards: List<UnifiedMediaCard> = emptyList()
    var hasNextPage = false
    var isLoadingMore = false
    var loadNext: () -> Unit = {}
    when (target) {
        is HomeSectionSheetTarget.SduiSection -> {
            // A section whose state is anything but Loaded shows an empty grid, but its title
            // still comes from the section itself.
            val state = sectionStates[target.section.id] as? SectionFeedState.Loaded
            title = if (isArabic) target.section.titleAr else target.section.titleEn
            if (state != null) {
                cards = state.cards
                hasNextPage = state.hasNextPage
                isLoadingMore = state.isLoadingMore
            }
            loadNext = { onLoadNextPage(target.section) }
        }
        is HomeSectionSheetTarget.PluginRow -> {
            // A row is found only while the plugin home is Loaded. A missing row leaves even the
            // title blank, and loadNext can still be set.
            val row = (pluginHomeState as? PluginHomeFeedState.Loaded)?.rows?.firstOrNull { it.rowId == target.rowId }
            if (row != null) {
                title = if (isArabic) row.titleAr else row.titleEn
                cards = row.cards
                hasNextPage = row.hasNextPage
                isLoadingMore = row.isLoadingMore
            }
            loadNext = { onLoadNextPluginRowPage(target.rowId) }
        }
    }
    val gridState = rememberLazyGridState()
    // The keys restart the effect whenever the card count or either paging flag changes. After a
    // page arrives, the watcher starts again with the new size. The early return stops all
    // watching while a page is loading, when there is no next page, or when there are no cards.
    LaunchedEffect(gridState, cards.size, hasNextPage, isLoadingMore) {
        if (!hasNextPage || isLoadingMore || cards.isEmpty()) return@LaunchedEffect
        // The index is -1 while nothing is laid out. distinctUntilChanged fires only when the last
        // visible index moves. For example, with 40 cards the next page is requested once that
        // index reaches 40 minus PREFETCH_AHEAD.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                if (lastVisible >= cards.size - PREFETCH_AHEAD) loadNext()
            }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.elevated) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            // Adaptive columns fit as many cells as the width allows, with a minimum of 152 dp on
            // TV and 108 dp elsewhere. Each card gets Dp.Unspecified so that it takes the cell's
            // width.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(if (device.isTv) 152.dp else 108.dp),
                state = gridState,
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The key joins the canonical id and the position, so the same card appearing
                // twice across pages still gets two distinct keys.
                itemsIndexed(cards, key = { index, card -> "${card.canonicalId}#$index" }) { _, card ->
                    SeemaPosterCard(
                        card = card,
                        onClick = { onOpenDetails(card) },
                        onLongClick = { onOpenQuickPreview(card) },
                        width = Dp.Unspecified,
                    )
                }
                // maxLineSpan makes the footer take a whole row under the last cards, whatever the
                // column count.
                if (isLoadingMore) {
                    item(key = "loading_more", span = { GridItemSpan(maxLineSpan) }) {
                        LoadingMoreFooter(tv = device.isTv, shapes = shapes, colors = colors)
                    }
                }
            }
        }
    }
}

/*
 * Draws a home-screen carousel of library items: a heading with the item count, then a
 * horizontally scrolling row of poster cards. Each item is turned into a card by looking up its
 * canonicalId through the caller's resolveCachedCard function. Clicks and long clicks pass that
 * resolved card back to the caller.
 */
package com.evnovia.app.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evnovia.app.core.auth.GuestLibraryItemDto
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import com.evnovia.app.feature.components.SeemaPosterCard

/**
 * An empty list returns before any layout is emitted, so callers can place this composable without
 * checking the list first.
 */
@Composable
fun QuickLibraryRow(
    items: List<GuestLibraryItemDto>,
    resolveCachedCard: (String) -> UnifiedMediaCard?,
    focusMemory: FocusMemoryRegistry,
    onReturnToRail: () -> Unit,
    onCardClick: (UnifiedMediaCard) -> Unit,
    onCardLongClick: (UnifiedMediaCard) -> Unit,
) {
    // Quick-library carousel: a title row with the item count, then the cards.
    if (items.isEmpty()) return
    val colors = LocalSeemaColors.current
    val strings = LocalSeemaStrings.current
    // The heading row and the carousel sit 10dp apart, and both align to the start edge, which
    // flips under RTL layouts.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween puts the title at the start edge and the count at the end edge of the
        // full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is items.size, so it includes items with no cached card. For example, five
            // items with two cached show 5 next to two posters.
            Text(
                text = strings.quickLibraryTitle,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
            )
            // Isolate the count so it can't reorder under RTL layouts.
            Text(
                text = isolateLtr(items.size.toString()),
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelLarge.tabularNums(),
            )
        }
        // Keys come from uniqueKey() and must be distinct within the row, because LazyRow tracks
        // each item's state by its key.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        // Each item is composed straight from its cached card. Items whose
        // card isn't cached yet are simply not rendered.
        itemsIndexed(
            items = items,
            key = { _, item -> item.uniqueKey() },
        ) { _, item ->
            val card = resolveCachedCard(item.canonicalId) ?: return@itemsIndexed
            // The poster has a fixed 160dp width, so it never stretches across the row.
            SeemaPosterCard(
                card = card,
                width = 160.dp,
                onClick = { onCardClick(card) },
                onLongClick = { onCardLongClick(card) },
            )
            }
        }
    }
}

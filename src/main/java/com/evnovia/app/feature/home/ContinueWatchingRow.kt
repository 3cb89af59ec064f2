/*
 * Renders a horizontal row of watch-history entries on the home screen. Each card shows a poster,
 * a progress bar, a title and an optional season/episode tag. ContinueWatchingRow reads the theme,
 * device and context once and passes them to every ContinueWatchingItem, which lays out one card.
 * Focusing a card stores its key and index in the focus memory registry under the scope
 * "home_continue_watching". Clicks and long clicks hand the item back to the caller.
 */
package com.evnovia.app.feature.home

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evnovia.app.core.catalog.SeemaDateUtils
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaMotion
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.startEdgeRailBridge
import java.util.Locale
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaMotion
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry

/**
 * Puts a heading line above a LazyRow of cards in list order, with 10dp between the heading and
 * the row and 12dp between cards.
 */
@Composable
fun ContinueWatchingRow(
    items: List<GuestHistoryItemDto>,
    focusMemory: FocusMemoryRegistry,
    onReturnToRail: () -> Unit,
    onItemClick: (GuestHistoryItemDto) -> Unit,
    onItemLongClick: (GuestHistoryItemDto) -> Unit,
) {
    // Nothing is rendered without history entries.
    if (items.isEmpty()) return

    // Composition locals are read once here and handed to each card as plain parameters, so the
    // cards take them as arguments instead of reading them again.
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val motion = LocalSeemaMotion.current
    val device = LocalSeemaDevice.current
    val context = LocalContext.current

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The heading sits in a full-width Row using SpaceBetween, and with only one Text inside,
        // the title sits at the start edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(strings.continueWatchingTitle, color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
        }

        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each card is keyed by uniqueKey(), the same value the card records as focus memory.
            // LazyRow throws when two items share a key, so keys must be unique within items.
            itemsIndexed(
                items,
                key = { _, item -> item.uniqueKey() },
            ) { index, item ->
                ContinueWatchingItem(item = item, index = index, strings = strings, device = device, onReturnToRail = onReturnToRail, shapes = shapes, focusMemory = focusMemory, onItemLongClick = onItemLongClick, onItemClick = onItemClick, colors = colors, context = context, motion = motion)
            }
        }
    }
}

/**
 * One history entry: thumbnail with a progress bar, the title snapshot and an SxxEyy tag for
 * episodes. Focus records the entry and its index under the row's scope.
 */
@Composable
private fun ContinueWatchingItem(
    item: GuestHistoryItemDto,
    index: Int,
    strings: SeemaStrings,
    device: SeemaDeviceContext,
    onReturnToRail: () -> Unit,
    shapes: SeemaShapes,
    focusMemory: FocusMemoryRegistry,
    onItemLongClick: (GuestHistoryItemDto) -> Unit,
    onItemClick: (GuestHistoryItemDto) -> Unit,
    colors: SeemaColors,
    context: Context,
    motion: SeemaMotion,
) {
    // This fraction sets the width of the accent bar along the bottom of the thumbnail.
    val progress = SeemaDateUtils.computeProgressFraction(item.positionMs, item.durationMs)
    // A null or blank titleSnapshot, such as "  ", falls back to canonicalId. The result is also
    // the poster's content description.
    val title = item.titleSnapshot?.takeIf { it.isNotBlank() } ?: item.canonicalId
    // Cards are 240dp wide on TV and 200dp elsewhere. index == 0 marks the first card for
    // startEdgeRailBridge, together with the language's RTL flag. Both focus records use the same
    // scope string, so the key and the index are stored side by side.
    Column(
        modifier = Modifier
            .width(if (device.isTv) 240.dp else 200.dp)
            .startEdgeRailBridge(index == 0, strings.language.isRtl, onReturnToRail)
            .seemaFocusable(
                shape = shapes.cardShape,
                onFocused = {
                    focusMemory.recordFocus("home_continue_watching", item.uniqueKey())
                    focusMemory.recordIndex("home_continue_watching", index)
                },
                onLongClick = { onItemLongClick(item) },
                onClick = { onItemClick(item) },
            )
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(1.dp, colors.border, shapes.cardShape),
    ) {
        // The thumbnail is 16:9, so a 240dp card gives a 135dp tall image and a 200dp card gives
        // 112.5dp. The surface color shows through when no poster is drawn.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(colors.surface),
        ) {
            // The image is skipped for a null or blank poster, and it crossfades in only while
            // motion is enabled.
            if (!item.posterSnapshot.isNullOrBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(item.posterSnapshot)
                        .crossfade(motion.enabled)
                        .build(),
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // This bar is declared after the image, so it draws on top. Its width is progress
            // times the thumbnail width: 0.25 on a 240dp card gives 60dp, at 3dp tall.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(progress)
                    .height(3.dp)
                    .background(colors.accent),
            )
        }
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The title is kept to one line and cut with an ellipsis, so every card keeps the same
            // height.
            Text(
                text = title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The tag appears when either number is positive, and a zero or negative partner is
            // raised to 1: season 0, episode 3 shows S01E03. %02d pads to two digits but never
            // cuts, so season 100 gives S100E01. Locale.US keeps the digits ASCII under any device
            // locale.
            if (item.seasonNumber > 0 || item.episodeNumber > 0) {
                Text(
                    text = isolateLtr(
                        String.format(
                            Locale.US,
                            "S%02dE%02d",
                            item.seasonNumber.coerceAtLeast(1),
                            item.episodeNumber.coerceAtLeast(1),
                        ),
                    ),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

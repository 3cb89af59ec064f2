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
 * Shows a titled horizontal row of history entries. Clicks, long clicks, onReturnToRail and
 * focusMemory are passed unchanged to every item.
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

    // Theme and context values are read once here and handed to each item as parameters.
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val motion = LocalSeemaMotion.current
    val device = LocalSeemaDevice.current
    val context = LocalContext.current

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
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
            // Keys keep each item's state with its entry when the list reorders. Compose requires
            // keys unique within the row, so two entries with the same uniqueKey() would fail.
            itemsIndexed(
                items,
                key = { _, item -> item.uniqueKey() },
            ) { index, item ->
                ContinueWatchingItem(item = item, strings = strings, device = device, onReturnToRail = onReturnToRail, shapes = shapes, focusMemory = focusMemory, onItemLongClick = onItemLongClick, onItemClick = onItemClick, colors = colors, context = context, motion = motion)
            }
        }
    }
}

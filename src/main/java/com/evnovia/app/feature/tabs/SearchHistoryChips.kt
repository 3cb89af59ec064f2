/*
 * Builds the search history as pill-shaped chips inside a flow row, one chip per term in the
 * history list. Each chip holds two separate focus targets: the term text, which calls
 * submitSearch, and a close icon, which calls removeHistoryItem on the same SearchViewModel. Only
 * the first chip gets the start-edge rail bridge, so moving past the leading edge of the row calls
 * onReturnToRail. The edge direction comes from the current language's RTL flag.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.startEdgeRailBridge
import com.evnovia.app.feature.search.SearchViewModel

/**
 * Shows each search history term as a chip: selecting the term searches it again,
 * the close button removes it from the history.
 */
@Composable
internal fun FlowRowScope.SearchHistoryChips(
    history: State<List<String>>,
    strings: SeemaStrings,
    onReturnToRail: () -> Unit,
    shapes: SeemaShapes,
    colors: SeemaColors,
    searchViewModel: SearchViewModel,
) {
                // Reading history.value here subscribes this composable to the State, so any
                // change to the list recomposes the chips. An empty list draws nothing. Duplicate
                // terms produce separate chips that act on the same string. The enabled = index ==
                // 0 check limits the rail bridge to the first chip.
                history.value.forEachIndexed { index, item ->
                    Row(
                        modifier = Modifier
                            .startEdgeRailBridge(
                                enabled = index == 0,
                                isRtl = strings.language.isRtl,
                                onReturnToRail = onReturnToRail,
                            )
                            .clip(shapes.pillShape)
                            .background(colors.elevated)
                            .border(1.dp, colors.border, shapes.pillShape)
                            .padding(start = 12.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Padding comes after seemaFocusable, so the 4dp inset falls inside the
                        // focusable area and the whole padded text region responds to a click.
                        Box(
                            modifier = Modifier
                                .seemaFocusable(
                                    shape = shapes.pillShape,
                                    onClick = { searchViewModel.submitSearch(item) },
                                )
                                .padding(horizontal = 4.dp, vertical = 4.dp),
                        ) {
                            // One line with an ellipsis keeps a long term from wrapping, so every
                            // chip stays the same height in the flow row.
                            Text(
                                text = item,
                                color = colors.textPrimary,
                                style = MaterialTheme.typography.labelMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The close target passes the term string rather than its index, so
                        // removal identifies the entry by its text.
                        Box(
                            modifier = Modifier
                                .seemaFocusable(
                                    shape = shapes.pillShape,
                                    onClick = { searchViewModel.removeHistoryItem(item) },
                                )
                                .clip(shapes.pillShape)
                                .padding(4.dp),
                        ) {
                            // The icon has no visible label, so strings.close gives it an
                            // accessible description. The 14dp icon plus 4dp padding on each side
                            // makes a 22dp target.
                            Icon(
                                imageVector = Icons.Rounded.Close,
                                contentDescription = strings.close,
                                modifier = Modifier.size(14.dp),
                                tint = colors.textSecondary,
                            )
                        }
                    }
                }
}

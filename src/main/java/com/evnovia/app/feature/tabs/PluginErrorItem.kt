/*
 * Renders a lazy-list card for a failed plugin home feed load, with a title and the error message
 * on the left and a retry button on the right. The message is read by casting pluginHomeState to
 * PluginHomeFeedState.Error, so callers must only show this item for that state. The button is the
 * only focus target here: activating it calls onRetryPlugin, and onReturnToRail goes to
 * startEdgeRailBridge along with the RTL flag from strings.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.startEdgeRailBridge
import com.evnovia.app.feature.home.PluginHomeFeedState

@Composable
fun LazyItemScope.PluginErrorItem(
    strings: SeemaStrings,
    colors: SeemaColors,
    shapes: SeemaShapes,
    onRetryPlugin: () -> Unit,
    onReturnToRail: () -> Unit,
    pluginHomeState: PluginHomeFeedState
) {
    // Clip comes before background so the fill follows cardShape, and the border repeats that
    // shape at 55% error-color alpha; padding comes last, so it is inner spacing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(1.dp, colors.error.copy(alpha = 0.55f), shapes.cardShape)
            .padding(18.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column whatever width the button leaves, and the 12dp end
        // padding keeps long messages off the button.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = strings.pluginHomeLoadErrorTitle,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium
            )
            // Throws ClassCastException if pluginHomeState is not an Error.
            Text(
                text = (pluginHomeState as PluginHomeFeedState.Error).message,
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The bridge and focus modifiers come before clip and background, so they wrap the whole
        // padded button; buttonShape is passed to seemaFocusable separately.
        Box(
            modifier = Modifier
                .startEdgeRailBridge(true, strings.language.isRtl, onReturnToRail)
                .seemaFocusable(shape = shapes.buttonShape, onClick = onRetryPlugin)
                .clip(shapes.buttonShape)
                .background(colors.accent)
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The adjacent retry text labels the button, so the icon has no description of its
                // own.
                Icon(
                    imageVector = Icons.Rounded.Refresh,
                    contentDescription = null,
                    tint = colors.onAccent,
                    modifier = Modifier.size(16.dp)
                )
                Text(
                    text = strings.retry,
                    color = colors.onAccent,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}

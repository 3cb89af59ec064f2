/*
 * Draws the empty-state card for a plugin row from the design tokens and retry callback supplied
 * at construction. The composable invoke is called with the lazy item scope of the list that hosts
 * it, and tapping the pill forwards straight to the callback without any state of its own.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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

/**
 * Content for the "plugin returned no rows" empty state. Renders a
 * bordered card with the localised `pluginHomeEmptyTitle` copy and a Retry pill
 * that fires [onRetryPlugin].
 */
internal class PluginEmptyRowContent(
    private val shapes: SeemaShapes,
    private val colors: SeemaColors,
    private val strings: SeemaStrings,
    private val onRetryPlugin: () -> Unit,
) {
    /**
     * As an operator, the caller can write content(itemScope); being composable, it must run
     * inside composition.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Clip comes before background so the fill follows the card shape, and padding comes last
        // so the 18dp inset sits inside the 1dp border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shapes.cardShape)
                .background(colors.elevated)
                .border(1.dp, colors.border, shapes.cardShape)
                .padding(18.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the message all width left over by the pill, so long copy wraps
            // instead of pushing Retry off-screen.
            Text(
                text = strings.pluginHomeEmptyTitle,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 12.dp),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The focusable modifier is outermost, so its region spans the pill's full size
            // including the 14dp by 9dp padding.
            Box(
                modifier = Modifier
                    .seemaFocusable(shape = shapes.buttonShape, onClick = onRetryPlugin)
                    .clip(shapes.buttonShape)
                    .background(colors.surface)
                    .border(1.dp, colors.border, shapes.buttonShape)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
            ) {
                // Primary colour sets the action label apart from the secondary-coloured message.
                Text(
                    text = strings.retry,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

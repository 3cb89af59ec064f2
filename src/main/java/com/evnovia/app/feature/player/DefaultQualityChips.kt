/*
 * Draws one selectable pill chip for each preferred playback quality inside a flow row and
 * highlights the chip that equals activeDefault. Activating a chip reports its quality through
 * onSelectDefaultQuality. The chips keep no state, so the highlight moves only when the caller
 * passes a new activeDefault.
 */
package com.evnovia.app.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.ui.focus.seemaFocusable

/**
 * As an extension on FlowRowScope, this can only be called inside a FlowRow, which wraps the chips
 * to new lines when space runs out.
 */
@Composable
internal fun FlowRowScope.DefaultQualityChips(
    activeDefault: PreferredPlaybackQuality,
    isArabic: Boolean,
    shapes: SeemaShapes,
    onSelectDefaultQuality: (PreferredPlaybackQuality) -> Unit,
    colors: SeemaColors,
) {
    // Chips appear in the enum's declaration order.
    PreferredPlaybackQuality.entries.forEach { q ->
        val selected = q == activeDefault
        val label = if (isArabic) q.shortBadgeAr else q.shortBadgeEn
        // When selected, the border takes the accent colour, so it merges with the accent fill
        // instead of showing a separate outline.
        Box(
            modifier = Modifier
                .seemaFocusable(
                    shape = shapes.pillShape,
                    focusScale = 1.04f,
                    onClick = { onSelectDefaultQuality(q) },
                )
                .clip(shapes.pillShape)
                .background(if (selected) colors.accent else colors.elevated)
                .border(1.dp, if (selected) colors.accent else colors.border, shapes.pillShape)
                .padding(horizontal = 12.dp, vertical = 7.dp),
        ) {
            // Every label except AUTO is wrapped as left-to-right text.
            val text = if (q == PreferredPlaybackQuality.AUTO) label else isolateLtr(label)
            // The selected chip uses onAccent so its text stays readable on the accent background.
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium,
                color = if (selected) colors.onAccent else colors.textPrimary,
            )
        }
    }
}

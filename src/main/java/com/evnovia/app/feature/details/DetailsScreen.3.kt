package com.evnovia.app.feature.details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.ui.focus.seemaFocusable

/**
 * Highlight swaps the elevated fill for a 20% accent tint and uses full accent for the border and
 * text.
 */
@Composable
private fun MetaPill(text: String, highlight: Boolean = false) {
    val c = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    Box(
        modifier = Modifier
            .clip(shapes.pillShape)
            .background(if (highlight) c.accent.copy(alpha = 0.20f) else c.elevated.copy(alpha = 0.90f))
            .border(
                0.5.dp,
                if (highlight) c.accent else c.border,
                shapes.pillShape,
            )
            .padding(horizontal = 9.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Tabular figures give every digit the same width, so numeric pill text keeps its width
        // when values change.
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium.tabularNums(),
            color = if (highlight) c.accent else c.textPrimary,
        )
    }
}

/**
 * Highlighting switches fill, border, icon tint and label to the secondary colour.
 */
@Composable
private fun ActionOutlineButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    val c = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    // Clip comes before background so the fill takes the button shape. Padding comes last, so it
    // insets the content inside the border rather than growing the drawn outline.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .seemaFocusable(shape = shapes.buttonShape, onClick = onClick)
            .clip(shapes.buttonShape)
            .background(if (highlighted) c.secondary.copy(alpha = 0.18f) else c.elevated)
            .border(1.dp, if (highlighted) c.secondary else c.border, shapes.buttonShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the label Text beside the icon already names the action
        // for accessibility.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (highlighted) c.secondary else c.textPrimary,
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = if (highlighted) c.secondary else c.textPrimary,
        )
    }
}

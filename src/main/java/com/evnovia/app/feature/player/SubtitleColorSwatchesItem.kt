/*
 * Shows a labelled row of round color swatches for choosing the subtitle text color, one per entry
 * in SubtitleStyleState.COLOR_PRESETS. The swatch whose ARGB value equals the state's
 * textColorArgb gets a thicker accent border and a check mark. Activating a swatch hands
 * onUpdateSubtitleStyle a transform that sets that color. This function only reads state, so the
 * highlight moves only once the caller applies the update and passes a new state back in.
 */
package com.evnovia.app.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.player.subtitles.SubtitleStyleState
import com.evnovia.app.core.ui.focus.seemaFocusable

/**
 * The callback takes a function from old style to new style rather than a finished value, so the
 * caller applies the change to whatever style it currently holds.
 */
@Composable
internal fun LazyItemScope.SubtitleColorSwatchesItem(
    strings: SeemaStrings,
    colors: SeemaColors,
    state: SubtitleStyleState,
    shapes: SeemaShapes,
    onUpdateSubtitleStyle: ((SubtitleStyleState) -> SubtitleStyleState) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            strings.playerSubColor,
            style = MaterialTheme.typography.labelLarge,
            color = colors.textPrimary,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SubtitleStyleState.COLOR_PRESETS.forEach { argb ->
                val selected = state.textColorArgb == argb
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .seemaFocusable(shape = shapes.pillShape) {
                            // copy replaces only textColorArgb and keeps every other style field.
                            onUpdateSubtitleStyle { it.copy(textColorArgb = argb) }
                        }
                        .clip(shapes.pillShape)
                        .background(Color(argb))
                        .border(
                            if (selected) 3.dp else 1.dp,
                            if (selected) colors.accent else colors.border,
                            shapes.pillShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (selected) {
                        // Drawn only on the selected swatch, in the canvas color, with no content
                        // description.
                        Icon(
                            Icons.Rounded.Check,
                            contentDescription = null,
                            tint = colors.canvas,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
        }
    }
}

/*
 * Shows a lazy-list row with the subtitle background opacity: a label and the rounded percentage
 * sit on one line, with a slider below. The slider reads its position from the style snapshot held
 * by the instance. Each drag is sent to the caller as a copy-transform on the style, not as a
 * finished style. Colors and text come from the injected design-system objects.
 */
package com.evnovia.app.feature.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.player.state.PlayerTimeFormatter
import com.evnovia.app.core.player.subtitles.SubtitleStyleState

import kotlin.math.roundToInt

/**
 * Opacity slider for the subtitle background box. The range is
 * capped at 85%.
 */
class SubtitleBackgroundOpacityItem(
    private val style: SubtitleStyleState,
    private val onUpdateSubtitleStyle: ((SubtitleStyleState) -> SubtitleStyleState) -> Unit,
    private val colors: SeemaColors,
    private val strings: SeemaStrings,
) {

    /**
     * The LazyItemScope receiver means this can only be called inside a lazy list item body.
     */
    @Composable
    fun LazyItemScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // SpaceBetween pushes the label to the start and the percentage to the end of the
            // full-width row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    strings.playerSubBgOpacity,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The stored opacity is a fraction, so 0.456 times 100 is 45.6, which rounds to 46
                // before formatting.
                Text(
                    text = isolateLtr(PlayerTimeFormatter.formatPercent((style.backgroundOpacity * 100f).roundToInt())),
                    color = colors.accent,
                    style = MaterialTheme.typography.labelMedium.tabularNums()
                )
            }
            // The remembered lambda is rebuilt only when the callback instance changes. The
            // transform replaces only backgroundOpacity, so all other fields come from whatever
            // state the caller applies it to.
            Slider(
                value = style.backgroundOpacity,
                onValueChange = remember(onUpdateSubtitleStyle) {
                    { next: Float ->
                        onUpdateSubtitleStyle { it.copy(backgroundOpacity = next) }
                    }
                },
                valueRange = SubtitleStyleState.MIN_BG_OPACITY..SubtitleStyleState.MAX_BG_OPACITY,
                colors = SliderDefaults.colors(
                    thumbColor = colors.accent,
                    activeTrackColor = colors.accent,
                    inactiveTrackColor = colors.border,
                )
            )
        }
    }
}

/*
 * Renders a subtitle font-size control inside a lazy list item: a header row with the label and
 * the current size, then a slider bounded by the style's minimum and maximum constants. The slider
 * does not change the style directly. Instead it hands a copy transform to the caller's callback,
 * which decides how to apply it. The label and the slider both read the same style snapshot, so
 * they move only when the caller supplies a new style.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.player.subtitles.SubtitleStyleState
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Subtitle font-size item of the subtitle sheet: a header row with the label
 * and the current size, followed by a slider that updates the style's font size.
 */
internal class SubtitleFontSizeItem(
    private val style: SubtitleStyleState,
    private val onUpdateSubtitleStyle: ((SubtitleStyleState) -> SubtitleStyleState) -> Unit,
    private val colors: SeemaColors,
    private val strings: SeemaStrings,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can be called only from inside a lazy list
     * item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Label at the start, current value at the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = strings.playerSubFontSize,
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.textPrimary,
                )
                // Locale.US keeps the digits ASCII whatever the device locale is; for example,
                // 17.6 rounds to "18 sp".
                Text(
                    text = isolateLtr(String.format(Locale.US, "%d sp", style.fontSizeSp.roundToInt())),
                    style = MaterialTheme.typography.labelMedium.tabularNums(),
                    color = colors.accent,
                )
            }
            // Keying remember on the callback keeps the same lambda across recompositions until
            // the callback itself changes. The transform replaces only fontSizeSp, so every other
            // field comes from the state the callback passes in.
            Slider(
                value = style.fontSizeSp,
                onValueChange = remember(onUpdateSubtitleStyle) {
                    { newValue: Float ->
                        onUpdateSubtitleStyle { state -> state.copy(fontSizeSp = newValue) }
                    }
                },
                valueRange = SubtitleStyleState.MIN_FONT_SIZE_SP..SubtitleStyleState.MAX_FONT_SIZE_SP,
                colors = SliderDefaults.colors(
                    thumbColor = colors.accent,
                    activeTrackColor = colors.accent,
                    inactiveTrackColor = colors.border,
                ),
            )
        }
    }
}

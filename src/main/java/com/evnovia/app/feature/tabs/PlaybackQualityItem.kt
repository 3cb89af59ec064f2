/*
 * Renders a settings card for choosing the default playback quality, with one chip for each
 * PreferredPlaybackQuality preset laid out in a wrapping row. The class holds strings, colors,
 * shapes, the language flag, the current selection and a selection callback, and invoke draws the
 * card from them. Each chip compares its preset with the stored selection to pick accent or
 * surface styling, and a press sends that preset to the callback. The highlighted chip depends
 * only on the preferredPlaybackQuality value held by this instance.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HighQuality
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
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.ui.focus.seemaFocusable

/**
 * Holds everything the card needs, so the composable body reads only these fields and the theme
 * typography.
 */
internal class PlaybackQualityItem(
    private val strings: SeemaStrings,
    private val colors: SeemaColors,
    private val shapes: SeemaShapes,
    private val isArabic: Boolean,
    private val preferredPlaybackQuality: PreferredPlaybackQuality,
    private val onSelectPreferredQuality: (PreferredPlaybackQuality) -> Unit,
    private val startEdgeBridge: Modifier,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionCard(
            icon = Icons.Rounded.HighQuality,
            title = strings.defaultPlaybackQualityTitle,
        ) {
            Text(
                text = strings.defaultPlaybackQualitySubtitle,
                style = MaterialTheme.typography.bodySmall,
                color = colors.textSecondary,
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips follow the enum's declaration order, and the index exists only to find the
                // first chip.
                for ((index, preset) in PreferredPlaybackQuality.entries.withIndex()) {
                    // The selection is a non-null enum value compared against every entry, so
                    // exactly one chip is highlighted on each pass.
                    val selected = preset == preferredPlaybackQuality
                    val label =
                        if (isArabic) preset.shortBadgeAr else preset.shortBadgeEn
                    // This when is used as a value, so adding an entry to PreferredPlaybackQuality
                    // stops compilation until a subtitle branch is written for it here.
                    val subtitle = when (preset) {
                        PreferredPlaybackQuality.AUTO -> if (isArabic) "\u0627\u0644\u0623\u0639\u0644\u0649" else "Best"
                        PreferredPlaybackQuality.HD_720P -> if (isArabic) "\u0645\u062a\u0648\u0627\u0632\u0646" else "Balanced"
                        PreferredPlaybackQuality.FHD_1080P -> if (isArabic) "\u0639\u0627\u0644\u064a" else "Full HD"
                        PreferredPlaybackQuality.UHD_4K -> if (isArabic) "\u0641\u0627\u0626\u0642" else "UHD"
                        PreferredPlaybackQuality.SD_480P -> if (isArabic) "\u062a\u0648\u0641\u064a\u0631 \u0628\u0627\u0642\u0629" else "Data Saver"
                    }
                    // Only the first chip carries the start-edge focus bridge.
                    val chipModifier = (if (index == 0) startEdgeBridge else Modifier)
                        .seemaFocusable(shape = shapes.buttonShape, focusScale = 1.03f) { onSelectPreferredQuality(preset) }
                        .clip(shapes.buttonShape)
                        .background(
                            if (selected) colors.accent else colors.surface,
                        )
                        .border(
                            width = 1.dp,
                            color = if (selected) colors.accent else colors.border,
                            shape = shapes.buttonShape,
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                    // The chip modifier adds padding after background and border, so the padding
                    // insets the text inside the painted, bordered chip rather than adding space
                    // around it.
                    Column(
                        modifier = chipModifier,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // AUTO's badge is shown as is, while every other preset's badge passes
                        // through isolateLtr before display.
                        Text(
                            text = if (preset == PreferredPlaybackQuality.AUTO) label else isolateLtr(label),
                            style = MaterialTheme.typography.labelLarge,
                            color = if (selected) colors.onAccent else colors.textPrimary,
                        )
                        // On a selected chip the subtitle uses onAccent at 0.85 alpha, so it sits
                        // slightly below the full-strength label. Unselected chips use
                        // textSecondary instead.
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.labelSmall,
                            color = if (selected) colors.onAccent.copy(alpha = 0.85f) else colors.textSecondary,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Renders a diagnostics section with the safe mode status, a reset button shown only while safe
 * mode is active, and a two-by-two grid of DNS-over-HTTPS preset buttons. All inputs come in
 * through the constructor, and calling the instance from a composable emits the UI. Taps are
 * passed back through onResetSafeMode and onSelectDohPreset, so the screen changes only when the
 * caller supplies new state.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.SafeModeState
import com.evnovia.app.core.ui.focus.seemaFocusable

internal class ProviderDiagnosticsContent(
    private val strings: SeemaStrings,
    private val safeModeState: SafeModeState,
    private val colors: SeemaColors,
    private val modifier: Modifier,
    private val shapes: SeemaShapes,
    private val onResetSafeMode: () -> Unit,
    private val isArabic: Boolean,
    private val dohPreset: DohPreset,
    private val onSelectDohPreset: (DohPreset) -> Unit,
) {
    @Composable
    operator fun invoke() {
        KeyValueRow(
            label = strings.safeModeLabel,
            value = if (safeModeState.isSafeModeActive) strings.safeModeActiveBadge else strings.safeModeNormalBadge,
        )
        // The explanation and reset button appear only in the active state, so the normal state
        // shows just the badge row.
        if (safeModeState.isSafeModeActive) {
            Text(
                text = strings.safeModeActiveDescription,
                color = colors.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The click and focus modifier gets buttonShape explicitly, and clip comes before
            // background so the fill follows the same rounded shape.
            Box(
                modifier = modifier
                    .seemaFocusable(shape = shapes.buttonShape, onClick = onResetSafeMode)
                    .clip(shapes.buttonShape)
                    .background(colors.secondary)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(
                    text = strings.safeModeResetButton,
                    color = colors.onSecondary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        Text(
            text = strings.dohDnsLabel,
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Fixed layout of four presets in two rows of two. A preset not listed here gets no
        // button.
        val dohRows = listOf(
            listOf(DohPreset.SYSTEM, DohPreset.CLOUDFLARE),
            listOf(DohPreset.GOOGLE, DohPreset.ADGUARD),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            dohRows.forEach { rowPresets ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The caller's modifier goes only on the first button of each row, and every
                    // button gets weight(1f), so each pair splits the row width equally. A button
                    // shows as selected only when dohPreset equals its preset.
                    rowPresets.forEachIndexed { index, preset ->
                        LanguageToggleButton(
                            modifier = (if (index == 0) modifier else Modifier).weight(1f),
                            label = if (isArabic) preset.labelAr else preset.labelEn,
                            selected = dohPreset == preset,
                            onClick = { onSelectDohPreset(preset) },
                        )
                    }
                }
            }
        }
    }
}

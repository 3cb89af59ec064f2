/*
 * Shows the provider diagnostics panel as one lazy-list item. The class only holds the values and
 * callbacks it is given. Content draws a SectionCard with a DNS icon and the diagnostics title,
 * and passes those same arguments through to ProviderDiagnosticsContent, which it invokes inside
 * the card.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.SafeModeState

class ProviderDiagnosticsItem(private val strings: SeemaStrings, private val safeModeState: SafeModeState, private val colors: SeemaColors, private val modifier: Modifier, private val shapes: SeemaShapes, private val onResetSafeMode: () -> Unit, private val isArabic: Boolean, private val dohPreset: DohPreset, private val onSelectDohPreset: (DohPreset) -> Unit) {
    @Composable
    fun LazyItemScope.Content() {
        SectionCard(icon = Icons.Rounded.Dns, title = strings.providerDiagnosticsTitle) {
            // A new ProviderDiagnosticsContent is built each time this body runs and is invoked at
            // once. The item keeps no state of its own, so safe-mode resets and DoH preset choices
            // go straight to the caller's callbacks.
            ProviderDiagnosticsContent(
                strings = strings,
                safeModeState = safeModeState,
                colors = colors,
                modifier = modifier,
                shapes = shapes,
                onResetSafeMode = onResetSafeMode,
                isArabic = isArabic,
                dohPreset = dohPreset,
                onSelectDohPreset = onSelectDohPreset,
            ).invoke()
        }
    }
}

/*
 * Renders the theme part of the profile screen: the active preset name, two colour swatches with
 * the font pair label, and a button that reloads the bootstrap configuration. The class only holds
 * the values it is given, and calling the instance emits the composables. The refresh button and
 * its icon both read bootstrapState.isRefreshing, so a refresh that is already running blocks new
 * clicks and shows a spinner.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.bootstrap.AppThemeSettingsDto
import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.SeemaTypography
import com.evnovia.app.core.ui.focus.seemaFocusable

/**
 * Nothing here is remembered across recompositions, so every value is read again each time invoke
 * runs.
 */
internal class ProfileScreenThemeSectionContent(
    private val strings: SeemaStrings,
    private val isArabic: Boolean,
    private val colors: SeemaColors,
    private val startEdgeModifier: Modifier,
    private val shapes: SeemaShapes,
    private val bootstrapState: BootstrapUiState,
    private val onRefreshBootstrap: () -> Unit,
    private val theme: AppThemeSettingsDto,
) {

    /**
     * As an operator, the instance is called like a function; it emits three sibling elements with
     * no container of its own, so the caller's layout decides how they stack.
     */
    @Composable
    operator fun invoke() {
        // The preset name comes from colors, in its Arabic or English form depending on isArabic.
        KeyValueRow(strings.themePresetLabel, if (isArabic) colors.presetLabelAr else colors.presetLabelEn)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The accent swatch is clipped before the fill so the colour follows the button shape,
            // and the border uses the same shape so its outline lines up.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(shapes.buttonShape)
                    .background(colors.accent)
                    .border(1.dp, colors.border, shapes.buttonShape)
            )
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(shapes.buttonShape)
                    .background(colors.secondary)
                    .border(1.dp, colors.border, shapes.buttonShape)
            )
            // The font pair label is chosen from theme.fontPair in the language given by isArabic.
            Text(
                text = SeemaTypography.fontPairLabel(theme.fontPair, isArabic),
                style = MaterialTheme.typography.bodySmall,
                color = colors.textSecondary
            )
        }
        // Padding comes last, so the 16 by 11 dp inset sits inside the border and the background.
        Box(
            modifier = startEdgeModifier
                .seemaFocusable(
                    shape = shapes.buttonShape,
                    // Ignore clicks while a refresh is already running
                    onClick = { if (!bootstrapState.isRefreshing) onRefreshBootstrap() },
                )
                .clip(shapes.buttonShape)
                .background(colors.surface)
                .border(1.dp, colors.border, shapes.buttonShape)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner and the icon are both 16 dp, so switching between them leaves the
                // label where it is.
                if (bootstrapState.isRefreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = colors.accent,
                        strokeWidth = 2.dp
                    )
                } else {
                    // The label next to the icon gives the meaning, so the icon has no content
                    // description.
                    Icon(
                        imageVector = Icons.Rounded.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.textPrimary
                    )
                }
                Text(
                    text = strings.themeRefreshConfig,
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.textPrimary
                )
            }
        }
    }
}

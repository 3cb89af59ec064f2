/*
 * Renders the app updates section of the profile list as a card with a system-update icon and a
 * localized title. The card body comes from UpdateSectionContent, which receives the current
 * update state and the check-for-updates callback unchanged.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.updater.AppUpdateUiState

// Profile list item showing the app updates section card.
@Composable
internal fun LazyItemScope.UpdatesSectionItem(
    strings: SeemaStrings,
    updateState: AppUpdateUiState,
    isArabic: Boolean,
    colors: SeemaColors,
    startEdgeBridge: Modifier,
    shapes: SeemaShapes,
    onCheckForUpdates: () -> Unit,
) {
    // The trailing lambda supplies the card's body content.
    SectionCard(
        icon = Icons.Rounded.SystemUpdate,
        title = strings.updatesSectionTitle,
    ) {
        // The caller's startEdgeBridge is passed as this content's modifier, and Content() must be
        // called on the result for anything to be drawn.
        UpdateSectionContent(
            strings = strings,
            updateState = updateState,
            isArabic = isArabic,
            colors = colors,
            modifier = startEdgeBridge,
            shapes = shapes,
            onCheckForUpdates = onCheckForUpdates,
        ).Content()
    }
}

/*
 * Renders the profile screen's theme inspector as one lazy list item. The class holds strings,
 * colors, shapes, bootstrap state, a refresh callback and theme settings, and its invoke wraps a
 * palette-icon SectionCard around a ProfileScreenThemeSectionContent built from those same values.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.evnovia.app.core.bootstrap.AppThemeSettingsDto
import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings

/**
 * Holds every input the theme inspector section needs, so a lazy list can render it with one call.
 */
internal class ProfileThemeInspectorItem(
  private val strings: SeemaStrings,
  private val isArabic: Boolean,
  private val colors: SeemaColors,
  private val startEdgeBridge: Modifier,
  private val shapes: SeemaShapes,
  private val bootstrapState: BootstrapUiState,
  private val onRefreshBootstrap: () -> Unit,
  private val theme: AppThemeSettingsDto,
) {
  /**
   * As an extension on LazyItemScope, this can be called only where a LazyItemScope receiver is in
   * scope, such as inside a lazy list item block.
   */
  @Composable
  operator fun LazyItemScope.invoke() {
    SectionCard(icon = Icons.Rounded.Palette, title = strings.themeInspectorTitle) {
      // startEdgeBridge is passed as startEdgeModifier, and the content object is built anew each
      // time this lambda runs, then invoked at once.
      ProfileScreenThemeSectionContent(
        strings = strings,
        isArabic = isArabic,
        colors = colors,
        startEdgeModifier = startEdgeBridge,
        shapes = shapes,
        bootstrapState = bootstrapState,
        onRefreshBootstrap = onRefreshBootstrap,
        theme = theme,
      ).invoke()
    }
  }
}

/*
 * Renders the heading of the active-downloads section as one Text, using the localized label from
 * strings, the primary text color and the enclosing theme's titleMedium style.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaStrings

internal class ActiveSectionHeader(
  private val strings: SeemaStrings,
  private val colors: SeemaColors
) {
  @Composable
fun invoke(
    itemScope: LazyItemScope
  ) {
	Text(
		text = strings.downloadsActiveSection,
		color = colors.textPrimary,
		style = MaterialTheme.typography.titleMedium,
	)
  }
}

/*
 * Draws the downloads header row inside a lazy list, with the title at the start and the optional
 * storage pill at the end. Strings, colors and shapes come from the injected design-system
 * objects. totalStorageBytes is fixed when the object is built, so showing a different total needs
 * a new instance.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.Icon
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
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.downloads.SeemaDownloadFormatting

/** Downloads header: the title and, when anything is stored, a storage usage pill. */
internal class StorageUsageItem(
  private val strings: SeemaStrings,
  private val colors: SeemaColors,
  private val totalStorageBytes: Long,
  private val shapes: SeemaShapes
) {
  @Composable
fun invoke(
    itemScope: LazyItemScope
  ) {
	// SpaceBetween pushes the pill to the far end; when there is no pill, the title stays alone at
	// the start.
	Row(
		modifier = Modifier.fillMaxWidth(),
		horizontalArrangement = Arrangement.SpaceBetween,
		verticalAlignment = Alignment.CenterVertically,
	) {
		Text(
			text = strings.downloadsTitle,
			color = colors.textPrimary,
			style = MaterialTheme.typography.headlineMedium,
		)
		// Zero and negative totals both hide the pill, so an empty store shows only the title.
		if (totalStorageBytes > 0L) {
			// Clipping comes before the background so the fill follows the pill shape. The border
			// uses the same shape, and the padding, applied last, sits inside the border.
			Row(
				modifier = Modifier
					.clip(shapes.pillShape)
					.background(colors.elevated)
					.border(
						1.dp,
						colors.border,
						shapes.pillShape,
					)
					.padding(horizontal = 10.dp, vertical = 5.dp),
				horizontalArrangement = Arrangement.spacedBy(5.dp),
				verticalAlignment = Alignment.CenterVertically,
			) {
				// A null contentDescription leaves the icon unannounced by accessibility services,
				// so only the size text is read out.
				Icon(
					imageVector = Icons.Rounded.Storage,
					contentDescription = null,
					modifier = Modifier.size(14.dp),
					tint = colors.secondary,
				)
				Text(
					text = isolateLtr(SeemaDownloadFormatting.formatBytes(totalStorageBytes)),
					color = colors.textPrimary,
					style = MaterialTheme.typography.labelMedium.tabularNums(),
				)
			}
		}
	}
  }
}

package com.evnovia.app.feature.details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.catalog.SeemaDateUtils
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums

// Watch-progress card of the details screen. It draws the watched status, the remaining time,
// a progress bar and, when there is a duration, the position and percentage labels.
@Composable
private fun MovieWatchProgressCard(progress: MovieWatchProgress) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    // Truncated toward zero and then clamped, so 0.999 shows 99 rather than 100, and fractions
    // below 0 or above 1 show 0 or 100.
    val pct = (progress.progressFraction * 100f).toInt().coerceIn(0, 100)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(
                1.dp,
                if (progress.isWatched) colors.success.copy(alpha = 0.5f) else colors.border,
                shapes.cardShape,
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The description is null because the Text beside the icon already states the same
                // watched or in-progress status.
                Icon(
                    imageVector = if (progress.isWatched) Icons.Rounded.CheckCircle else Icons.Rounded.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (progress.isWatched) colors.success else colors.accent,
                )
                Text(
                    text = if (progress.isWatched) {
                        strings.detailsWatchedCompleted
                    } else {
                        strings.detailsWatchProgressTitle
                    },
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // The branches run in order. Watched always wins, then a positive minute count, and
            // only otherwise the percentage. So a null or zero remainder falls back to pct.
            val rightLabel = when {
                // This is fixed at 100% whatever progressFraction holds, so a watched item never
                // shows a partial value here.
                progress.isWatched -> isolateLtr("100%")
                // Only the number is passed through isolateLtr. The localized suffix is appended
                // outside it.
                progress.remainingMinutes != null && progress.remainingMinutes > 0 ->
                    isolateLtr("${progress.remainingMinutes}") + " " + strings.remainingMinutesSuffix
                else -> isolateLtr("$pct%")
            }
            Text(
                text = rightLabel,
                color = if (progress.isWatched) colors.success else colors.accent,
                style = MaterialTheme.typography.labelMedium.tabularNums(),
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(shapes.pillShape)
                .background(colors.surface),
        ) {
            // The 0.02 floor keeps a sliver of fill visible even at zero progress. Values above 1
            // are capped at the full track width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress.progressFraction.coerceIn(0.02f, 1f))
                    .height(6.dp)
                    .clip(shapes.pillShape)
                    .background(if (progress.isWatched) colors.success else colors.accent),
            )
        }
        // A zero duration hides the position row entirely. The percentage still appears in the
        // header when neither watched nor minutes apply.
        if (progress.durationMs > 0L) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = isolateLtr(
                        SeemaDateUtils.formatWatchPosition(progress.positionMs) +
                            " / " +
                            SeemaDateUtils.formatWatchPosition(progress.durationMs),
                    ),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall.tabularNums(),
                )
                Text(
                    text = isolateLtr("$pct%"),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall.tabularNums(),
                )
            }
        }
    }
}

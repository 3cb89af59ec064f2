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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums

// Season watch progress strip: the season label, the watched/total counts,
// the percentage and a bar filled to the completion fraction.
@Composable
private fun SeasonWatchProgressStrip(
    selectedSeason: Int?,
    summary: SeasonWatchSummary,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    // The percentage is truncated, not rounded. For example, 0.996 gives 99, so 100% appears only
    // when the fraction reaches 1. The result is clamped to 0..100.
    val percent = (summary.completionFraction * 100f).toInt().coerceIn(0, 100)
    // With no season selected, the generic title is used. Season 0 is labelled as specials.
    val seasonLabel = when (selectedSeason) {
        null -> strings.detailsWatchProgressTitle
        0 -> strings.seasonSpecialsLabel
        else -> "${strings.seasonLabelPrefix} ${isolateLtr(selectedSeason.toString())}"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(1.dp, colors.border, shapes.cardShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                "$seasonLabel • ${strings.detailsSeasonProgressWatched} " +
                        "${isolateLtr(summary.watchedCount.toString())} " +
                        "${strings.detailsSeasonProgressOf} " +
                        isolateLtr(summary.totalCount.toString()),
                color = colors.textPrimary,
                style = MaterialTheme.typography.labelLarge.tabularNums(),
            )
            Text(
                isolateLtr("$percent%"),
                color = if (summary.watchedCount >= summary.totalCount) {
                    colors.success
                } else {
                    colors.accent
                },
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
            // The fill width is clamped to at least 0.02, so a season with nothing watched still
            // shows a sliver of bar. For example, a fraction of 0 draws at 2% of the track width.
            // A fraction above 1 is capped at the full width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(summary.completionFraction.coerceIn(0.02f, 1f))
                    .height(6.dp)
                    .clip(shapes.pillShape)
                    .background(
                        if (summary.watchedCount >= summary.totalCount) {
                            colors.success
                        } else {
                            colors.accent
                        },
                    ),
            )
        }
    }
}

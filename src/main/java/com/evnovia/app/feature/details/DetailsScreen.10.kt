package com.evnovia.app.feature.details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry

// Recommendations section: shows a prompt when the list is empty, otherwise a row of cards.
@Composable
private fun RecommendationsSection(
    recommendations: List<UnifiedMediaCard>,
    focusMemory: FocusMemoryRegistry,
    horizontalPadding: Dp,
    onSelect: (UnifiedMediaCard) -> Unit,
    onLongPress: (UnifiedMediaCard) -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The Column has no horizontal padding, so the title applies the inset itself.
        Text(
            strings.detailsTabRecommendations,
            style = MaterialTheme.typography.titleLarge,
            color = colors.textPrimary,
            modifier = Modifier.padding(horizontal = horizontalPadding),
        )
        if (recommendations.isEmpty()) {
            // The outer padding comes before clip and background, so the box is inset to match the
            // title; the final 16.dp is inner spacing around the text.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding)
                    .clip(shapes.cardShape)
                    .background(colors.elevated)
                    .border(1.dp, colors.border, shapes.cardShape)
                    .padding(16.dp),
            ) {
                Text(
                    text = strings.detailsNoRecommendations,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // The inset goes in contentPadding rather than a modifier, so cards scroll to the
            // screen edge while the first card still lines up with the title.
            LazyRow(
                contentPadding = PaddingValues(horizontal = horizontalPadding),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each key is built from canonicalId, so scroll position and item state follow a
                // card when the list changes; two recommendations with the same canonicalId would
                // make LazyRow throw on the duplicate key.
                itemsIndexed(
                    items = recommendations,
                    key = { _, rec -> "rec_${rec.canonicalId}" },
                ) { recIndex, rec ->
                    RecommendationItem(
                        recommendations = recommendations,
                        recIndex = recIndex,
                        rec = rec,
                        focusMemory = focusMemory,
                        onSelect = onSelect,
                        onLongPress = onLongPress,
                    )
                }
            }
        }
    }
}

/*
 * Renders the recommendations section for one lazy-list item. It passes in the recommendation list
 * from details, the shared focus memory registry and 16 dp of horizontal padding.
 */
package com.evnovia.app.feature.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.evnovia.app.core.catalog.UnifiedMediaDetails
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry

internal class RecommendationsItem(private val details: UnifiedMediaDetails, private val focusMemory: FocusMemoryRegistry, private val onOpenRecommended: (UnifiedMediaCard) -> Unit, private val onOpenQuickPreview: (UnifiedMediaCard) -> Unit) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // A plain select opens the recommended card, while a long press calls the quick preview
        // callback with that card instead.
        RecommendationsSection(
            recommendations = details.recommendations,
            focusMemory = focusMemory,
            horizontalPadding = 16.dp,
            onSelect = onOpenRecommended,
            onLongPress = onOpenQuickPreview
        )
    }
}

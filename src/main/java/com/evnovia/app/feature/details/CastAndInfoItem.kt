/*
 * Renders the cast and info panel for one lazy-list item from a media card, its merged details and
 * an optional overview text.
 */
package com.evnovia.app.feature.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.evnovia.app.core.catalog.UnifiedMediaDetails
import com.evnovia.app.core.merge.UnifiedMediaCard

internal class CastAndInfoItem(private val card: UnifiedMediaCard, private val details: UnifiedMediaDetails, private val overview: String?) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Only seriesStatus and inProduction are read from details, and a null overview is passed
        // through as is.
        CastAndInfoPanel(
            card = card,
            seriesStatus = details.seriesStatus,
            inProduction = details.inProduction,
            overview = overview,
            horizontalPadding = 16.dp
        )
    }
}

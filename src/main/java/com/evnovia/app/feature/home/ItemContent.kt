/*
 * Renders each lazy-grid cell as a titled poster card at full cell width, taking the card from the
 * list by index and binding the click and long-click callbacks to that card.
 */
package com.evnovia.app.feature.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.feature.components.SeemaPosterCard

private class ItemContent(
    private val items: List<Any?>,
    private val onCardClick: (UnifiedMediaCard) -> Unit,
    private val onCardLongClick: (UnifiedMediaCard) -> Unit,
) {
    /**
     * The cast fails if the slot holds null or a non-card item; remember keyed on callback and
     * card reuses the same lambdas across recompositions.
     */
    val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val card = items[index] as UnifiedMediaCard
        SeemaPosterCard(
            card = card,
            onClick = remember(onCardClick, card) { { onCardClick(card) } },
            onLongClick = remember(onCardLongClick, card) { { onCardLongClick(card) } },
            width = Dp.Unspecified,
            showTitle = true,
            posterHeaders = card.posterHeaders,
        )
    }
}

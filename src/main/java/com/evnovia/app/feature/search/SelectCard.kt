/*
 * Wraps a selection callback and one card as a no-argument function that hands that card to the
 * callback.
 */
package com.evnovia.app.feature.search

import com.evnovia.app.core.merge.UnifiedMediaCard

/** Per-card click invoker. */
internal class SelectCard(
    private val onSelectCard: (UnifiedMediaCard) -> Unit,
    private val card: UnifiedMediaCard
) : () -> Unit {
    override fun invoke() = onSelectCard(card)
}

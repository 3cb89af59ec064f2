package com.evnovia.app.feature.tabs

import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget

/**
 * Click handler for poster grids: opens the full details surface for the given
 * [card] via [onOpenDetails] using a [DetailsLaunchTarget] anchored to the
 * card's canonical id.
 */
internal class CardDetailsOpener(
    private val onOpenDetails: (DetailsLaunchTarget) -> Unit,
) : (UnifiedMediaCard) -> Unit {
    override fun invoke(card: UnifiedMediaCard) {
        // The launch target is keyed by canonicalId and also carries the card itself.
        onOpenDetails(DetailsLaunchTarget(card.canonicalId, card))
    }
}

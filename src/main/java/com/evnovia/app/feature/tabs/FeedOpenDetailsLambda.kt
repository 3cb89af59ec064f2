/*
 * Turns a card click into a details launch. It uses the card's own canonical id and passes the
 * card itself as the initial content.
 */
package com.evnovia.app.feature.tabs

import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget

internal class FeedOpenDetailsLambda(val onOpenDetails: (DetailsLaunchTarget) -> Unit) : Function1<UnifiedMediaCard, Unit> {
    override fun invoke(card: UnifiedMediaCard) {
        onOpenDetails(DetailsLaunchTarget(card.canonicalId, card))
    }
}

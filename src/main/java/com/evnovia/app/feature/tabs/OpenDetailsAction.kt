/*
 * Binds one media card to a details-opening callback as a no-argument function.
 */
package com.evnovia.app.feature.tabs

import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget

internal class OpenDetailsAction(
    private val onOpenDetails: (DetailsLaunchTarget) -> Unit,
    private val card: UnifiedMediaCard
) : () -> Unit {
    override fun invoke() {
        // The target carries both the card's canonical id and the full card itself.
        onOpenDetails(
            DetailsLaunchTarget(
                card.canonicalId,
                card
            )
        )
    }
}

/*
 * Reports a failed binding for a card whose provider must be a Cs3MainApiAdapter.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.cs3.Cs3MainApiAdapter
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaProvider

private suspend fun ReportCastBindingFailure(
    client: UnifiedCatalogClient,
    card: UnifiedMediaCard,
    provider: SeemaProvider,
) {
    // The cast throws ClassCastException for any other provider type.
    client.bindingCacheRepository.reportBindingFailure(card.canonicalId, (provider as Cs3MainApiAdapter).id)
}

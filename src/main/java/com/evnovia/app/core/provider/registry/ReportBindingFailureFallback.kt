/*
 * Reports a failed binding to the client's binding cache, keyed by the card's canonicalId and the
 * provider's id.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaProvider

private suspend fun ReportBindingFailureFallback(
    client: UnifiedCatalogClient,
    card: UnifiedMediaCard,
    provider: SeemaProvider,
) {
    client.bindingCacheRepository.reportBindingFailure(card.canonicalId, provider.id)
}

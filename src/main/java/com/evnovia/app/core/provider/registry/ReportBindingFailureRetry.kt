/*
 * Passes the card's canonicalId and the provider's id to the binding cache as a failed binding.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaProvider

private suspend fun ReportBindingFailureRetry(
    client: UnifiedCatalogClient,
    card: UnifiedMediaCard,
    provider: SeemaProvider,
) {
    client.bindingCacheRepository.reportBindingFailure(card.canonicalId, provider.id)
}

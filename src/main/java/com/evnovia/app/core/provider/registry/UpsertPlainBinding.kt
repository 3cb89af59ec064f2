/*
 * Saves a verified binding from the card's canonicalId to the provider's id, with no provider
 * cast.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaProvider

private suspend fun UpsertPlainBinding(
    client: UnifiedCatalogClient,
    card: UnifiedMediaCard,
    provider: SeemaProvider,
    binding: MediaSourceBindingRecord,
) {
    // URL, external id, confidenceScore and matchMethod come unchanged from the record.
    client.bindingCacheRepository.upsertVerifiedBinding(
        canonicalId = card.canonicalId,
        providerId = provider.id,
        externalUrl = binding.externalUrl,
        externalId = binding.externalId,
        confidenceScore = binding.confidenceScore,
        matchMethod = binding.matchMethod,
    )
}

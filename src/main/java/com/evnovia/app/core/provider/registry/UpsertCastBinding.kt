/*
 * Stores a verified binding between a card and a Cs3MainApiAdapter provider, copying the match
 * details from the given record.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.cs3.Cs3MainApiAdapter
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaProvider

private suspend fun UpsertCastBinding(
    client: UnifiedCatalogClient,
    card: UnifiedMediaCard,
    provider: SeemaProvider,
    binding: MediaSourceBindingRecord,
) {
    // The provider is cast before use, so passing any other SeemaProvider throws
    // ClassCastException.
    client.bindingCacheRepository.upsertVerifiedBinding(
        canonicalId = card.canonicalId,
        providerId = (provider as Cs3MainApiAdapter).id,
        externalUrl = binding.externalUrl,
        externalId = binding.externalId,
        confidenceScore = binding.confidenceScore,
        matchMethod = binding.matchMethod,
    )
}

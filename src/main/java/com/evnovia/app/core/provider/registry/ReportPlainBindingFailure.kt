/*
 * Records a binding failure in the client's binding cache for the given card and provider ids.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaProvider

private suspend fun ReportPlainBindingFailure(
    client: UnifiedCatalogClient,
    card: UnifiedMediaCard,
    provider: SeemaProvider,
) {
    client.bindingCacheRepository.reportBindingFailure(card.canonicalId, provider.id)
}

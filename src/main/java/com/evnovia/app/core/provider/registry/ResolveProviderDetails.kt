/*
 * Fetches media details from the given provider, using the external URL stored in the source
 * binding.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.provider.model.ProviderMediaDetails
import com.evnovia.app.core.provider.model.SeemaProvider

internal suspend fun resolveProviderDetails(
    provider: SeemaProvider,
    binding: MediaSourceBindingRecord,
): ProviderMediaDetails = provider.getDetails(binding.externalUrl)

/*
 * Holds one provider's details lookup: loadProviderOutcomes fills details on success, or leaves
 * details null and sets an error message on failure.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.merge.UnifiedSourceBinding
import com.evnovia.app.core.provider.model.ProviderMediaDetails
import com.evnovia.app.core.provider.model.SeemaProvider

data class ProviderDetailsOutcome(
    val provider: SeemaProvider,
    val binding: UnifiedSourceBinding,
    val details: ProviderMediaDetails?,
    val errorMessage: String? = null
)

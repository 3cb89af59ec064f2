package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.provider.model.ProviderSearchPage
import com.evnovia.app.core.provider.model.SeemaProvider

/**
 * Passes the query and page straight through; searchSource adds the timeout and circuit breaker
 * around this.
 */
internal suspend fun searchProviderPage(
    provider: SeemaProvider,
    cleanQuery: String,
    page: Int,
): ProviderSearchPage = provider.search(cleanQuery, page)

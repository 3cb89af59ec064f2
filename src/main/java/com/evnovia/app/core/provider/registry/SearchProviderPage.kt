package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.provider.model.ProviderSearchPage
import com.evnovia.app.core.provider.model.SeemaProvider

/**
 * Always requests page 1, passing the query through unchanged.
 */
internal suspend fun searchProviderPage(provider: SeemaProvider, searchQuery: String): ProviderSearchPage =
  provider.search(searchQuery, 1)

/**
 * Passes the query and page straight through; searchUnified adds the timeout and circuit breaker
 * around this.
 */
internal suspend fun searchProviderPage(
    provider: SeemaProvider,
    cleanQuery: String,
    page: Int,
): ProviderSearchPage = provider.search(cleanQuery, page)

/*
 * Starts one async home-section fetch per eligible provider in the given scope, then awaits them
 * all and returns their triples in provider order.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.bootstrap.HomeSectionDto
import com.evnovia.app.core.merge.RankedSourceList
import com.evnovia.app.core.provider.model.SeemaProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * An empty provider list yields an empty result, and if any fetch throws, awaitAll rethrows it.
 */
internal suspend fun fetchOutcomes(
  scope: CoroutineScope,
  eligible: List<SeemaProvider>,
  client: UnifiedCatalogClient,
  semaphore: Semaphore,
  page: Int,
  section: HomeSectionDto,
): List<Triple<RankedSourceList, SourceCallDiagnostic, Boolean>> =
  eligible
    .map { provider ->
      scope.async {
        // Every task gets the same semaphore, so any limit it enforces spans all providers.
        client.fetchProviderOutcome(provider, semaphore, page, section)
      }
    }
    .awaitAll()

/*
 * Sends one search to every active provider at the same time and collects a ranked list and a
 * diagnostic from each. The shared semaphore limits how many calls run at once.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.merge.RankedSourceList
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaProvider

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun UnifiedCatalogClient.searchAllSources(
    active: List<SeemaProvider>,
    semaphore: Semaphore,
    cleanQuery: String,
    page: Int,
    typeFilter: SeemaMediaType?,
): List<Pair<RankedSourceList?, SourceCallDiagnostic>> = coroutineScope {
    // Results keep the order of active; a thrown cancellation cancels every sibling call.
    active.map { provider ->
        async { searchSource(provider, semaphore, cleanQuery, page, typeFilter) }
    }.awaitAll()
}

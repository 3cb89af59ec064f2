package com.evnovia.app.core.cs3

import com.elvarex.cloudstream3.MainPageData
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Fan out one child per main page, each tagged with its index so the caller
 * can restore declaration order, and await all of them.
 */
internal suspend fun fetchOutcomes(
    pages: List<MainPageData>,
    sem: Semaphore,
    adapter: Cs3MainApiAdapter,
    page: Int,
): List<PageOutcome> = coroutineScope {
    // Failures come back as outcomes, so one failed page never cancels its siblings; awaitAll
    // keeps list order.
    pages.mapIndexed { idx, mp ->
        async { fetchPageOutcome(sem, adapter, page, mp, idx) }
    }.awaitAll()
}

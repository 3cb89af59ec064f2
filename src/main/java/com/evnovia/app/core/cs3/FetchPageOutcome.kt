package com.evnovia.app.core.cs3

import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.MainPageRequest
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.CancellationException

/**
 * Fetch a single main page while holding a permit of [sem]. The request is
 * built from `MainPageRequest(mp.name, mp.data, mp.horizontalImages)`.
 * A failure is returned as an outcome carrying the error, while
 * `CancellationException` is rethrown to preserve structured concurrency.
 */
internal suspend fun fetchPageOutcome(
    sem: Semaphore,
    adapter: Cs3MainApiAdapter,
    page: Int,
    mp: MainPageData,
    idx: Int,
): PageOutcome = sem.withPermit {
    try {
        // The permit is held across the network call, capping concurrent page loads at the
        // semaphore's permit count.
        PageOutcome(
            index = idx,
            mp = mp,
            response = adapter.mainApi.getMainPage(
                page = page,
                request = MainPageRequest(mp.name, mp.data, mp.horizontalImages),
            ),
        )
    } catch (e: CancellationException) {
        // This clause must precede the Throwable catch, or cancellation would become an error
        // outcome.
        throw e
    } catch (t: Throwable) {
        PageOutcome(index = idx, mp = mp, response = null, error = t)
    }
}

/*
 * Runs one provider's home-page call for a section page, guarded first by the client's circuit
 * breaker and then by a shared semaphore that limits concurrent calls. On success it records
 * latency, pools and filters the returned items, and pairs them with the breaker-adjusted priority
 * weight. A timeout or error records a failure instead. Every path returns a diagnostic, and
 * has-next-page is false whenever no list is returned.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.bootstrap.HomeSectionDto
import com.evnovia.app.core.merge.RankedSourceList
import com.evnovia.app.core.merge.toMergeableEntityInput
import com.evnovia.app.core.provider.model.SeemaProvider
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fetches one page from a single provider source with circuit-breaking and semaphore guard.
 * Returns [Triple] of (ranked list, diagnostic, hasNextPage) — null list when the circuit is open
 * or the call fails.
 */
internal suspend fun fetchSourcePage(
    client: UnifiedCatalogClient,
    provider: SeemaProvider,
    sem: Semaphore,
    page: Int,
    section: HomeSectionDto
): Triple<RankedSourceList?, SourceCallDiagnostic, Boolean> {
    // The breaker is checked before the semaphore, so a rejected call never waits for or holds a
    // permit and records neither success nor failure.
    val allowed = client.circuitBreaker.allowRequest(provider.id)
    if (!allowed) {
        return Triple(
            null,
            SourceCallDiagnostic(
                internalName = provider.id,
                displayName = provider.internalName,
                success = false,
                usedCacheFallback = true,
                errorMessage = "Circuit OPEN"
            ),
            false
        )
    }

    // Acquired outside the try so the finally releases only a permit this call holds; suspends
    // while all permits are taken.
    sem.acquire()
    try {
        // The clock starts after the permit is granted, so latency excludes time spent waiting on
        // the semaphore.
        val start = System.currentTimeMillis()
        try {
            // A timeout yields null, which becomes a TimeoutException so it takes the same failure
            // path as any other error.
            val homePage = withTimeoutOrNull(client.sourceCallTimeoutMs) {
                provider.getHome(page, client.sectionCategoryHint(section.sectionType))
            } ?: throw TimeoutException("Timed out after ${client.sourceCallTimeoutMs} ms")
            val latency = System.currentTimeMillis() - start
            client.circuitBreaker.recordSuccess(provider.id, latency)
            // Items from every row are pooled, and only those whose media type fits the section
            // type are kept.
            val mergeable = homePage.rows
                .flatMap { it.items }
                .filter { client.matchesSectionFilter(it.mediaType, section.sectionType) }
                .map { it.toMergeableEntityInput() }
            val priorityWeight =
                client.circuitBreaker.effectivePriorityWeight(provider.id, provider.priorityWeight)
            return Triple(
                RankedSourceList(
                    sourceName = provider.internalName,
                    providerId = provider.id,
                    priorityWeight = priorityWeight,
                    items = mergeable
                ),
                SourceCallDiagnostic(
                    internalName = provider.id,
                    displayName = provider.internalName,
                    success = true,
                    itemCount = mergeable.size,
                    latencyMs = latency
                ),
                homePage.hasNextPage
            )
        } catch (ce: CancellationException) {
            // Rethrown so cancellation stops the coroutine and is not counted as a provider
            // failure.
            throw ce
        } catch (e: Throwable) {
            val latency = System.currentTimeMillis() - start
            // With no exception message, the breaker gets null while the diagnostic falls back to
            // the exception's class name.
            client.circuitBreaker.recordFailure(provider.id, e.message, latency)
            return Triple(
                null,
                SourceCallDiagnostic(
                    internalName = provider.id,
                    displayName = provider.internalName,
                    success = false,
                    latencyMs = latency,
                    errorMessage = e.message ?: e.javaClass.simpleName
                ),
                false
            )
        }
    } finally {
        sem.release()
    }
}

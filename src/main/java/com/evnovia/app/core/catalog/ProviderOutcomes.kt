/*
 * Fetches details from every selected provider in parallel, each call limited by detailsTimeoutMs,
 * and returns one outcome per target. Each attempt reports success or failure, with its latency,
 * to the circuit breaker, and an error becomes a failed outcome instead of an exception.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.merge.UnifiedSourceBinding
import com.evnovia.app.core.provider.model.SeemaProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

private suspend fun MediaDetailsRepository.loadProviderOutcomes(
    selectedTargets: List<Pair<SeemaProvider, UnifiedSourceBinding>>
): List<ProviderDetailsOutcome> = coroutineScope {
    // coroutineScope waits for every child, and awaitAll keeps the results in the same order as
    // selectedTargets.
    selectedTargets.map { target ->
        async {
            val startedAt = System.currentTimeMillis()
            try {
                val details = try {
                    withTimeout(detailsTimeoutMs) {
                        target.first.getDetails(target.second.externalUrl)
                    }
                } catch (e: TimeoutCancellationException) {
                    // The timeout is converted so that it skips the cancellation branch below: a
                    // slow provider is recorded as a failure instead of cancelling the whole load.
                    throw TimeoutException(e.message)
                }
                circuitBreaker.recordSuccess(
                    sourceId = target.first.id,
                    latencyMs = System.currentTimeMillis() - startedAt
                )
                ProviderDetailsOutcome(
                    provider = target.first,
                    binding = target.second,
                    details = details
                )
            } catch (e: CancellationException) {
                // Real cancellation is rethrown, so the coroutine stops without recording anything
                // to the circuit breaker.
                throw e
            } catch (err: Throwable) {
                circuitBreaker.recordFailure(
                    sourceId = target.first.id,
                    errorMessage = err.message,
                    latencyMs = System.currentTimeMillis() - startedAt
                )
                ProviderDetailsOutcome(
                    provider = target.first,
                    binding = target.second,
                    details = null,
                    errorMessage = err.message ?: err.javaClass.simpleName
                )
            }
        }
    }.awaitAll()
}

/*
 * Runs one provider search through a circuit breaker, a shared concurrency permit and a timeout.
 * It returns either a filtered ranked list with a success diagnostic, or null with a failure
 * diagnostic. Each outcome reports success or failure back to the breaker, which later calls
 * consult.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.merge.RankedSourceList
import com.evnovia.app.core.merge.toMergeableEntityInput
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaProvider

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun UnifiedCatalogClient.searchSource(
    provider: SeemaProvider,
    semaphore: Semaphore,
    cleanQuery: String,
    page: Int,
    typeFilter: SeemaMediaType?,
): Pair<RankedSourceList?, SourceCallDiagnostic> {
    // Checked before taking a permit, so skipped providers never occupy concurrency slots and
    // record no latency.
    if (!circuitBreaker.allowRequest(provider.id)) {
        return null to SourceCallDiagnostic(
            sourceId = provider.id,
            sourceKey = provider.internalName,
            succeeded = false,
            skippedByCircuitBreaker = true,
            errorMessage = "Circuit OPEN",
        )
    }

    return semaphore.withPermit {
        // The timer starts after the permit is granted, so queueing time is excluded; for example,
        // a start of 1000 and an end of 1350 gives 350 ms.
        val callStart = System.currentTimeMillis()
        try {
            val result = withTimeout(sourceCallTimeoutMs) {
                searchProviderPage(provider, cleanQuery, page)
            }
            val latency = System.currentTimeMillis() - callStart
            circuitBreaker.recordSuccess(provider.id, latency)

            // A null typeFilter keeps every item; otherwise only compatible media types survive.
            val filtered = result.items
                .filter { typeFilter == null || areTypesCompatible(it.mediaType, typeFilter) }
                .map { it.toMergeableEntityInput() }

            // The breaker derives the weight from the provider's base priorityWeight and the
            // history recorded for it.
            val effectivePriority = circuitBreaker.effectivePriorityWeight(provider.id, provider.priorityWeight)

            RankedSourceList(
                sourceKey = provider.internalName,
                sourceId = provider.id,
                priorityWeight = effectivePriority,
                items = filtered,
            ) to SourceCallDiagnostic(
                sourceId = provider.id,
                sourceKey = provider.internalName,
                succeeded = true,
                itemCount = filtered.size,
                latencyMs = latency,
            )
        } catch (te: TimeoutCancellationException) {
            // TimeoutCancellationException is a subclass of CancellationException, so this clause
            // must come before the one below, or timeouts would be rethrown rather than recorded.
            val latency = System.currentTimeMillis() - callStart
            circuitBreaker.recordFailure(provider.id, te.message, latency)

            null to SourceCallDiagnostic(
                sourceId = provider.id,
                sourceKey = provider.internalName,
                succeeded = false,
                latencyMs = latency,
                errorMessage = te.message ?: te.javaClass.simpleName,
            )
        } catch (ce: CancellationException) {
            // Other cancellations propagate unrecorded, so cancelling the caller is not counted
            // against the provider.
            throw ce
        } catch (err: Throwable) {
            // Any other error is converted into a failure diagnostic instead of escaping.
            val latency = System.currentTimeMillis() - callStart
            circuitBreaker.recordFailure(provider.id, err.message, latency)

            null to SourceCallDiagnostic(
                sourceId = provider.id,
                sourceKey = provider.internalName,
                succeeded = false,
                latencyMs = latency,
                errorMessage = err.message ?: err.javaClass.simpleName,
            )
        }
    }
}

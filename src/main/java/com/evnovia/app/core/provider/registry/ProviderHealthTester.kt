/*
 * Runs one provider's home, search, details and streams calls in that order, each under its own
 * timeout, and turns the outcomes into a health report. The first home item, or failing that the
 * first search hit, becomes the sample whose URL feeds details. Details then builds the episode
 * reference that feeds streams, so a missing sample makes later stages fail without calling the
 * provider. Failures are caught per stage and the earliest error message becomes the summary. The
 * pass count and total time pick OK, SLOW or DOWN, which is reported to the circuit breaker.
 * testAllActiveProviders runs this over all active providers, at most three at a time.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderException
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.ProviderHealthStatus
import com.evnovia.app.core.provider.net.SourceCircuitBreaker

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout

/**
 * Probes a single provider's four pipeline stages (home, search, details, streams).
 *
 * Every stage is run with an independent [stageTimeoutMs] cap so one slow stage can't
 * hang the whole probe. Errors are captured per stage rather than aborting the run.
 */
@Singleton
class ProviderHealthTester @Inject constructor(
    private val providerRegistry: ProviderRegistry,
    private val circuitBreaker: SourceCircuitBreaker,
) {
    /** Runs [probeProvider] across every active provider concurrently (bounded parallelism). */
    suspend fun testAllActiveProviders(
        sampleQuery: String = "Oppenheimer",
        stageTimeoutMs: Long = 5_000L,
    ): List<ProviderHealthReport> {
        // Reads the registry's active provider list once, so providers that become active during
        // the run are not probed.
        val providers = providerRegistry.activeProviders.value
        if (providers.isEmpty()) return emptyList()
        // Each async coroutine waits for one of three permits before probing; awaitAll returns the
        // reports in the same order as the provider list.
        val sem = Semaphore(permits = 3)
        return coroutineScope {
            providers.map { provider ->
                async {
                    sem.withPermit { probeProvider(provider, sampleQuery, stageTimeoutMs) }
                }
            }.awaitAll()
        }
    }

    suspend fun probeProvider(
        provider: SeemaProvider,
        sampleQuery: String = "Oppenheimer",
        stageTimeoutMs: Long = 5_000L,
    ): ProviderHealthReport {
        // Total latency is measured from here, so it covers every stage run below, including their
        // timeouts.
        val totalStart = System.currentTimeMillis()
        val stages = ArrayList<ProviderStageProbe>(4)
        var firstError: String? = null
        var sampleExternalUrl: String? = null
        var sampleExternalId: String? = null
        // Falls back to MOVIE when the provider declares no supported types; a sample item found
        // below overwrites it.
        var sampleMediaType: SeemaMediaType? = provider.supportedTypes.firstOrNull() ?: SeemaMediaType.MOVIE

        // --- getHome ---
        val homeStart = System.currentTimeMillis()
        // runCatching also catches the timeout, making a slow stage an ordinary failure;
        // rethrowCancellation below lets real cancellation escape.
        val homeResult = runCatching {
            val page = withTimeout(stageTimeoutMs) { provider.getHome(page = 1) }
            // Only the first row's first item is considered, so an empty first row yields no
            // sample even if later rows have items.
            val anyItem = page.rows.firstOrNull()?.items?.firstOrNull()
            if (anyItem != null) {
                sampleExternalUrl = anyItem.externalUrl
                sampleExternalId = anyItem.externalId
                sampleMediaType = anyItem.mediaType
            }
            // Counts items across all rows, e.g. rows of 10 and 5 give "15 items".
            page.rows.sumOf { it.items.size }
        }.rethrowCancellation()
        // Home runs first, so its failure sets firstError directly; later stages use ?: so the
        // earliest message with text wins.
        stages += ProviderStageProbe(
            stageName = "getHome",
            passed = homeResult.isSuccess,
            latencyMs = System.currentTimeMillis() - homeStart,
            detail = homeResult.fold({ "$it items" }, { firstError = it.message; it.message ?: "failed" }),
        )

        // --- search ---
        val searchStart = System.currentTimeMillis()
        val searchResult = runCatching {
            val page = withTimeout(stageTimeoutMs) { provider.search(query = sampleQuery, page = 1) }
            // A home sample takes priority; search only supplies one when home found nothing.
            if (sampleExternalUrl == null) {
                page.items.firstOrNull()?.let {
                    sampleExternalUrl = it.externalUrl
                    sampleExternalId = it.externalId
                    sampleMediaType = it.mediaType
                }
            }
            page.items.size
        }.rethrowCancellation()
        stages += ProviderStageProbe(
            stageName = "search",
            passed = searchResult.isSuccess,
            latencyMs = System.currentTimeMillis() - searchStart,
            detail = searchResult.fold({ "$it hits" }, { firstError = firstError ?: it.message; it.message ?: "failed" }),
        )

        // --- getDetails ---
        var streamRef: ProviderEpisodeRef? = null
        val detailsStart = System.currentTimeMillis()
        // With no sample from either stage, details fails at 0 ms and adds nothing to firstError.
        stages += if (sampleExternalUrl == null) {
            ProviderStageProbe(stageName = "getDetails", passed = false, latencyMs = 0L, detail = "No sample item")
        } else {
            val detailsResult = runCatching {
                // A null details result is turned into a failure with its own message.
                val details = withTimeout(stageTimeoutMs) { provider.getDetails(sampleExternalUrl!!) }
                    ?: throw ProviderException("No details for the sample item")
                // Uses the first episode of the first season; with no seasons the reference falls
                // back to the details' own URL and id, then the sample id.
                val firstEpisode = details.seasons.firstOrNull()?.episodes?.firstOrNull()
                // streamRef is only assigned after details succeed, so a non-null ref means this
                // stage passed.
                streamRef = ProviderEpisodeRef(
                    canonicalId = "probe:${details.mediaType.wireValue}:${provider.internalName}",
                    mediaType = details.mediaType,
                    externalUrl = firstEpisode?.externalUrl ?: details.externalUrl,
                    externalId = firstEpisode?.externalId ?: details.externalId ?: sampleExternalId,
                    seasonNumber = firstEpisode?.seasonNumber,
                    episodeNumber = firstEpisode?.episodeNumber,
                )
                details.seasons.size
            }.rethrowCancellation()
            ProviderStageProbe(
                stageName = "getDetails",
                passed = detailsResult.isSuccess,
                latencyMs = System.currentTimeMillis() - detailsStart,
                detail = detailsResult.fold({ "$it seasons" }, { firstError = firstError ?: it.message; it.message ?: "failed" }),
            )
        }

        // --- getStreams ---
        val streamsStart = System.currentTimeMillis()
        // Copied to a local val because the captured var can't be smart-cast to non-null.
        val ref = streamRef
        stages += if (ref == null) {
            ProviderStageProbe(stageName = "getStreams", passed = false, latencyMs = 0L, detail = "Skipped")
        } else {
            val streamsResult = runCatching {
                val bundle = withTimeout(stageTimeoutMs) { provider.getStreams(ref) }
                // Passes even when the bundle has zero links.
                bundle.links.size
            }.rethrowCancellation()
            ProviderStageProbe(
                stageName = "getStreams",
                passed = streamsResult.isSuccess,
                latencyMs = System.currentTimeMillis() - streamsStart,
                detail = streamsResult.fold({ "$it links" }, { firstError = firstError ?: it.message; it.message ?: "failed" }),
            )
        }

        val totalLatency = System.currentTimeMillis() - totalStart
        val passedCount = stages.count { it.passed }
        // Four passes in 2,000 ms give OK, four passes in 4,000 ms give SLOW, two passes give
        // SLOW, and one pass gives DOWN. The 3,500 ms limit does not depend on stageTimeoutMs.
        val status = when {
            passedCount == 4 && totalLatency < 3_500L -> ProviderHealthStatus.OK
            passedCount >= 2 -> ProviderHealthStatus.SLOW
            else -> ProviderHealthStatus.DOWN
        }
        // Report the probe outcome to the circuit breaker.
        if (status == ProviderHealthStatus.DOWN) {
            // The fallback text is used when no failing stage carried a message, e.g. when only
            // skipped stages failed.
            circuitBreaker.recordFailure(provider.id, firstError ?: "Health probe failed", totalLatency)
        } else {
            circuitBreaker.recordSuccess(provider.id, totalLatency)
        }
        return ProviderHealthReport(
            sourceId = provider.id,
            internalName = provider.internalName,
            displayName = provider.displayName,
            adapterType = provider.adapterType,
            overallStatus = status,
            totalLatencyMs = totalLatency,
            stages = stages,
            errorSummary = firstError,
        )
    }

    /** Lets coroutine cancellation through while keeping stage timeouts as ordinary stage failures. */
    private fun <T> Result<T>.rethrowCancellation(): Result<T> = onFailure {
        // TimeoutCancellationException is a CancellationException, so without this exclusion one
        // stage timeout would abort the whole probe.
        if (it is CancellationException && it !is TimeoutCancellationException) throw it
    }
}

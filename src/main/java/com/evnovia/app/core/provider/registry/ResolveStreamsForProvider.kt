/*
 * Resolves playable streams for one provider, either from a stored source binding or by searching
 * the provider for a match to the card. Searches run under the search semaphore. Each query's
 * results are scored against the prepared target entity, gated by season, and the best candidate
 * becomes a new binding record. That binding, with a flag saying whether to persist it, is passed
 * to fetchStreamsForBinding together with the stream semaphore and channels. Every exit path,
 * normal or exceptional, sends ProviderDone on the event channel.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.merge.BindingMatchMethod
import com.evnovia.app.core.merge.MergeDecision
import com.evnovia.app.core.merge.MergeableEntityInput
import com.evnovia.app.core.merge.PreparedEntity
import com.evnovia.app.core.merge.SeemaEntityMatcher
import com.evnovia.app.core.merge.toMergeableEntityInput
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderSearchPage
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient.StreamChannelEvent
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Resolves playable streams for [provider], streaming results into [channelScope] as
 * a Flow. Emits [StreamChannelEvent.ProviderDone] when the provider is complete.
 */
internal suspend fun UnifiedCatalogClient.resolveStreamsForProvider(
    provider: SeemaProvider,
    existingBinding: MediaSourceBindingRecord?,
    preparedTarget: PreparedEntity?,
    card: UnifiedMediaCard,
    episodeRef: ProviderEpisodeRef,
    searchSem: Semaphore,
    streamSem: Semaphore,
    channelScope: ProducerScope<ProviderStreamLink>,
    eventChannel: Channel<StreamChannelEvent>,
    playableUrlBySourceId: HashMap<String, String>,
    isArabicOrigin: Boolean,
) {
    // The outer try lets ProviderDone be sent before any exception propagates, so consumers
    // counting finished providers are not left waiting.
    try {
        if (existingBinding != null) {
            // A known binding skips searching entirely and is used as is.
            fetchStreamsForBinding(
                provider = provider,
                binding = existingBinding,
                sourceCard = card,
                episodeRef = episodeRef,
                playableUrlBySourceId = playableUrlBySourceId,
                isArabicOrigin = isArabicOrigin,
                streamSem = streamSem,
                eventChannel = eventChannel,
                channelScope = channelScope,
            )
        } else {
            // The permit caps concurrent provider searches; the block yields a binding paired with
            // a persist flag, or null when nothing usable was found.
            val result = searchSem.withPermit {
                run {
                    // Without a prepared target there is nothing to score against, so no search is
                    // made.
                    val prepared = preparedTarget ?: return@run null
                    val queries = buildQueriesForProvider(
                        card = card,
                        provider = provider,
                        seasonNumber = episodeRef.seasonNumber,
                    )
                    if (queries.isEmpty()) return@run null

                    // Seasons of zero or below are treated as unknown, which disables both season
                    // gating and the season boost.
                    val requestedSeason = episodeRef.seasonNumber?.takeIf { it > 0 }
                    // Taken once before the query loop, so the recorded latency covers all queries
                    // tried so far, not just the last one.
                    val startedAt = System.currentTimeMillis()
                    var best: Triple<MergeableEntityInput, Pair<Double, BindingMatchMethod>, Int?>? = null
                    var bestEffectiveRank = -1.0
                    try {
                        for (query in queries) {
                            // Each query gets its own timeout; expiry throws
                            // TimeoutCancellationException, handled below as a provider failure.
                            val page: ProviderSearchPage = withTimeout(lazySearchTimeoutMs) {
                                searchProviderPage(provider, query)
                            }
                            circuitBreaker.recordSuccess(
                                sourceId = provider.id,
                                latencyMs = System.currentTimeMillis() - startedAt,
                            )
                            for (item in page.items) {
                                val input = item.toMergeableEntityInput()
                                val preparedCandidate = SeemaEntityMatcher.prepareEntity(input, 1)
                                val scored = SeemaEntityMatcher.scorePreparedEntities(prepared, preparedCandidate)
                                // Only automatic-merge decisions scoring at least 0.86 are
                                // considered.
                                if (scored.decision != MergeDecision.AUTO_MERGE || scored.score < 0.86) continue
                                // Season-gate the match: accept the candidate when seasons
                                // match, when the requested season is unknown, or when the
                                // candidate doesn't carry a season hint (movies, untyped).
                                val candSeason = preparedCandidate.norm.seasonNumber
                                val accept = requestedSeason == null ||
                                    candSeason == null ||
                                    candSeason == requestedSeason
                                if (!accept) continue
                                // Season match boosts ranking so the right season
                                // wins when providers return multiple seasons.
                                val seasonBoost = if (requestedSeason != null && candSeason == requestedSeason) 0.08 else 0.0
                                // Example: requesting season 2, a 0.88 candidate tagged season 2
                                // ranks 0.96 and beats a 0.93 candidate with no season hint;
                                // strict comparison keeps the earlier candidate on ties.
                                val rank = scored.score + seasonBoost
                                if (rank > bestEffectiveRank) {
                                    bestEffectiveRank = rank
                                    // The stored score is the raw match score, not the boosted
                                    // rank, so the boost only affects selection.
                                    best = Triple(input, scored.score to scored.matchMethod, candSeason)
                                }
                            }
                            // Later queries are tried only when earlier ones produced no accepted
                            // candidate.
                            if (best != null) break
                        }

                        val matched = best ?: return@run null
                        val (matchedInput, scoreAndMethod, matchedSeason) = matched
                        val (score, methodRaw) = scoreAndMethod
                        val binding = MediaSourceBindingRecord(
                            canonicalMediaId = card.canonicalId,
                            sourceId = provider.id,
                            sourceUrl = matchedInput.externalUrl,
                            externalId = matchedInput.externalId,
                            confidenceScore = score,
                            matchMethod = methodRaw,
                        )
                        // Do not persist the discovered binding when a later season
                        // (2 or above) was matched exactly; season-1 and unknown-season
                        // matches are persisted.
                        val isExactLaterSeasonMatch = requestedSeason != null &&
                            requestedSeason >= 2 &&
                            matchedSeason == requestedSeason
                        // Example: requested season 2 matched a candidate tagged 2, so nothing is
                        // persisted; the same request matched to an untagged candidate is
                        // persisted.
                        val shouldPersist = !isExactLaterSeasonMatch
                        binding to shouldPersist
                    } catch (te: TimeoutCancellationException) {
                        circuitBreaker.recordFailure(
                            sourceId = provider.id,
                            errorMessage = te.message,
                            latencyMs = System.currentTimeMillis() - startedAt,
                        )
                        // A failed search yields no binding, so no streams are fetched for this
                        // provider.
                        return@run null
                    } catch (ce: CancellationException) {
                        // Genuine cancellation is rethrown so the coroutine still stops instead of
                        // being recorded as a provider failure.
                        throw ce
                    } catch (t: Throwable) {
                        // errorMessage receives the exception message, which can be null.
                        circuitBreaker.recordFailure(
                            sourceId = provider.id,
                            errorMessage = t.message,
                            latencyMs = System.currentTimeMillis() - startedAt,
                        )
                        // Any other error is recorded and swallowed, leaving this provider with no
                        // streams while the rest continue.
                        return@run null
                    }
                }
            }
            // Streams are fetched after the search permit is released, so a slow stream fetch does
            // not block other providers' searches.
            result?.let { (binding, persist) ->
                fetchStreamsForBinding(
                    provider = provider,
                    binding = binding,
                    sourceCard = card,
                    episodeRef = episodeRef,
                    playableUrlBySourceId = playableUrlBySourceId,
                    isArabicOrigin = isArabicOrigin,
                    streamSem = streamSem,
                    eventChannel = eventChannel,
                    channelScope = channelScope,
                    persistBinding = persist,
                )
            }
        }
    } catch (t: Throwable) {
        // trySend does not suspend and its result is ignored, so signalling completion cannot hang
        // or mask the original exception rethrown next.
        eventChannel.trySend(StreamChannelEvent.ProviderDone)
        throw t
    }
    // Also reached when no match was found, so each provider signals completion once per call.
    eventChannel.trySend(StreamChannelEvent.ProviderDone)
}

/*
 * Fans catalog work out to the active providers and merges what comes back. For home sections and
 * searches, each eligible provider is called concurrently under a per-call semaphore, and every
 * outcome is recorded in the circuit breaker. Non-empty results become RankedSourceList inputs to
 * SeemaRrfMerger, and one diagnostic is returned per source. For streams, a channelFlow first
 * picks providers and gathers bindings from the card and the binding cache. Providers without a
 * binding are searched for an auto-merge match, and links are then fetched per provider, with all
 * events funnelled through one unbounded channel. The collector ranks the early links together for
 * a short window, then forwards later links as they arrive until every provider task has reported
 * done.
 */
package com.evnovia.app.core.provider.registry

import android.util.Log
import com.evnovia.app.core.bootstrap.HomeSectionDto
import com.evnovia.app.core.cs3.Cs3MainApiAdapter
import com.evnovia.app.core.merge.BindingMatchMethod
import com.evnovia.app.core.merge.MergeDecision
import com.evnovia.app.core.merge.MergeableEntityInput
import com.evnovia.app.core.merge.RankedSourceList
import com.evnovia.app.core.merge.SeemaEntityMatcher
import com.evnovia.app.core.merge.SeemaRrfMerger
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.merge.toMergeableEntityInput
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderMediaDetails
import com.evnovia.app.core.provider.model.ProviderStreamBundle
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderTimeoutException
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * UnifiedCatalogClient
 *
 * Fans home section, search and stream requests out to all active providers in parallel
 * (bounded by a semaphore) and merges the results into unified lists.
 */
class UnifiedCatalogClient(
    private val providerRegistry: ProviderRegistry,
    private val bindingCacheRepository: BindingCacheRepository,
    private val circuitBreaker: SourceCircuitBreaker,
    private val maxConcurrency: Int = 4,
    private val sourceCallTimeoutMs: Long = 15_000L,
    private val lazySearchTimeoutMs: Long = 8_000L,
    private val streamTimeoutMs: Long = 20_000L,
    private val rankCoalesceWindowMs: Long = 150L,
) {

    /** Resets all provider health entries. */
    fun resetCircuitBreakers() {
        circuitBreaker.resetAll()
    }

    /**
     * Loads one page of a home section from every provider chosen by selectProvidersForSection and
     * merges the items. A failing or skipped provider never fails the call; it only shows up in
     * the diagnostics.
     */
    suspend fun fetchUnifiedHomeSection(
        section: HomeSectionDto,
        page: Int = 1
    ): UnifiedHomeSectionResult = coroutineScope {
        // activeProviders.value is read once, so the whole call works on that one provider list
        // even if the registry changes meanwhile.
        val active = providerRegistry.activeProviders.value
        val eligible = selectProvidersForSection(active, section)

        // No provider fits the section, so nothing is called and the result carries the slug with
        // empty items and diagnostics.
        if (eligible.isEmpty()) return@coroutineScope UnifiedHomeSectionResult(section.slug, emptyList(), emptyList())

        // A new semaphore is made for each call, so maxConcurrency limits the provider requests of
        // this call only, not requests across concurrent calls.
        val sem = Semaphore(maxConcurrency)
        // The hint is handed to getHome unchanged; section types outside the known list give null.
        val sectionHint = sectionCategoryHint(section.sectionType)

        // Each provider becomes an async that returns a Triple of ranked list or null, diagnostic,
        // and hasNextPage. awaitAll keeps the order of eligible, so diagnostics follow provider
        // order.
        val results = eligible.map { provider ->
            async {
                // An open circuit skips the call and the semaphore, and reports no next page.
                if (!circuitBreaker.allowRequest(provider.id)) {
                    return@async Triple<RankedSourceList?, SourceCallDiagnostic, Boolean>(
                        null,
                        SourceCallDiagnostic(
                            sourceId = provider.id,
                            sourceKey = provider.internalName,
                            succeeded = false,
                            skippedByCircuitBreaker = true,
                            errorMessage = "Circuit OPEN",
                        ),
                        false,
                    )
                }
                sem.withPermit {
                    // The start time is taken after the permit is granted, so time spent waiting
                    // on the semaphore is not counted in the latency.
                    val started = System.currentTimeMillis()
                    try {
                        // A timeout is an ordinary source failure here: as a cancellation it would
                        // end the whole section.
                        val response = withTimeoutOrNull(sourceCallTimeoutMs) {
                            provider.getHome(page, sectionHint)
                        } ?: throw ProviderTimeoutException("${provider.internalName} timed out after ${sourceCallTimeoutMs}ms")
                        val latency = System.currentTimeMillis() - started
                        // Success is recorded before the items are filtered, so a source whose
                        // items are all filtered out still counts as healthy.
                        circuitBreaker.recordSuccess(provider.id, latency)
                        // Items from all rows of the response are flattened into one list. For
                        // example, an "arabic_movies" section keeps only MOVIE items and drops TV
                        // and ANIME items.
                        val items = response.rows
                            .flatMap { it.items }
                            .filter { matchesSectionFilter(it.mediaType, section.sectionType) }
                        // Each source says whether it has more pages. Aggregate per section
                        // so the "load more" button only disappears when EVERY source
                        // reported its last page.
                        val providerHasNext = response.hasNextPage
                        // When filtering leaves nothing, the source still counts as succeeded with
                        // itemCount 0, and its hasNextPage still feeds the section flag.
                        val ranked = if (items.isNotEmpty()) {
                            RankedSourceList(
                                sourceKey = provider.internalName,
                                sourceId = provider.id,
                                priorityWeight = circuitBreaker.effectivePriorityWeight(provider.id, provider.priorityWeight),
                                items = items.map { it.toMergeableEntityInput() },
                            )
                        } else null
                        Triple(ranked, SourceCallDiagnostic(
                            sourceId = provider.id,
                            sourceKey = provider.internalName,
                            succeeded = true,
                            itemCount = items.size,
                            latencyMs = latency,
                        ), providerHasNext)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown before the general catch, so a cancelled
                        // section is not recorded as a provider failure.
                        throw e
                    } catch (e: Throwable) {
                        val latency = System.currentTimeMillis() - started
                        // The failure is recorded with the time since the permit was granted. For
                        // a timeout, that is about sourceCallTimeoutMs.
                        circuitBreaker.recordFailure(provider.id, e.message, latency)
                        // A single failing source must NOT block the others — we capture the error
                        // and let the merger proceed with whatever succeeded.
                        Triple<RankedSourceList?, SourceCallDiagnostic, Boolean>(
                            null,
                            SourceCallDiagnostic(
                                sourceId = provider.id,
                                sourceKey = provider.internalName,
                                succeeded = false,
                                itemCount = 0,
                                latencyMs = latency,
                                errorMessage = e.message ?: e.javaClass.simpleName,
                            ),
                            false,
                        )
                    }
                }
            }
        }.awaitAll()

        // The diagnostics list has one entry per eligible provider, including providers skipped by
        // an open circuit.
        val diagnostics = results.map { it.second }
        // Failed and skipped sources contribute false. For example, three sources reporting true,
        // false and a failure give true.
        val anyHasNextPage = results.any { it.third }
        // Only sources that returned at least one matching item reach the merger.
        val prepared = results.mapNotNull { it.first }.filter { it.items.isNotEmpty() }
        // Section-specific source weights are passed through here; searchUnified passes an empty
        // map with the same 60.
        val merged = SeemaRrfMerger.computeRrfRanking(prepared, section.sourceWeights, 60)
        // The result holds the merged cards, all diagnostics and the aggregated next-page flag.
        UnifiedHomeSectionResult(section.slug, merged, diagnostics, anyHasNextPage)
    }

    /**
     * Searches all active providers in parallel and unifies the results into a single ranked list.
     */
    suspend fun searchUnified(
        query: String,
        page: Int = 1,
        mediaTypeFilter: SeemaMediaType? = null
    ): UnifiedSearchResult = coroutineScope {
        // The query is trimmed once and this form is used for every provider and in the result.
        val cleanQuery = query.trim()
        // A blank or whitespace-only query returns at once with an empty query string, and no
        // provider is called.
        if (cleanQuery.isEmpty()) return@coroutineScope UnifiedSearchResult("", emptyList(), emptyList())

        // With a media type filter, a provider is kept when any of its supported types is
        // compatible. TV and ANIME count as compatible in both directions, so a TV filter keeps
        // anime-only providers.
        val active = providerRegistry.activeProviders.value
            .filter { provider -> mediaTypeFilter == null || isProviderCompatible(provider, mediaTypeFilter) }

        if (active.isEmpty()) return@coroutineScope UnifiedSearchResult(cleanQuery, emptyList(), emptyList())

        // As for home sections, the semaphore is per call and caps this search's in-flight
        // provider requests.
        val sem = Semaphore(maxConcurrency)

        val results = active.map { provider ->
            async {
                // An open circuit skips the provider without taking a permit, and it is reported
                // with skippedByCircuitBreaker set.
                if (!circuitBreaker.allowRequest(provider.id)) {
                    return@async null to SourceCallDiagnostic(
                        sourceId = provider.id,
                        sourceKey = provider.internalName,
                        succeeded = false,
                        skippedByCircuitBreaker = true,
                        errorMessage = "Circuit OPEN",
                    )
                }
                sem.withPermit {
                    val started = System.currentTimeMillis()
                    try {
                        val response = withTimeoutOrNull(sourceCallTimeoutMs) {
                            // Each provider is asked for the same page number of the trimmed
                            // query.
                            searchProviderPage(provider, cleanQuery, page)
                        } ?: throw ProviderTimeoutException("${provider.internalName} timed out after ${sourceCallTimeoutMs}ms")
                        val latency = System.currentTimeMillis() - started
                        // Success is recorded before the per-item type filter, so a provider whose
                        // items are all filtered out still counts as healthy.
                        circuitBreaker.recordSuccess(provider.id, latency)
                        // The filter is applied again per item, because a compatible provider can
                        // still return items of other types. A MOVIE item is dropped under a TV
                        // filter.
                        val items = response.items
                            .filter { mediaTypeFilter == null || areTypesCompatible(it.mediaType, mediaTypeFilter) }
                        val ranked = if (items.isNotEmpty()) {
                            RankedSourceList(
                                sourceKey = provider.internalName,
                                sourceId = provider.id,
                                priorityWeight = circuitBreaker.effectivePriorityWeight(provider.id, provider.priorityWeight),
                                items = items.map { it.toMergeableEntityInput() },
                            )
                        } else null
                        ranked to SourceCallDiagnostic(
                            sourceId = provider.id,
                            sourceKey = provider.internalName,
                            succeeded = true,
                            itemCount = items.size,
                            latencyMs = latency,
                        )
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that cancelling the search is not counted as
                        // a provider failure.
                        throw e
                    } catch (e: Throwable) {
                        val latency = System.currentTimeMillis() - started
                        // Any other error or timeout marks the provider failed in the circuit
                        // breaker and yields a null list with an error diagnostic.
                        circuitBreaker.recordFailure(provider.id, e.message, latency)
                        null to SourceCallDiagnostic(
                            sourceId = provider.id,
                            sourceKey = provider.internalName,
                            succeeded = false,
                            itemCount = 0,
                            latencyMs = latency,
                            errorMessage = e.message ?: e.javaClass.simpleName,
                        )
                    }
                }
            }
        }.awaitAll()

        val diagnostics = results.map { it.second }

        // Failed, skipped and empty sources are removed before merging.
        val prepared = results.mapNotNull { it.first }.filter { it.items.isNotEmpty() }

        // Search results get no per-source weights, so only the RankedSourceList data shapes the
        // ranking.
        val mergedCards = SeemaRrfMerger.computeRrfRanking(prepared, emptyMap(), 60)

        UnifiedSearchResult(cleanQuery, mergedCards, diagnostics)
    }

    /**
     * Resolves the matching source episode refs in parallel, and returns a cold flow
     * that emits stream links from all providers as soon as they are ready.
     */
    fun resolveAndLoadStreams(
        card: UnifiedMediaCard,
        episodeRef: ProviderEpisodeRef
    ): Flow<ProviderStreamLink> = channelFlow {
        // Only providers that can serve the card's media type are kept, highest priorityWeight
        // first; tasks are launched in this order later.
        val active = providerRegistry.activeProviders.value
            .filter { p -> isProviderCompatible(p, card.mediaType) }
            .sortedByDescending { it.priorityWeight }
        if (active.isEmpty()) return@channelFlow
        // When any cs3_plugin provider is active, the rest_json provider named seema_arabic_rest
        // is left out of stream loading.
        val hasCs3Plugin = active.any { it.adapterType.equals("cs3_plugin", ignoreCase = true) }
        val preferredProviders = if (hasCs3Plugin) {
            active.filterNot { it.adapterType.equals("rest_json", ignoreCase = true) && it.internalName.equals("seema_arabic_rest", ignoreCase = true) }
        } else active
        val providers = preferredProviders.ifEmpty { active }

        // Providers with an open circuit are dropped. If that would leave none, all of them are
        // tried anyway rather than emitting nothing.
        val eligibleProviders = providers.filter { circuitBreaker.allowRequest(it.id) }
            .ifEmpty { providers }
        // Both lookup maps hold eligible providers only, so card bindings for skipped providers
        // are ignored in this first pass.
        val providerById = eligibleProviders.associateBy { it.id }
        val providerByKey = eligibleProviders.associateBy { it.internalName }
        val playableUrlBySourceId = HashMap<String, String>()
        val cachedCs3ProviderIds = HashSet<String>()
        // A binding is resolved by sourceId first; an unknown or null sourceId falls back to
        // sourceKey, and a binding matching neither is ignored.
        card.sourceBindings.forEach { binding ->
            val provider = binding.sourceId?.let { providerById[it] } ?: providerByKey[binding.sourceKey] ?: return@forEach
            // Non-blank playable URLs are kept per provider id; if several bindings map to one
            // provider, the last one wins.
            binding.playableUrl?.takeIf { it.isNotBlank() }?.let { playableUrlBySourceId[provider.id] = it }
            // A cs3_plugin provider with a non-blank external URL on the card counts as a direct
            // CS3 binding.
            if (provider.adapterType.equals("cs3_plugin", ignoreCase = true) && binding.externalUrl.isNotBlank()) {
                cachedCs3ProviderIds += provider.id
            }
        }
        // Skip the binding cache lookup when the card already carries a direct CS3 binding
        // and has no TMDB context.
        val hasTmdbContext = card.tmdbId != null || card.canonicalId.startsWith("tmdb:")
        // For example, a card with one direct CS3 binding and no tmdbId reads nothing from the
        // binding cache; persistedBindings is empty.
        val skipDbLookup = cachedCs3ProviderIds.isNotEmpty() && !hasTmdbContext
        val persistedBindings = if (skipDbLookup) emptyList()
            else bindingCacheRepository.getBindings(card.canonicalId)
        // Persisted bindings are keyed by sourceId, and when one source has several, associateBy
        // keeps the last.
        val bindingsForSearch = persistedBindings.associateBy { it.sourceId }.toMutableMap()
        // Card bindings only fill gaps, so a persisted binding for the same provider takes
        // precedence. Unlike the first loop, a non-null sourceId is used as is, even for a
        // provider that is not eligible. Such entries are never read, because only eligible
        // providers are iterated later.
        card.sourceBindings.forEach { binding ->
            val providerId = binding.sourceId
                ?: eligibleProviders.firstOrNull { it.internalName == binding.sourceKey }?.id
                ?: return@forEach
            if (!bindingsForSearch.containsKey(providerId) && binding.externalUrl.isNotBlank()) {
                bindingsForSearch[providerId] = MediaSourceBindingRecord(
                    canonicalId = card.canonicalId,
                    sourceId = providerId,
                    externalUrl = binding.externalUrl,
                    externalId = binding.externalId,
                    confidenceScore = binding.confidenceScore,
                    matchMethod = binding.matchMethod,
                )
            }
        }
        // With a direct CS3 binding and no TMDB context, only providers that already
        // have a binding are queried.
        val searchableProviders = if (cachedCs3ProviderIds.isNotEmpty() && !hasTmdbContext) {
            eligibleProviders.filter { bindingsForSearch.containsKey(it.id) }
        } else eligibleProviders
        // With nothing to query, the flow completes without emitting any link.
        if (searchableProviders.isEmpty()) return@channelFlow

        // The channel is unlimited, so trySend from provider tasks does not fail for lack of space
        // while the collector is busy.
        val eventChannel = Channel<StreamChannelEvent>(Channel.UNLIMITED)
        // Searches and stream fetches use separate semaphores, so up to maxConcurrency of each can
        // run at once.
        val searchSem = Semaphore(maxConcurrency)
        val streamSem = Semaphore(maxConcurrency)

        // Prepare the target entity only when at least one provider still needs a fresh search.
        val needsSearch = searchableProviders.any { it.id !in bindingsForSearch }
        val preparedTarget = if (needsSearch) {
            SeemaEntityMatcher.prepareEntity(card.toMergeableEntityInput(), 0)
        } else null
        // Computed once per flow and used for the per-link origin-language boost.
        val isArabicOrigin = isArabicOriginCard(card)

        // Fetches links for one provider and binding and sends them to eventChannel. A binding
        // taken from the cache or the card uses the defaults: it is reported on failure and never
        // re-saved. A binding found by search passes storedBinding false and may be saved on
        // success.
        suspend fun fetchStreamsForBinding(
            provider: SeemaProvider,
            record: MediaSourceBindingRecord,
            persistVerifiedBindingOnSuccess: Boolean = false,
            // A stored binding that fails is reported; one found by search was never stored.
            storedBinding: Boolean = !persistVerifiedBindingOnSuccess,
        ) {
            // The binding is saved under the card's canonicalId and this provider's id, whatever
            // the record's own sourceId.
            suspend fun saveBinding(record: MediaSourceBindingRecord) = bindingCacheRepository.upsertVerifiedBinding(
                canonicalId = card.canonicalId,
                sourceId = provider.id,
                externalUrl = record.externalUrl,
                externalId = record.externalId,
                confidenceScore = record.confidenceScore,
                matchMethod = record.matchMethod,
            )
            // Resolving the data URL, verifying details and fetching links all run under one
            // streamSem permit, and latency is measured from the moment the permit is granted.
            streamSem.withPermit {
                val started = System.currentTimeMillis()
                try {
                    // The playable URL collected from the card's bindings is passed along as a
                    // candidate data URL for this provider.
                    val resolved = resolveProviderStreamDataUrl(
                        provider = provider,
                        record = record,
                        episodeRef = episodeRef,
                        knownPlayableUrl = playableUrlBySourceId[provider.id],
                    )
                    val details = resolved.details

                    // Fuzzy bindings are re-checked against the fetched details.
                    if (record.matchMethod != BindingMatchMethod.TMDB_ID
                        && record.matchMethod != BindingMatchMethod.IMDB_ID
                        && record.matchMethod != BindingMatchMethod.MANUAL_ADMIN
                        && details != null
                        && !verifyDetailsAgainstCard(card, details)
                    ) {
                        // Logging is wrapped in runCatching, so an exception from Log.w cannot
                        // turn the rejection into a recorded provider failure.
                        runCatching {
                            Log.w(
                                "SeemaVerify",
                                "Rejected mismatched details from ${provider.internalName} for '${card.displayTitleAr}' (candTitle='${details.titleAr ?: details.titleEn}', candYear=${details.releaseYear}, targetYear=${card.releaseYear})"
                            )
                        }
                        // Treat a mismatch as a failed binding
                        if (storedBinding) launch {
                            bindingCacheRepository.reportBindingFailure(card.canonicalId, provider.id)
                        }
                        return@withPermit
                    }
                    val providerDataUrl = resolved.dataUrl

                    // The binding's own externalId is preferred, and the requested episode's
                    // externalId is the fallback.
                    val boundId = record.externalId ?: episodeRef.externalId
                    val providerEpisodeRef = episodeRef.copy(
                        externalUrl = providerDataUrl,
                        externalId = boundId
                    )

                    // Example: an Arabic-origin card and a provider with language "ar" whose
                    // effective weight is 10 give links weighted 15.
                    val originLanguageBoost = if (
                        isArabicOrigin && provider.language.equals("ar", ignoreCase = true)
                    ) 5.0 else 0.0
                    val effectiveWeight = circuitBreaker.effectivePriorityWeight(
                        provider.id,
                        provider.priorityWeight,
                    ) + originLanguageBoost
                    // The CS3 adapter yields links one at a time. Each link is sent as its own
                    // event, so the collector can forward it before the rest arrive.
                    if (provider is Cs3MainApiAdapter) {
                        var emittedCs3Links = 0
                        provider.streamLinks(providerEpisodeRef, streamTimeoutMs).collect { link ->
                            emittedCs3Links += 1
                            val stamped = link.copy(
                                sourceId = link.sourceId.ifBlank { provider.id },
                                sourceKey = link.sourceKey.ifBlank { provider.internalName },
                                sourceDisplayName = link.sourceDisplayName.ifBlank { provider.displayName },
                                sourcePriorityWeight = effectiveWeight,
                                isOriginLanguageMatch = originLanguageBoost > 0,
                            )
                            eventChannel.trySend(StreamChannelEvent.Links(listOf(stamped)))
                        }
                        val latency = System.currentTimeMillis() - started
                        // Only a CS3 run that produced at least one link records success. Zero
                        // links records nothing in the circuit breaker, but a stored binding is
                        // still reported as failed.
                        if (emittedCs3Links > 0) {
                            circuitBreaker.recordSuccess(provider.id, latency)
                            if (persistVerifiedBindingOnSuccess) launch { saveBinding(record) }
                        } else {
                            if (storedBinding) launch {
                                bindingCacheRepository.reportBindingFailure(card.canonicalId, provider.id)
                            }
                        }
                        return@withPermit
                    }

                    // Timeout per-provider so a single hanging source doesn't stall the whole flow.
                    val bundle: ProviderStreamBundle = withTimeoutOrNull(streamTimeoutMs) {
                        provider.getStreams(providerEpisodeRef)
                    } ?: throw ProviderTimeoutException("${provider.internalName} timed out after ${streamTimeoutMs}ms")
                    val latency = System.currentTimeMillis() - started
                    // Success is recorded once the bundle arrives, even if it contains no links.
                    circuitBreaker.recordSuccess(provider.id, latency)

                    // Each link gets the provider's id, key and name where it left them blank,
                    // plus the boosted weight and the origin flag.
                    val linksToEmit = bundle.links.map { link ->
                        link.copy(
                            sourceId = link.sourceId.ifBlank { provider.id },
                            sourceKey = link.sourceKey.ifBlank { provider.internalName },
                            sourceDisplayName = link.sourceDisplayName.ifBlank { provider.displayName },
                            subtitles = (link.subtitles + bundle.subtitles).distinctBy { it.url },
                            sourcePriorityWeight = effectiveWeight,
                            isOriginLanguageMatch = originLanguageBoost > 0,
                        )
                    }
                    // An empty bundle does not fail the provider in the circuit breaker, but a
                    // stored binding is reported as failed.
                    if (linksToEmit.isEmpty()) {
                        if (storedBinding) launch {
                            bindingCacheRepository.reportBindingFailure(card.canonicalId, provider.id)
                        }
                    } else {
                        // A searched binding is saved only when links were actually produced, and
                        // only when the search allowed it to be persisted.
                        if (persistVerifiedBindingOnSuccess) launch { saveBinding(record) }
                        eventChannel.trySend(StreamChannelEvent.Links(linksToEmit))
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (err: Throwable) {
                    val latency = System.currentTimeMillis() - started
                    circuitBreaker.recordFailure(provider.id, err.message, latency)
                    if (storedBinding) launch {
                        bindingCacheRepository.reportBindingFailure(card.canonicalId, provider.id)
                    }
                }
            }
        }

        // One coroutine per searchable provider is launched in the flow's scope; the loop below
        // counts them down.
        searchableProviders.forEach { provider ->
            val persisted = bindingsForSearch[provider.id]
            // The finally sends exactly one ProviderDone per task, whatever the outcome. The
            // collector relies on this to finish; without it activeTasks would never reach zero.
            launch {
                try {
                    if (persisted != null) {
                        fetchStreamsForBinding(provider, persisted)
                    } else {
                        // No binding yet: search the provider and keep the best auto-merge match.
                        // Only the search runs under searchSem. The permit is released before
                        // fetchStreamsForBinding runs, so stream fetching never holds a search slot.
                        val found = searchSem.withPermit {
                            run {
                                // preparedTarget is set whenever some provider lacks a binding,
                                // which is always the case on this branch.
                                val prepared = preparedTarget ?: return@run null
                                // A season of 0 or below counts as unknown, so no season gating or
                                // boost is applied.
                                val requestedSeason = episodeRef.seasonNumber?.takeIf { it > 0 }
                                val startedAt = System.currentTimeMillis()
                                var best: Triple<MergeableEntityInput, Pair<Double, BindingMatchMethod>, Int?>? = null
                                var bestEffectiveRank = -1.0
                                try {
                                    // Queries are tried in the order that buildQueriesForProvider
                                    // returns them.
                                    for (query in buildQueriesForProvider(card, provider, episodeRef.seasonNumber)) {
                                        // Each query has its own timeout. A timeout throws, is
                                        // caught below as a provider failure, and abandons the
                                        // remaining queries.
                                        val results = withTimeoutOrNull(lazySearchTimeoutMs) {
                                            searchProviderPage(provider, query)
                                        } ?: throw ProviderTimeoutException("${provider.internalName} search timed out after ${lazySearchTimeoutMs}ms")
                                        // Elapsed time is measured from before the first query, so a later
                                        // query reports the total time so far.
                                        circuitBreaker.recordSuccess(provider.id, System.currentTimeMillis() - startedAt)
                                        for (candidate in results.items) {
                                            val candidateInput = candidate.toMergeableEntityInput()
                                            // Each candidate is prepared separately from the
                                            // target and scored against the shared prepared
                                            // target.
                                            val preparedCandidate = SeemaEntityMatcher.prepareEntity(candidateInput, 1)
                                            val score = SeemaEntityMatcher.scorePreparedEntities(prepared, preparedCandidate)
                                            // Both the AUTO_MERGE decision and a score of at least AUTO_MERGE_THRESHOLD
                                            // are required.
                                            if (score.decision != MergeDecision.AUTO_MERGE || score.score < SeemaEntityMatcher.AUTO_MERGE_THRESHOLD) continue
                                            // Season-gate the match: accept the candidate when seasons
                                            // match, when the requested season is unknown, or when the
                                            // candidate doesn't carry a season hint (movies, untyped).
                                            val candSeason = preparedCandidate.norm.seasonNumber
                                            // Example: when season 2 is requested, a candidate
                                            // tagged season 3 is skipped, while a candidate with
                                            // no season is kept.
                                            if (requestedSeason != null && candSeason != null && candSeason != requestedSeason) continue
                                            // Season match boosts ranking so the right season
                                            // wins when providers return multiple seasons.
                                            val seasonBoost = if (requestedSeason != null && candSeason == requestedSeason) 0.08 else 0.0
                                            // Example: with season 2 requested, candidate A with
                                            // no season and score 0.90 ranks 0.90. Candidate B
                                            // tagged season 2 with score 0.85 ranks 0.93, so B is
                                            // chosen.
                                            val rank = score.score + seasonBoost
                                            // The comparison is strict, so on equal rank the earliest item
                                            // wins. The raw score is kept without the season boost.
                                            if (rank > bestEffectiveRank) {
                                                bestEffectiveRank = rank
                                                best = Triple(candidateInput, score.score to score.matchMethod, candSeason)
                                            }
                                        }
                                        // Stops at the first query that yields an accepted match.
                                        if (best != null) break
                                    }
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Throwable) {
                                    // Any error on any query counts as a provider failure, timed
                                    // from before the first query, and the search gives no
                                    // binding.
                                    circuitBreaker.recordFailure(provider.id, e.message, System.currentTimeMillis() - startedAt)
                                    return@run null
                                }
                                // Without an accepted match, nothing is fetched for this provider;
                                // the finally still signals ProviderDone.
                                val (matchedInput, scoreAndMethod, matchedSeason) = best ?: return@run null
                                // Do not persist the discovered binding when a later season
                                // (2 or above) was matched exactly; season-1 and unknown-season
                                // matches are persisted.
                                val isExactLaterSeasonMatch = requestedSeason != null && requestedSeason >= 2 && matchedSeason == requestedSeason
                                MediaSourceBindingRecord(
                                    canonicalId = card.canonicalId,
                                    sourceId = provider.id,
                                    externalUrl = matchedInput.externalUrl,
                                    externalId = matchedInput.externalId,
                                    confidenceScore = scoreAndMethod.first,
                                    matchMethod = scoreAndMethod.second,
                                ) to !isExactLaterSeasonMatch
                            }
                        }
                        // A null result means no match or a failed search, and the provider then
                        // contributes no links.
                        if (found != null) {
                            // A binding found by search is saved only after it produces links. If
                            // it fails it is not reported, because it was never stored.
                            fetchStreamsForBinding(provider, found.first, persistVerifiedBindingOnSuccess = found.second, storedBinding = false)
                        }
                    }
                } finally {
                    eventChannel.trySend(StreamChannelEvent.ProviderDone)
                }
            }
        }

        // This counter is decremented once per ProviderDone; both collection loops end when it
        // reaches zero.
        var activeTasks = searchableProviders.size
        // Collect the first events for up to rankCoalesceWindowMs so early links from
        // different providers are ranked together.
        val pendingForCoalesce = mutableListOf<ProviderStreamLink>()
        // A window of zero or less skips coalescing, and every event goes straight to the
        // streaming loop below.
        if (rankCoalesceWindowMs > 0L) {
            // The deadline is fixed once, so the whole coalescing phase lasts at most
            // rankCoalesceWindowMs, no matter how many events arrive.
            val coalesceDeadline = System.currentTimeMillis() + rankCoalesceWindowMs
            while (activeTasks > 0) {
                val remaining = coalesceDeadline - System.currentTimeMillis()
                if (remaining <= 0L) break
                @OptIn(ExperimentalCoroutinesApi::class)
                val ev = select<StreamChannelEvent?> {
                    eventChannel.onReceive { it }
                    onTimeout(remaining) { null }
                } ?: break
                when (ev) {
                    is StreamChannelEvent.Links -> {
                        if (ev.links.isNotEmpty()) {
                            // Links are buffered, not sent, so the first batch can be ranked
                            // across providers as a whole.
                            pendingForCoalesce += ev.links
                        }
                    }
                    StreamChannelEvent.ProviderDone -> activeTasks -= 1
                }
            }
        }

        // Dedupe by URL but emit again when a later link for the same URL carries more subtitles.
        val emittedKeys = HashMap<String, Int>()

        if (pendingForCoalesce.isNotEmpty()) {
            // Example: URL X is sent with 0 subtitles. A later X with 2 subtitles is sent again,
            // and a further X with 2 subtitles is skipped.
            for (link in deduplicateAndRankStreams(pendingForCoalesce)) {
                val key = normalizeStreamUrlKey(link.url)
                val previousSubs = emittedKeys[key]
                if (previousSubs != null && link.subtitles.size <= previousSubs) {
                    continue
                }
                emittedKeys[key] = link.subtitles.size
                send(link)
            }
        }

        // After the window, each event is ranked and deduplicated within its own batch only, then
        // checked against what was already sent.
        while (activeTasks > 0) {
            when (val ev = eventChannel.receive()) {
                is StreamChannelEvent.Links -> {
                    if (ev.links.isNotEmpty()) {
                        for (link in deduplicateAndRankStreams(ev.links)) {
                            val key = normalizeStreamUrlKey(link.url)
                            val previousSubs = emittedKeys[key]
                            if (previousSubs != null && link.subtitles.size <= previousSubs) {
                                continue
                            }
                            emittedKeys[key] = link.subtitles.size
                            send(link)
                        }
                    }
                }
                StreamChannelEvent.ProviderDone -> {
                    activeTasks -= 1
                }
            }
        }

        // Every task has signalled done, so nothing sends to the channel after this. Launched save
        // and report jobs may still be running, and the flow completes only once they finish.
        eventChannel.close()
    }

    /**
     * Links carries one batch of links from a provider; ProviderDone is sent once per provider
     * task.
     */
    private sealed interface StreamChannelEvent {
        data class Links(val links: List<ProviderStreamLink>) : StreamChannelEvent
        data object ProviderDone : StreamChannelEvent
    }

    /**
     * Chooses the URL passed to getStreams or streamLinks. The order is: the episode's per-source
     * URL by provider id, then by internal name, then the card's playable URL. Non-CS3 providers
     * then use the binding URL, and CS3 providers go on to the episode ref or a details lookup.
     */
    private suspend fun resolveProviderStreamDataUrl(
        provider: SeemaProvider,
        record: MediaSourceBindingRecord,
        episodeRef: ProviderEpisodeRef,
        knownPlayableUrl: String?,
    ): ResolvedStreamTarget {
        episodeRef.sourceExternalUrls[provider.id]?.takeIf { it.isNotBlank() }?.let { return ResolvedStreamTarget(it) }
        episodeRef.sourceExternalUrls[provider.internalName]?.takeIf { it.isNotBlank() }?.let { return ResolvedStreamTarget(it) }
        knownPlayableUrl?.takeIf { it.isNotBlank() }?.let {
            return ResolvedStreamTarget(it)
        }
        if (!provider.adapterType.equals("cs3_plugin", ignoreCase = true)) {
            return ResolvedStreamTarget(record.externalUrl)
        }
        // The picked episode URL must come from this source, never from another source.
        val episodeRefForeign = episodeRef.sourceExternalUrls.isNotEmpty() ||
            (record.externalUrl.startsWith("http", ignoreCase = true) &&
                episodeRef.externalUrl.trimStart().startsWith("{"))
        // The episode ref's own URL is used only when it is not foreign, is not blank, and differs
        // from the binding URL.
        if (!episodeRefForeign && episodeRef.externalUrl.isNotBlank() && episodeRef.externalUrl != record.externalUrl) {
            return ResolvedStreamTarget(episodeRef.externalUrl)
        }
        // A failure or timeout while fetching details gives null, and the binding URL is then used
        // without details.
        val details = runCatching {
            withTimeout(streamTimeoutMs) { provider.getDetails(record.externalUrl) }
        }.getOrNull()
        if (details != null) {
            val season = episodeRef.seasonNumber
            val episodeNumber = episodeRef.episodeNumber
            if (season != null && episodeNumber != null) {
                val allEpisodes = details.seasons.flatMap { it.episodes }
                // An exact season and episode match is tried first. When the details have a single
                // season, the episode number alone is enough; for example, a request for S2E5
                // matches episode 5 of that season.
                val match = allEpisodes.firstOrNull { it.seasonNumber == season && it.episodeNumber == episodeNumber }
                    ?: if (details.seasons.size == 1) allEpisodes.firstOrNull { it.episodeNumber == episodeNumber } else null
                match?.externalUrl?.takeIf { it.isNotBlank() }?.let { return ResolvedStreamTarget(it, details) }
            }
            // Without a matching episode, the details' playable episode ref is the next choice.
            details.playableEpisodeRef?.externalUrl
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    return ResolvedStreamTarget(it, details)
                }
            // Details are returned even when the URL falls back, so the caller can still verify
            // them against the card.
            return ResolvedStreamTarget(record.externalUrl, details)
        }
        return ResolvedStreamTarget(record.externalUrl)
    }

    /**
     * Confirms fetched provider details really belong to the requested card.
     *
     * Differing TMDB or IMDB ids and release years two or more apart reject outright.
     * Otherwise the details are rescored against the card with [SeemaEntityMatcher.scoreEntityMatch].
     */
    internal fun verifyDetailsAgainstCard(
        card: UnifiedMediaCard,
        details: ProviderMediaDetails,
    ): Boolean {
        val cardTmdb = card.tmdbId
        val detailsTmdb = details.tmdbId
        // An id check is applied only when both sides have a value; a missing id never rejects.
        if (cardTmdb != null && detailsTmdb != null && cardTmdb != detailsTmdb) {
            return false
        }
        val cardImdb = card.imdbId
        val detailsImdb = details.imdbId
        if (!cardImdb.isNullOrBlank() && !detailsImdb.isNullOrBlank()) {
            if (!cardImdb.equals(detailsImdb, ignoreCase = true)) return false
        }
        val cardYear = card.releaseYear
        val detailsYear = details.releaseYear
        // Example: card year 2020 with details year 2021 passes, while details year 2022 rejects.
        if (cardYear != null && detailsYear != null && kotlin.math.abs(cardYear - detailsYear) >= 2) {
            return false
        }
        // With no non-blank title in the details, there is nothing to compare, and the details are
        // accepted.
        val candTitle: String = (details.titleAr?.takeIf { it.isNotBlank() })
            ?: (details.titleEn?.takeIf { it.isNotBlank() })
            ?: return true
        // The candidate is built from the details only; overviews and poster data are left unset.
        val candMerge = MergeableEntityInput(
            mediaType = details.mediaType,
            title = candTitle,
            titleAr = details.titleAr,
            titleEn = details.titleEn,
            altTitles = details.altTitles,
            releaseYear = details.releaseYear,
            tmdbId = details.tmdbId,
            imdbId = details.imdbId,
            rating = details.rating,
            genres = details.genres,
            cast = details.cast,
        )
        val score = SeemaEntityMatcher.scoreEntityMatch(card.toMergeableEntityInput(), candMerge)
        if (score.signals.hardVeto != null) return false
        if (score.decision == MergeDecision.AUTO_MERGE) return true
        // Outside an auto-merge decision, the details still pass on a title similarity of at least
        // 0.80 or a visual or metadata similarity of at least 0.50. For example, titleSim 0.82
        // passes.
        return score.signals.titleSim >= 0.80 || score.signals.visualOrMetaSim >= 0.50
    }

    /**
     * Builds the search queries used for a provider without a binding, at most 3 for Arabic
     * sources and 2 for others.
     */
    private fun buildQueriesForProvider(
        card: UnifiedMediaCard,
        provider: SeemaProvider,
        requestedSeason: Int?,
    ): List<String> {
        val out = ArrayList<String>(4)
        val seen = HashSet<String>()
        // Titles are trimmed and deduplicated case-insensitively, keeping the first spelling. For
        // example, "Dune" followed by "dune" yields one query.
        fun add(raw: String?) {
            val clean = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return
            if (seen.add(clean.lowercase())) out += clean
        }
        val isArSource = provider.language.equals("ar", ignoreCase = true)
        val primary = card.titleAr?.trim()?.takeIf { it.isNotEmpty() }
        val secondary = card.titleEn?.trim()?.takeIf { it.isNotEmpty() }

        // Arabic sources: AR title → EN title → alt titles, falling back to the Arabic display title.
        // Non-Arabic sources: EN title → AR title → alt titles with Latin letters, falling back to the English display title.
        if (isArSource) {
            add(primary)
            add(secondary)
            for (alt in card.altTitles) {
                // The alternative titles loop stops once three queries exist, so later
                // alternatives are never tried.
                if (out.size >= 3) break
                add(alt)
            }
            if (out.isEmpty()) add(card.displayTitleAr)
        } else {
            add(secondary)
            add(primary)
            for (alt in card.altTitles) {
                if (out.size >= 2) break
                // Only alternative titles containing ASCII Latin letters are used for non-Arabic
                // sources.
                if (alt.any { (it in 'a'..'z') || (it in 'A'..'Z') }) add(alt)
            }
            if (out.isEmpty()) add(card.displayTitleEn)
        }

        // Cap: Arabic sources get 3, non-Arabic get 2
        return out.take(if (isArSource) 3 else 2)
    }

    private fun selectProvidersForSection(
        providers: List<SeemaProvider>,
        section: HomeSectionDto,
    ): List<SeemaProvider> {
        // Section types are compared in lowercase, so "Arabic_Movies" behaves like
        // "arabic_movies".
        val type = section.sectionType.lowercase()
        // Outside live TV, the TMDB-backed catalog source serves home sections on its own when present.
        if (type != "live_tv") {
            // When present, this catalog provider alone serves every section except live TV, and
            // the type rules below are not applied.
            val tmdbCatalogProviders = providers.filter {
                it.adapterType.equals("rest_json", ignoreCase = true) &&
                    it.internalName.equals("seema_arabic_rest", ignoreCase = true)
            }
            if (tmdbCatalogProviders.isNotEmpty()) return tmdbCatalogProviders
        }
        val typeFiltered = when (type) {
            "arabic_movies", "foreign_movies" -> providers.filter { it.supportedTypes.contains(SeemaMediaType.MOVIE) }
            "arabic_series", "foreign_series", "turkish" -> providers.filter { it.supportedTypes.contains(SeemaMediaType.TV) }
            "anime" -> providers.filter {
                it.supportedTypes.contains(SeemaMediaType.ANIME) || it.supportedTypes.contains(SeemaMediaType.TV)
            }
            "live_tv" -> providers.filter { it.supportedTypes.contains(SeemaMediaType.LIVE) }
            else -> providers.filter { p -> p.supportedTypes.any { it != SeemaMediaType.LIVE } }.ifEmpty { providers }
        }
        // Arabic-leaning sections prefer providers with language "ar" or "multi", or with adapter
        // type "rest_json". If none qualify, the type-filtered list is used.
        if (setOf("arabic_movies", "arabic_series", "turkish").contains(type)) {
            val arabicCapable = typeFiltered.filter {
                it.language.equals("ar", ignoreCase = true) ||
                    it.language.equals("multi", ignoreCase = true) ||
                    it.adapterType == "rest_json"
            }
            if (arabicCapable.isNotEmpty()) return arabicCapable
        }
        return typeFiltered
    }

    /**
     * Known section types map to a hint for getHome, and "live_tv" becomes "live"; any other type
     * yields null.
     */
    private fun sectionCategoryHint(sectionType: String): String? = when (sectionType.lowercase()) {
        "arabic_series" -> "arabic_series"
        "turkish" -> "turkish"
        "anime" -> "anime"
        "live_tv" -> "live"
        "arabic_movies" -> "arabic_movies"
        "foreign_movies" -> "foreign_movies"
        "foreign_series" -> "foreign_series"
        "trending_unified" -> "trending_unified"
        else -> null
    }

    /**
     * Filters home items by section. Series, Turkish and anime sections accept TV and ANIME, movie
     * sections accept MOVIE only, live TV accepts LIVE only, and unknown sections accept
     * everything.
     */
    private fun matchesSectionFilter(mediaType: SeemaMediaType, sectionType: String): Boolean = when (sectionType.lowercase()) {
        "turkish" -> mediaType == SeemaMediaType.TV || mediaType == SeemaMediaType.ANIME
        "arabic_series", "foreign_series" -> mediaType == SeemaMediaType.TV || mediaType == SeemaMediaType.ANIME
        "anime" -> mediaType == SeemaMediaType.ANIME || mediaType == SeemaMediaType.TV
        "live_tv" -> mediaType == SeemaMediaType.LIVE
        "arabic_movies", "foreign_movies" -> mediaType == SeemaMediaType.MOVIE
        else -> true
    }

    private fun isProviderCompatible(provider: SeemaProvider, targetType: SeemaMediaType): Boolean =
        provider.supportedTypes.any { supported -> areTypesCompatible(supported, targetType) }

    /**
     * Compatibility is symmetric: equal types, or TV paired with ANIME in either order.
     */
    private fun areTypesCompatible(a: SeemaMediaType, b: SeemaMediaType): Boolean =
        a == b || (a == SeemaMediaType.TV && b == SeemaMediaType.ANIME) || (a == SeemaMediaType.ANIME && b == SeemaMediaType.TV)

    /**
     * The matcher title prefers titleEn, then titleAr, then displayTitleEn.
     */
    private fun UnifiedMediaCard.toMergeableEntityInput(): MergeableEntityInput = MergeableEntityInput(
        "canonical",
        mediaType = mediaType,
        title = titleEn ?: titleAr ?: displayTitleEn,
        titleAr = titleAr,
        titleEn = titleEn,
        altTitles = altTitles,
        overviewAr = overviewAr,
        overviewEn = overviewEn,
        releaseYear = releaseYear,
        tmdbId = tmdbId,
        imdbId = imdbId,
        posterUrl = posterUrl,
        tmdbPosterHash = tmdbPosterHash,
        rating = rating,
        genres = genres,
        cast = cast,
    )

    /**
     * dataUrl is the URL to fetch streams from; details is set only when a details lookup
     * succeeded.
     */
    private data class ResolvedStreamTarget(
        val dataUrl: String,
        val details: ProviderMediaDetails? = null,
    )

    companion object {
        /** Matches regional non-Arabic dub markers (Hindi, Tamil, ...) in titles. */
        internal val REGIONAL_NON_ARABIC_DUB_RE = Regex(
            "(?i)\\b(hindi|hin|tamil|telugu|malayalam|kannada|bengali|marathi|punjabi|gujarati|bhojpuri|desi|bollywood)\\b",
        )

        // A shared comparator built once with AUTO quality preference.
        val STREAM_RANK_COMPARATOR: Comparator<ProviderStreamLink> =
            streamRankComparator(PreferredPlaybackQuality.AUTO)

        fun isArabicOriginCard(card: UnifiedMediaCard): Boolean {
            // An originalLanguage of "ar", in any case, marks the card as Arabic origin whatever
            // its titles.
            if (card.originalLanguage.equals("ar", true)) {
                return true
            }
            val ar = card.titleAr?.trim().orEmpty()
            val en = card.titleEn?.trim().orEmpty()
            // Checks for characters in the Arabic Unicode block U+0600 to U+06FF; without any, the
            // card is not Arabic origin.
            val hasArabicChars = ar.any { it.code in 0x0600..0x06FF }
            if (!hasArabicChars) {
                return false
            }
            // An Arabic title with no English title, or with an identical one, counts as Arabic
            // origin.
            if (en.isEmpty() || en == ar) {
                return true
            }
            // A distinct English title with Latin letters marks the Arabic title as a
            // translation of a foreign original.
            val enLooksLatin = en.any { (it in 'a'..'z') || (it in 'A'..'Z') }
            // Example: an Arabic titleAr with titleEn "The Message" gives false, while a titleEn
            // without ASCII letters gives true.
            return !enLooksLatin
        }

        // Only surrounding whitespace is removed, so URLs that differ in case or query string stay
        // separate keys.
        fun normalizeStreamUrlKey(url: String): String = url.trim()

        // Merges links that share a normalized URL and returns them in ranking order, so position
        // in the input does not decide the final order.
        fun deduplicateAndRankStreams(
            links: Collection<ProviderStreamLink>,
            preferredQuality: PreferredPlaybackQuality = PreferredPlaybackQuality.AUTO,
        ): List<ProviderStreamLink> {
            val cmp = streamRankComparator(preferredQuality)
            val byUrl = LinkedHashMap<String, ProviderStreamLink>(links.size)
            for (link in links) {
                val key = normalizeStreamUrlKey(link.url)
                val existing = byUrl[key]
                if (existing == null) {
                    byUrl[key] = link
                    continue
                }
                // The better-ranked of the two links is kept and gets both subtitle lists.
                // Example: A ranks ahead with [s1] and B has [s1, s2], so the result is A with
                // [s1, s2].
                val winner = if (cmp.compare(link, existing) < 0) link else existing
                val loser = if (winner === link) existing else link
                val mergedSubs = (winner.subtitles + loser.subtitles).distinctBy { it.url }
                byUrl[key] = winner.copy(subtitles = mergedSubs)
            }
            return byUrl.values.sortedWith(cmp)
        }

        // Ties fall through the chain: RegionalDubRankComparator, then subtitle presence, then
        // quality preference, then origin-language match, then higher source weight. The result is
        // wrapped in SortRankComparator, and display name breaks any remaining tie.
        fun streamRankComparator(
            preferredQuality: PreferredPlaybackQuality = PreferredPlaybackQuality.AUTO,
        ): Comparator<ProviderStreamLink> =
            RegionalDubRankComparator().thenBy { link: ProviderStreamLink ->
                if (link.subtitles.isNotEmpty()) 0 else 1
            }.thenByDescending { link ->
                if (link.subtitles.isNotEmpty()) 1 else 0
            }.thenByPlaybackQualityPreference(preferredQuality)
                .thenByDescending { link ->
                    if (link.isOriginLanguageMatch) 1 else 0
                }
                .thenByDescending { it.sourcePriorityWeight }
                .let(::SortRankComparator)
                .thenBy(ProviderStreamLink::sourceDisplayName)

        /** Orders ties by the distance of each link's quality from [preferredQuality]. */
        private fun Comparator<ProviderStreamLink>.thenByPlaybackQualityPreference(
            preferredQuality: PreferredPlaybackQuality,
        ): Comparator<ProviderStreamLink> = QualityPenaltyComparator(this, preferredQuality)
    }
}

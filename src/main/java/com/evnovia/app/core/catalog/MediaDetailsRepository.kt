/*
 * Loads the full details for one canonical media id by combining the caller's card, the
 * memory-cached card, optional remote canonical data and live provider detail calls. loadDetails
 * first builds a base card with synthesizeBaseCard, then collects provider targets from the
 * binding cache and the base card's bindings. It filters and ranks those targets through the
 * circuit breaker and calls their getDetails concurrently under a timeout. Successful results feed
 * the RRF episode merge and fill only the metadata the base card lacks, and the enriched card plus
 * its recommendations are written back to catalogMemoryCache. Each provider call records success
 * or failure in the shared circuit breaker, which changes filtering and ranking on later calls.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.merge.AudioHint
import com.evnovia.app.core.merge.RankedSourceList
import com.evnovia.app.core.merge.SeemaRrfMerger
import com.evnovia.app.core.merge.SeemaTitleNormalizer
import com.evnovia.app.core.merge.SourceEpisodeInput
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.merge.UnifiedSourceBinding
import com.evnovia.app.core.merge.toMergeableEntityInput
import com.evnovia.app.core.navigation.MediaDeepLinkParser
import com.evnovia.app.core.provider.model.ProviderCastMember
import com.evnovia.app.core.provider.model.ProviderMediaDetails
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import com.evnovia.app.core.provider.registry.BindingCacheRepository
import com.evnovia.app.core.provider.registry.ProviderRegistry
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

/**
 * Fans detail requests out to bound providers that the circuit breaker allows.
 * Merges episodes via RRF, aggregates metadata, and enriches catalog memory cache.
 */
@Singleton
class MediaDetailsRepository(
    private val providerRegistry: ProviderRegistry,
    private val bindingCacheRepository: BindingCacheRepository,
    private val circuitBreaker: SourceCircuitBreaker,
    private val canonicalMediaGateway: CanonicalMediaRemoteGateway,
    private val catalogMemoryCache: CatalogMemoryCache,
    private val urlPolicy: ProviderUrlPolicy = ProviderUrlPolicy.PRODUCTION,
    private val detailsTimeoutMs: Long = DEFAULT_DETAILS_TIMEOUT_MS,
    private val maxDetailProviders: Int = DEFAULT_MAX_DETAIL_PROVIDERS
) {
    /**
     * Provider exceptions and timeouts are caught and counted rather than thrown, so a card is
     * returned even when every provider fails; in that case the card comes from base data alone
     * and partialErrorMessage may be set.
     */
    suspend fun loadDetails(
        canonicalId: String,
        initialCard: UnifiedMediaCard? = null
    ): UnifiedMediaDetails {
        val cachedCard = catalogMemoryCache.get(canonicalId)
        // Reads the active provider list once per call; lookups for the rest of the call use this
        // snapshot.
        val providers = providerRegistry.activeProviders.value
        // If two providers share an id, associateBy keeps the last one. Bindings resolve by
        // sourceId first and fall back to matching sourceKey against internalName.
        val providerById = providers.associateBy(SeemaProvider::id)
        val providerByKey = providers.associateBy(SeemaProvider::internalName)

        // Collects ids of providers whose adapter type equals "cs3_plugin" (ignoring case) and
        // whose binding has a non-blank URL, taken from both the initial and the cached card.
        val cs3ProviderIds = (initialCard?.sourceBindings.orEmpty() + cachedCard?.sourceBindings.orEmpty())
            .mapNotNullTo(mutableSetOf()) { binding ->
                val provider = binding.sourceId?.let(providerById::get)
                    ?: providerByKey[binding.sourceKey]
                provider?.takeIf {
                    it.adapterType.equals("cs3_plugin", ignoreCase = true) &&
                        binding.externalUrl.isNotBlank()
                }?.id
            }
        // A single such binding makes this call skip both the remote canonical fetch and the
        // binding cache lookup.
        val hasCs3Binding = cs3ProviderIds.isNotEmpty()

        // Example: initialCard null and cachedCard present makes the second branch false, but the
        // third branch still fetches, because a null initialCard yields null overviews, which
        // count as blank.
        val remoteCanonical = when {
            hasCs3Binding -> null
            initialCard == null && cachedCard == null -> canonicalMediaGateway.fetchByCanonicalId(canonicalId)
            initialCard?.overviewAr.isNullOrBlank() && initialCard?.overviewEn.isNullOrBlank() -> {
                canonicalMediaGateway.fetchByCanonicalId(canonicalId)
            }
            else -> null
        }

        // Precedence among the seeds is initialCard, then cachedCard, then remoteCanonical.
        val baseCard = synthesizeBaseCard(
            canonicalId = canonicalId,
            initialCard = initialCard,
            cachedCard = cachedCard,
            remoteCanonical = remoteCanonical
        )

        val cachedBindings = if (hasCs3Binding) emptyList() else bindingCacheRepository.getBindings(canonicalId)
        // Keyed by provider id, so each provider is called at most once. Cached bindings are
        // inserted first, so they take precedence over card bindings for the same provider.
        val targets = LinkedHashMap<String, Pair<SeemaProvider, UnifiedSourceBinding>>()
        cachedBindings.forEach { rec ->
            val provider = providerById[rec.sourceId] ?: return@forEach
            if (rec.externalUrl.isBlank()) return@forEach
            // priorityWeight comes from the current provider, not from the stored record.
            targets[provider.id] = provider to UnifiedSourceBinding(
                sourceKey = provider.internalName,
                sourceId = provider.id,
                externalUrl = rec.externalUrl,
                externalId = rec.externalId,
                confidenceScore = rec.confidenceScore,
                matchMethod = rec.matchMethod,
                priorityWeight = provider.priorityWeight
            )
        }

        // Card bindings only add providers that the cache did not already supply.
        baseCard.sourceBindings.forEach { binding ->
            val provider = binding.sourceId?.let(providerById::get) ?: providerByKey[binding.sourceKey]
                ?: return@forEach
            if (!targets.containsKey(provider.id) && binding.externalUrl.isNotBlank()) {
                // Rewrites sourceKey and sourceId so the binding matches the provider it resolved
                // to, even when it matched only by key.
                targets[provider.id] = provider to binding.copy(
                    sourceKey = provider.internalName,
                    sourceId = provider.id,
                    priorityWeight = provider.priorityWeight
                )
            }
        }

        // Example: five targets, one blocked by allowRequest, and effective weights 5, 3, 8, 1 for
        // the rest; with the default limit of 3, the providers weighted 8, 5 and 3 are called. The
        // sort is stable, so equal weights keep insertion order.
        val sortedTargets = targets.values
            .filter { (provider, _) ->
                circuitBreaker.allowRequest(provider.id)
            }
            .sortedByDescending { (provider, _) ->
                circuitBreaker.effectivePriorityWeight(
                    sourceId = provider.id,
                    basePriorityWeight = provider.priorityWeight
                )
            }
            .take(maxDetailProviders)

        val outcomes = coroutineScope {
            sortedTargets.map { (provider, binding) ->
                async {
                    // Exceptions are caught here per provider, including the
                    // TimeoutCancellationException from withTimeout, so one slow or throwing
                    // provider does not cancel its siblings in coroutineScope. A null result counts
                    // as a failed source without an error message.
                    val startedAt = System.currentTimeMillis()
                    // If the surrounding coroutine is cancelled, the ensureActive call in
                    // onFailure rethrows before recordFailure, so a caller's cancellation is not
                    // charged to the provider. A withTimeout expiry leaves the scope active and is
                    // recorded as a failure.
                    runCatching {
                        withTimeout(detailsTimeoutMs) {
                            provider.getDetails(binding.externalUrl)
                        }
                    }.fold(
                        onSuccess = { details ->
                            circuitBreaker.recordSuccess(provider.id, System.currentTimeMillis() - startedAt)
                            ProviderDetailsOutcome(
                                provider = provider,
                                binding = binding,
                                details = details
                            )
                        },
                        onFailure = { throwable ->
                            ensureActive()
                            circuitBreaker.recordFailure(
                                sourceId = provider.id,
                                errorMessage = throwable.message,
                                latencyMs = System.currentTimeMillis() - startedAt
                            )
                            ProviderDetailsOutcome(
                                provider = provider,
                                binding = binding,
                                details = null,
                                errorMessage = throwable.message ?: throwable.javaClass.simpleName
                            )
                        }
                    )
                }
            }.awaitAll()
        }

        // failedSourceCount includes both thrown failures and null detail results.
        val successfulOutcomes = outcomes.filter { it.details != null }
        val failedSourceCount = outcomes.count { it.details == null }

        // Each successful provider contributes one flat list of episodes across all its seasons,
        // weighted by its current effective priority rather than its base weight.
        val mergedEpisodes = SeemaRrfMerger.mergeUnifiedEpisodes(
            successfulOutcomes.map { outcome ->
                val priority = circuitBreaker.effectivePriorityWeight(
                    sourceId = outcome.provider.id,
                    basePriorityWeight = outcome.provider.priorityWeight
                )
                // details is non-null here because of the filter above.
                outcome.details!!.seasons.flatMap { season ->
                    season.episodes.map { episode ->
                        SourceEpisodeInput(
                            sourceKey = outcome.provider.internalName,
                            sourceId = outcome.provider.id,
                            priorityWeight = priority,
                            seasonNumber = episode.seasonNumber,
                            episodeNumber = episode.episodeNumber,
                            externalUrl = episode.externalUrl,
                            externalId = episode.externalId,
                            titleAr = episode.titleAr,
                            titleEn = episode.titleEn,
                            overviewAr = episode.overview?.takeIf {
                                // The comparison is exact and case-sensitive. Only a provider
                                // language of exactly "ar" routes the episode overview to the
                                // Arabic field; every other value routes it to English.
                                outcome.provider.language == "ar"
                            },
                            overviewEn = episode.overview?.takeIf {
                                outcome.provider.language != "ar"
                            },
                            stillUrl = episode.thumbnailUrl,
                            thumbnailHeaders = episode.thumbnailHeaders,
                            airDate = episode.airDate,
                            runtimeMinutes = episode.runtimeMinutes,
                            audioHint = resolveAudioHint(
                                isDubbed = episode.isDubbed,
                                isSubbed = episode.isSubbed,
                                titleAr = episode.titleAr,
                                titleEn = episode.titleEn
                            )
                        )
                    }
                }
            }
        )

        // Copies each provider's playable episode URL onto its target binding. The lookup finds
        // the entry because every outcome came from targets.
        successfulOutcomes.forEach { outcome ->
            val playableUrl = outcome.details?.playableEpisodeRef?.externalUrl?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: return@forEach
            val current = targets[outcome.provider.id] ?: return@forEach
            targets[outcome.provider.id] = current.first to current.second.copy(playableUrl = playableUrl)
        }

        // The order follows sortedTargets, so every first-non-null fallback below prefers the
        // provider with the higher effective priority.
        val providerDetails = successfulOutcomes.mapNotNull { it.details }
        // Resolved target bindings go first, so they win ties against the base card's bindings for
        // the same key.
        val bestBindings = buildCombinedBindings(
            existing = baseCard.sourceBindings,
            resolved = targets.values.map { it.second }
        )

        // The base card URL is listed first, but any TMDB image path among the candidates still
        // wins over it.
        val bestPoster = pickBestImageUrl(listOf(baseCard.posterUrl) + providerDetails.map { it.posterUrl })
        val bestBackdrop = pickBestImageUrl(listOf(baseCard.backdropUrl) + providerDetails.map { it.backdropUrl })
        // Headers come from the base card if it has any, otherwise from the first provider that
        // has them.
        val bestPosterHeaders = baseCard.posterHeaders.ifEmpty {
            providerDetails.firstOrNull { it.posterHeaders.isNotEmpty() }?.posterHeaders.orEmpty()
        }
        val bestLogo = pickBestImageUrl(listOf(baseCard.logoUrl) + providerDetails.map { it.logoUrl })
        // Takes the first candidate, base card first, that passes HTTPS-only validation.
        val bestTrailer = listOf(baseCard.trailerUrl)
            .plus(providerDetails.map { it.trailerUrl })
            .firstNotNullOfOrNull(::validateTrailerHttpsUrl)

        val bestArTitle = baseCard.titleAr?.takeIf { it.isNotBlank() }
            ?: providerDetails.firstNotNullOfOrNull { it.titleAr?.takeIf(String::isNotBlank) }
        val bestEnTitle = baseCard.titleEn?.takeIf { it.isNotBlank() }
            ?: providerDetails.firstNotNullOfOrNull { it.titleEn?.takeIf(String::isNotBlank) }
        val bestArOverview = baseCard.overviewAr?.takeIf { it.isNotBlank() }
            ?: providerDetails.firstNotNullOfOrNull { it.overviewAr?.takeIf(String::isNotBlank) }
        val bestEnOverview = baseCard.overviewEn?.takeIf { it.isNotBlank() }
            ?: providerDetails.firstNotNullOfOrNull { it.overviewEn?.takeIf(String::isNotBlank) }

        // Trims, drops empty entries and removes duplicates ignoring case, keeping the first
        // spelling. Example: "Drama" followed by " drama" gives just "Drama".
        val mergedGenres = (baseCard.genres + providerDetails.flatMap { it.genres })
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinctBy { it.lowercase() }
        val mergedCast = (baseCard.cast + providerDetails.flatMap { it.cast })
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinctBy { it.lowercase() }
        // Provider members are merged ahead of the base card's; the merged plain-name cast is used
        // only if no structured members exist.
        val mergedCastMembers = mergeCastMembers(
            existing = baseCard.castMembers,
            incoming = providerDetails.flatMap { it.castMembers },
            fallbackNames = mergedCast
        )
        val mergedAltTitles = (baseCard.altTitles + providerDetails.flatMap { it.altTitles })
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinctBy { it.lowercase() }

        // Base card metadata wins; provider details only fill the gaps.
        val bestRating = baseCard.rating ?: providerDetails.firstNotNullOfOrNull { it.rating }
        val bestYear = baseCard.releaseYear ?: providerDetails.firstNotNullOfOrNull { it.releaseYear }
        val bestTmdbId = baseCard.tmdbId ?: providerDetails.firstNotNullOfOrNull { it.tmdbId }
        val bestImdbId = baseCard.imdbId ?: providerDetails.firstNotNullOfOrNull { it.imdbId }
        // Provider languages are trimmed and lowercased before use, while the base card's value is
        // taken as it is.
        val bestOriginalLanguage = baseCard.originalLanguage ?: providerDetails
            .firstNotNullOfOrNull { it.originalLanguage?.trim()?.lowercase()?.takeIf(String::isNotEmpty) }
        // A zero or negative runtime counts as missing, both on the base card and in provider
        // details.
        val bestRuntimeMinutes = baseCard.runtimeMinutes?.takeIf { it > 0 }
            ?: providerDetails.firstNotNullOfOrNull { it.runtimeMinutes?.takeIf { minutes -> minutes > 0 } }

        // Example: a base card typed MOVIE with merged episodes takes the first non-movie type a
        // provider reports, or TV if every provider says MOVIE.
        val inferredMediaType = if (baseCard.mediaType == SeemaMediaType.MOVIE && mergedEpisodes.isNotEmpty()) {
            providerDetails.firstOrNull { it.mediaType != SeemaMediaType.MOVIE }?.mediaType ?: SeemaMediaType.TV
        } else {
            baseCard.mediaType
        }

        // Each display title falls back to the other language before the base card's display
        // title.
        val displayTitlePreferred = bestArTitle ?: bestEnTitle ?: baseCard.displayTitleAr
        val displayEnTitlePreferred = bestEnTitle ?: bestArTitle ?: baseCard.displayTitleEn

        // sourceCount is the number of distinct source keys but never drops below the base count.
        // Example: keys a, a, b give 2; with a base count of 3 the result stays 3.
        val enrichedCard = baseCard.copy(
            mediaType = inferredMediaType,
            tmdbId = bestTmdbId,
            imdbId = bestImdbId,
            titleAr = bestArTitle,
            titleEn = bestEnTitle,
            displayTitleAr = displayTitlePreferred,
            displayTitleEn = displayEnTitlePreferred,
            overviewAr = bestArOverview,
            overviewEn = bestEnOverview,
            posterUrl = bestPoster,
            backdropUrl = bestBackdrop,
            logoUrl = bestLogo,
            trailerUrl = bestTrailer,
            releaseYear = bestYear,
            rating = bestRating,
            genres = mergedGenres,
            altTitles = mergedAltTitles,
            cast = mergedCast,
            castMembers = mergedCastMembers,
            sourceCount = bestBindings.map { it.sourceKey }.toSet().size.coerceAtLeast(baseCard.sourceCount),
            sourceBindings = bestBindings,
            posterHeaders = bestPosterHeaders,
            originalLanguage = bestOriginalLanguage,
            runtimeMinutes = bestRuntimeMinutes
        )
        // The card is stored before recommendations are built; the fallback path reads the cache
        // snapshot but filters this card out by id.
        catalogMemoryCache.put(enrichedCard)

        // Recommendation lists carry each provider's base priorityWeight, unlike episodes, which
        // use the effective weight.
        val rrfRecommendations = successfulOutcomes.mapNotNull { outcome ->
            val recommendations = outcome.details?.recommendations.orEmpty()
            if (recommendations.isEmpty()) {
                null
            } else {
                RankedSourceList(
                    sourceKey = outcome.provider.internalName,
                    sourceId = outcome.provider.id,
                    priorityWeight = outcome.provider.priorityWeight,
                    items = recommendations.map { it.toMergeableEntityInput() }
                )
            }
        }
        // The RRF result excludes the card itself and keeps at most 18 entries. Cache-based
        // fallback is used only when no provider returned any recommendations.
        val mergedRecommendations = if (rrfRecommendations.isNotEmpty()) {
            SeemaRrfMerger.computeRrfRanking(rrfRecommendations)
                .filterNot { it.canonicalId == enrichedCard.canonicalId }
                .take(18)
        } else {
            buildFallbackRecommendations(enrichedCard)
        }
        // Recommended cards are cached so they can be shown without another fetch.
        catalogMemoryCache.putAll(mergedRecommendations)

        val nextEpisodeToAir = providerDetails.firstNotNullOfOrNull { it.nextEpisodeToAir }
        val seriesStatus = providerDetails.firstNotNullOfOrNull {
            it.seriesStatus?.takeIf(String::isNotBlank)
        }

        // nextAiringEpochMs is the earliest of every provider epoch and the parsed air date of the
        // next episode. Example: provider values 2000 and 1500 and a parsed date of 1800 give
        // 1500.
        return UnifiedMediaDetails(
            card = enrichedCard,
            episodes = mergedEpisodes,
            recommendations = mergedRecommendations,
            nextAiringEpochMs = providerDetails.mapNotNull { it.nextAiringEpochMs }
                .plus(nextEpisodeToAir?.airDate?.let(SeemaDateUtils::parseDateOnlyUtcEpochMs))
                .filterNotNull()
                .minOrNull(),
            seriesStatus = seriesStatus,
            inProduction = providerDetails.any { it.inProduction },
            nextEpisodeToAir = nextEpisodeToAir,
            boundSourceNames = targets.values.map { it.first.displayName }
                .distinct()
                .ifEmpty { bestBindings.map { binding -> binding.sourceKey }.distinct() },
            loadedSourceCount = successfulOutcomes.size,
            failedSourceCount = failedSourceCount,
            partialErrorMessage = if (successfulOutcomes.isEmpty() && outcomes.any { it.errorMessage != null }) {
                // Set only when no provider succeeded and at least one failure produced a message;
                // otherwise the error is left out.
                outcomes.firstNotNullOfOrNull { it.errorMessage }
            } else {
                null
            }
        )
    }

    /**
     * Returns null for null or blank input and whenever the policy's validation throws, so
     * rejected URLs, including plain HTTP ones, become null.
     */
    fun validateTrailerHttpsUrl(rawUrl: String?): String? {
        if (rawUrl.isNullOrBlank()) return null
        return runCatching {
            urlPolicy.validateUrl(rawUrl.trim(), allowHttp = false).toString()
        }.getOrNull()
    }

    /**
     * Merges the available seed cards field by field, with earlier seeds winning. With no seeds at
     * all, it builds a minimal card from the id alone.
     */
    private fun synthesizeBaseCard(
        canonicalId: String,
        initialCard: UnifiedMediaCard?,
        cachedCard: UnifiedMediaCard?,
        remoteCanonical: UnifiedMediaCard?
    ): UnifiedMediaCard {
        val seed = listOfNotNull(initialCard, cachedCard, remoteCanonical)
        if (seed.isEmpty()) {
            // The fallback title is the text after the last colon, with underscores turned into
            // spaces and the first letter capitalized. Example: "tv:some_show" becomes "Some
            // show".
            val mediaType = MediaDeepLinkParser.inferMediaTypeFromCanonicalId(canonicalId)
            val fallbackTitle = canonicalId.substringAfterLast(':').replace('_', ' ').replaceFirstChar {
                it.uppercase()
            }
            return UnifiedMediaCard(
                canonicalId = canonicalId,
                mediaType = mediaType,
                displayTitleAr = fallbackTitle,
                displayTitleEn = fallbackTitle
            )
        }

        val primary = seed.first()
        // Bindings are deduplicated by source key plus external URL, keeping the first occurrence.
        val mergedBindings = seed.flatMap { it.sourceBindings }
            .distinctBy { "${it.sourceKey}::${it.externalUrl}" }

        val bestArTitle = seed.firstNotNullOfOrNull { it.titleAr?.takeIf(String::isNotBlank) }
        val bestEnTitle = seed.firstNotNullOfOrNull { it.titleEn?.takeIf(String::isNotBlank) }
        val canonicalTmdb = seed.firstNotNullOfOrNull { it.tmdbId }
        val canonicalImdb = seed.firstNotNullOfOrNull { it.imdbId }
        // Display titles prefer real titles from any seed over the primary seed's display strings.
        val displayAr = bestArTitle ?: bestEnTitle ?: primary.displayTitleAr
        val displayEn = bestEnTitle ?: bestArTitle ?: primary.displayTitleEn
        val overviewAr = seed.firstNotNullOfOrNull { it.overviewAr?.takeIf(String::isNotBlank) }
        val overviewEn = seed.firstNotNullOfOrNull { it.overviewEn?.takeIf(String::isNotBlank) }
        // Uses the same TMDB-first rule as loadDetails, so a later seed's TMDB image beats an
        // earlier seed's other URL.
        val posterUrl = pickBestImageUrl(seed.map { it.posterUrl })
        val backdropUrl = pickBestImageUrl(seed.map { it.backdropUrl })
        val posterHeaders = seed.firstOrNull { it.posterHeaders.isNotEmpty() }?.posterHeaders.orEmpty()
        val logoUrl = pickBestImageUrl(seed.map { it.logoUrl })
        // The trailer is not validated here; loadDetails validates it when choosing bestTrailer.
        val trailerUrl = seed.firstNotNullOfOrNull { it.trailerUrl?.takeIf(String::isNotBlank) }
        val releaseYear = seed.firstNotNullOfOrNull { it.releaseYear }
        val rating = seed.firstNotNullOfOrNull { it.rating }
        // Genres and cast are deduplicated ignoring case but not trimmed here; loadDetails trims
        // them later.
        val genres = seed.flatMap { it.genres }.distinctBy { it.lowercase() }
        val cast = seed.flatMap { it.cast }.distinctBy { it.lowercase() }
        // Passing no incoming or fallback names only deduplicates the seed members and caps them
        // at 18.
        val castMembers = mergeCastMembers(
            existing = seed.flatMap { it.castMembers },
            incoming = emptyList(),
            fallbackNames = emptyList()
        )
        val altTitles = seed.flatMap { it.altTitles }.distinctBy { it.lowercase() }

        // All fields not overridden here, such as mediaType, come from the first seed.
        return primary.copy(
            canonicalId = canonicalId,
            tmdbId = canonicalTmdb,
            imdbId = canonicalImdb,
            titleAr = bestArTitle,
            titleEn = bestEnTitle,
            displayTitleAr = displayAr,
            displayTitleEn = displayEn,
            overviewAr = overviewAr,
            overviewEn = overviewEn,
            posterUrl = posterUrl,
            backdropUrl = backdropUrl,
            logoUrl = logoUrl,
            trailerUrl = trailerUrl,
            releaseYear = releaseYear,
            rating = rating,
            genres = genres,
            altTitles = altTitles,
            cast = cast,
            castMembers = castMembers,
            sourceCount = mergedBindings.map { it.sourceKey }.toSet().size.coerceAtLeast(primary.sourceCount),
            sourceBindings = mergedBindings,
            posterHeaders = posterHeaders
        )
    }

    /**
     * Merges bindings on the key source key plus external URL and returns them sorted by
     * confidence, then by priority weight, both descending.
     */
    private fun buildCombinedBindings(
        existing: List<UnifiedSourceBinding>,
        resolved: List<UnifiedSourceBinding>
    ): List<UnifiedSourceBinding> {
        val merged = LinkedHashMap<String, UnifiedSourceBinding>()
        (resolved + existing).forEach { binding ->
            val key = "${binding.sourceKey}::${binding.externalUrl}"
            val existingEntry = merged[key]
            merged[key] = if (existingEntry == null) {
                binding
            } else {
                // The comparison is strict, so on equal confidence the earlier binding (resolved
                // before existing) is kept. A playable URL is taken from whichever of the pair has
                // one, so it is never lost. Example: resolved confidence 0.7 with playableUrl and
                // existing 0.9 without it yields the 0.9 binding carrying that URL.
                val preferred = if (binding.confidenceScore > existingEntry.confidenceScore) binding else existingEntry
                preferred.copy(
                    playableUrl = preferred.playableUrl?.takeIf(String::isNotBlank)
                        ?: existingEntry.playableUrl?.takeIf(String::isNotBlank)
                        ?: binding.playableUrl?.takeIf(String::isNotBlank)
                )
            }
        }
        return merged.values.sortedWith(
            compareByDescending<UnifiedSourceBinding> { it.confidenceScore }
                .thenByDescending { it.priorityWeight }
        )
    }

    private fun buildFallbackRecommendations(
        card: UnifiedMediaCard
    ): List<UnifiedMediaCard> {
        // Lowercased genres of the card, used for case-insensitive overlap counting; duplicate
        // genres on a candidate are each counted.
        val sourceGenres = card.genres.map(String::lowercase).toHashSet()
        return catalogMemoryCache.snapshotAll()
            .asSequence()
            .filter { it.canonicalId != card.canonicalId }
            .map { candidate ->
                val genreOverlap = candidate.genres.count { it.lowercase() in sourceGenres }
                val typeBoost = if (candidate.mediaType == card.mediaType) 2 else 0
                // Each candidate genre shared with the card scores 3, and the same media type adds
                // 2. Two shared genres plus the same type give 8. A same-type candidate with no
                // shared genre still scores 2 and qualifies. Ties go to the higher rating (a
                // missing one counts as -1.0), then to the candidate with more bindings, and at
                // most 12 are kept.
                val score = genreOverlap * 3 + typeBoost
                score to candidate
            }
            .filter { it.first > 0 }
            .sortedWith(
                compareByDescending<Pair<Int, UnifiedMediaCard>> { it.first }
                    .thenByDescending { it.second.rating ?: -1.0 }
                    .thenByDescending { it.second.sourceBindings.size }
            )
            .take(12)
            .map { it.second }
            .toList()
    }

    /**
     * Ignores null and blank entries, returns the first URL containing the TMDB image path if
     * there is one, otherwise the first remaining URL, and returns null for an empty list.
     */
    private fun pickBestImageUrl(urls: List<String?>): String? {
        val cleaned = urls.mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
        return cleaned.firstOrNull { it.contains("image.tmdb.org/t/p/") } ?: cleaned.firstOrNull()
    }

    /**
     * Members are keyed by role plus name, both lowercased. The first occurrence keeps its fields,
     * and later duplicates only fill a missing id, character or profile URL. Because incoming is
     * merged first, provider data wins over existing data.
     */
    private fun mergeCastMembers(
        existing: List<ProviderCastMember>,
        incoming: List<ProviderCastMember>,
        fallbackNames: List<String>
    ): List<ProviderCastMember> {
        val merged = LinkedHashMap<String, ProviderCastMember>()
        (incoming + existing).forEach { member ->
            val name = member.name.trim()
            if (name.isEmpty()) return@forEach
            val key = "${member.role.lowercase()}:${name.lowercase()}"
            val current = merged[key]
            merged[key] = when (current) {
                null -> member.copy(name = name)
                else -> current.copy(
                    id = current.id ?: member.id,
                    character = current.character?.takeIf(String::isNotBlank) ?: member.character,
                    profileUrl = current.profileUrl?.takeIf(String::isNotBlank) ?: member.profileUrl
                )
            }
        }
        // Plain names become members only when no structured member survived, so the two lists are
        // never mixed.
        if (merged.isEmpty() && fallbackNames.isNotEmpty()) {
            fallbackNames.forEach { name ->
                val cleanName = name.trim()
                if (cleanName.isNotEmpty()) {
                    merged["cast:${cleanName.lowercase()}"] = ProviderCastMember(name = cleanName)
                }
            }
        }
        // Returns at most 18 members, in first-seen order.
        return merged.values.take(18)
    }

    /**
     * The explicit dubbed flag wins over the subbed flag. Without either, the hint is taken from
     * normalizing the joined titles, and null is returned when both titles are missing or blank.
     */
    private fun resolveAudioHint(
        isDubbed: Boolean,
        isSubbed: Boolean,
        titleAr: String?,
        titleEn: String?
    ): AudioHint? {
        return when {
            isDubbed -> AudioHint.DUBBED
            isSubbed -> AudioHint.SUBBED
            else -> {
                val source = listOfNotNull(titleAr, titleEn).joinToString(" ")
                if (source.isBlank()) null else SeemaTitleNormalizer.extractAndNormalizeMediaTitle(source).audioHint
            }
        }
    }

    companion object {
        /**
         * Per-provider limit, in milliseconds, for a single getDetails call.
         */
        const val DEFAULT_DETAILS_TIMEOUT_MS = 15_000L
        /**
         * Upper limit on the number of providers called for each loadDetails request.
         */
        const val DEFAULT_MAX_DETAIL_PROVIDERS = 3
    }

    /**
     * The injected constructor takes urlPolicy from injection but always uses the default timeout
     * and provider limit; other values can be set only through the primary constructor.
     */
    @Inject
    constructor(
        providerRegistry: ProviderRegistry,
        bindingCacheRepository: BindingCacheRepository,
        circuitBreaker: SourceCircuitBreaker,
        canonicalMediaGateway: CanonicalMediaRemoteGateway,
        catalogMemoryCache: CatalogMemoryCache,
        urlPolicy: ProviderUrlPolicy
    ) : this(
        providerRegistry = providerRegistry,
        bindingCacheRepository = bindingCacheRepository,
        circuitBreaker = circuitBreaker,
        canonicalMediaGateway = canonicalMediaGateway,
        catalogMemoryCache = catalogMemoryCache,
        urlPolicy = urlPolicy,
        detailsTimeoutMs = DEFAULT_DETAILS_TIMEOUT_MS,
        maxDetailProviders = DEFAULT_MAX_DETAIL_PROVIDERS
    )
}

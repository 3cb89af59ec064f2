package com.evnovia.app.core.cs3

import android.util.Log
import com.elvarex.cloudstream3.AnimeLoadResponse
import com.elvarex.cloudstream3.AnimeSearchResponse
import com.elvarex.cloudstream3.DubStatus
import com.elvarex.cloudstream3.Episode
import com.elvarex.cloudstream3.EpisodeResponse
import com.elvarex.cloudstream3.HomePageList
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LiveSearchResponse
import com.elvarex.cloudstream3.LiveStreamLoadResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.LoadResponse.Companion.getImdbId
import com.elvarex.cloudstream3.LoadResponse.Companion.getTMDbId
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.MovieLoadResponse
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.Score
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TorrentLoadResponse
import com.elvarex.cloudstream3.TorrentSearchResponse
import com.elvarex.cloudstream3.TvSeriesLoadResponse
import com.elvarex.cloudstream3.TvSeriesSearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.Qualities
import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import com.evnovia.app.core.merge.SeemaTitleNormalizer
import com.evnovia.app.core.provider.model.ProviderEpisode
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderException
import com.evnovia.app.core.provider.model.ProviderHomePage
import com.evnovia.app.core.provider.model.ProviderHomeRow
import com.evnovia.app.core.provider.model.ProviderMediaDetails
import com.evnovia.app.core.provider.model.ProviderSearchPage
import com.evnovia.app.core.provider.model.ProviderSeason
import com.evnovia.app.core.provider.model.ProviderSourceItem
import com.evnovia.app.core.provider.model.ProviderStreamBundle
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderStreamQuality
import com.evnovia.app.core.provider.model.ProviderStreamType
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaProvider
import com.elvarex.cloudstream3.fixUrlNull
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wraps a single instantiated CloudStream3 [MainAPI] into a Seema [SeemaProvider].
 *
 * Callers only see Seema-owned types — never [SearchResponse], [LoadResponse], [Episode],
 * [ExtractorLink] or any other CloudStream3 model.
 *
 * Concurrency rules:
 *  - All plugin calls are dispatched to [ioDispatcher].
 *  - Home categories of non-sequential plugins are fetched concurrently with a bounded fan-out.
 *  - Failures from individual categories are isolated and never abort the rest of the page.
 *  - `loadLinks` callbacks fan into synchronized lists — plugins may deliver links /
 *    subtitles on arbitrary threads.
 */
class Cs3MainApiAdapter(
    val source: PublicManagedSourceDto,
    val mainApi: MainAPI,
    override val id: String = source.id,
    override val internalName: String = source.internalName,
    override val displayName: String = source.displayName.ifBlank { mainApi.name },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    /**
     * Optional in-memory cookie store. When present, its cookies for a link's URL are attached
     * as a `Cookie:` header to every link the plugin emits that does not already carry one.
     */
    private val cookieJar: Cs3InMemoryCookieJar? = null,
) : SeemaProvider {

    override val adapterType: String = "cs3_plugin"

    override val language: String = source.language.ifBlank { mainApi.lang.ifBlank { "" } }

    override val priorityWeight: Double = source.priorityWeight

    override val supportedTypes: Set<SeemaMediaType> by lazy {
        val mapped = mainApi.supportedTypes
            .mapNotNull { mapTvTypeOrNull(it) }
            .toSet()
        if (mapped.isNotEmpty()) mapped
        else source.tvTypes.mapNotNull { SeemaMediaType.fromWireOrNull(it) }.toSet()
            .ifEmpty { setOf(SeemaMediaType.MOVIE, SeemaMediaType.TV) }
    }

    /** Per-slot result of a single main-page fetch (success or failure). */
    private data class PageOutcome(
        val index: Int,
        val mp: MainPageData,
        val response: HomePageResponse?,
        val error: Throwable? = null,
    )

    // ------------------------------------------------------------------
    // INCREMENTAL HOME STREAM
    // ------------------------------------------------------------------
    /**
     * Emits `(originalMainPageIndex, rows)` pairs the moment each category finishes so the UI
     * can progressively render. The originalMainPageIndex lets the caller re-order rows back
     * into plugin declaration order once everything has settled.
     *
     *  - Each category is capped by [HOME_CATEGORY_TIMEOUT_MS].
     *  - Per-category error isolation — one timeout/failure never hides the others.
     *  - Throws if EVERY category failed, but only after the flow has fully completed —
     *    any rows that did trickle in have already been delivered.
     */
    fun streamHomeRows(page: Int = 1): Flow<Pair<Int, List<ProviderHomeRow>>> = channelFlow {
        val pages = mainApi.mainPage
        if (pages.isEmpty()) return@channelFlow
        if (pages.all { it.name.isBlank() && it.data.isBlank() } && !mainApi.hasMainPage) return@channelFlow
        val successful = AtomicInteger(0)
        val lastError = AtomicReference<Throwable?>(null)
        if (mainApi.sequentialMainPage) {
            val delayMs = mainApi.sequentialMainPageDelay.coerceIn(0L, MAX_SEQUENTIAL_DELAY_MS)
            pages.forEachIndexed { idx, mp ->
                if (idx > 0 && delayMs > 0) delay(delayMs)
                fetchAndEmitPage(successful, this, lastError, page, idx, mp)
            }
        } else {
            val sem = Semaphore(MAX_STREAM_HOME_CONCURRENCY)
            coroutineScope {
                pages.forEachIndexed { idx, mp ->
                    launch {
                        sem.withPermit {
                            fetchAndEmitPage(successful, this@channelFlow, lastError, page, idx, mp)
                        }
                    }
                }
            }
        }
        if (successful.get() == 0) {
            lastError.get()?.let { throw ProviderException(it.message ?: it.javaClass.simpleName, it) }
        }
    }.flowOn(ioDispatcher)

    /** Fetches a single category and emits its non-empty rows; isolated error handling. */
    private suspend fun fetchAndEmitPage(
        successful: AtomicInteger,
        scope: ProducerScope<Pair<Int, List<ProviderHomeRow>>>,
        lastError: AtomicReference<Throwable?>,
        page: Int,
        idx: Int,
        mp: MainPageData,
    ) {
        try {
            val response = withTimeoutOrNull(HOME_CATEGORY_TIMEOUT_MS) {
                val request = MainPageRequest(
                    name = mp.name,
                    data = mp.data,
                    horizontalImages = mp.horizontalImages,
                )
                mainApi.getMainPage(page, request)
            }
            if (response != null) {
                successful.incrementAndGet()
                val mapped = mapHomePageLists(response, mp, idx)
                if (mapped.isNotEmpty()) scope.send(idx to mapped)
            } else {
                lastError.compareAndSet(
                    null,
                    ProviderException("Category '${mp.name}' timed out after ${HOME_CATEGORY_TIMEOUT_MS}ms"),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            logCs3Diag("streamHomeRows($internalName/${mp.name}) failed", t)
            lastError.compareAndSet(null, t)
        }
    }

    // ------------------------------------------------------------------
    // HOME
    // ------------------------------------------------------------------
    override suspend fun getHome(page: Int, category: String?): ProviderHomePage = withContext(ioDispatcher) {
        // Respects plugin-declared `sequentialMainPage`: such plugins are fetched one
        // category at a time with the (clamped) declared delay; all others are fetched in
        // parallel, bounded by a semaphore.
        val pages = mainApi.mainPage
        if (pages.isEmpty()) return@withContext ProviderHomePage(emptyList(), false)

        // A single blank placeholder page on a plugin without a home page means "no home page".
        if (pages.all { it.name.isBlank() && it.data.isBlank() } && !mainApi.hasMainPage) {
            return@withContext ProviderHomePage(emptyList(), false)
        }

        // Per-category drill-down: when [category] is non-blank the caller wants ONLY the
        // rows for a single matched main-page slot (see [findMatchingMainPage]). Unmatched
        // categories return `(emptyList, hasNext=false)` rather than throwing.
        if (!category.isNullOrBlank()) {
            val trimmed = category.trim()
            val match = findMatchingMainPage(pages, trimmed)
                ?: return@withContext ProviderHomePage(emptyList(), false)
            val (mpIndex, mp) = match
            val req = MainPageRequest(mp.name, mp.data, mp.horizontalImages)
            val response = mainApi.getMainPage(page, req)
                ?: return@withContext ProviderHomePage(emptyList(), false)
            return@withContext ProviderHomePage(
                rows = mapHomePageLists(response, mp, mpIndex),
                hasNextPage = response.hasNext,
            )
        }

        val outcomes: List<PageOutcome> = if (mainApi.sequentialMainPage) {
            val outs = mutableListOf<PageOutcome>()
            val delayMs = mainApi.sequentialMainPageDelay.coerceIn(0L, MAX_SEQUENTIAL_DELAY_MS)
            pages.forEachIndexed { i, mp ->
                if (i > 0 && delayMs > 0) delay(delayMs)
                outs += try {
                    val request = MainPageRequest(mp.name, mp.data, mp.horizontalImages)
                    PageOutcome(i, mp, mainApi.getMainPage(page, request))
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    PageOutcome(i, mp, null, t)
                }
            }
            outs
        } else {
            val sem = Semaphore(MAX_HOME_CONCURRENCY)
            // coroutineScope (not supervisorScope) is intentional: every async branch is
            // already wrapped in try/catch by fetchPageOutcome, so only cancellation propagates.
            coroutineScope {
                pages.mapIndexed { index, mp ->
                    async {
                        sem.withPermit { fetchPageOutcome(index, mp, page) }
                    }
                }.awaitAll()
            }
        }
        // Preserve plugin-declared order after concurrent fetch.
        val ordered = outcomes.sortedBy { it.index }
        val successCount = ordered.count { it.error == null }
        if (successCount == 0) {
            // Don't swallow a 100% outage — surface the first failure.
            val firstErr = ordered.firstNotNullOfOrNull { it.error }
            if (firstErr != null) throw ProviderException(firstErr.message ?: firstErr.javaClass.simpleName, firstErr)
        }
        val rows = ordered.flatMap { oc -> oc.response?.let { mapHomePageLists(it, oc.mp, oc.index) }.orEmpty() }
        ProviderHomePage(rows = rows, hasNextPage = rows.any { it.hasNextPage })
    }

    /** Fetches a single main-page slot, isolating failures so one bad category never aborts the rest. */
    private suspend fun fetchPageOutcome(
        index: Int,
        mp: MainPageData,
        page: Int,
    ): PageOutcome {
        // Per-category timeout: a single stalled plugin row cannot block the entire home.
        return try {
            withTimeoutOrNull(HOME_CATEGORY_TIMEOUT_MS) {
                val request = MainPageRequest(
                    name = mp.name,
                    data = mp.data,
                    horizontalImages = mp.horizontalImages,
                )
                PageOutcome(
                    index = index,
                    mp = mp,
                    response = mainApi.getMainPage(page, request),
                    error = null,
                )
            } ?: PageOutcome(
                index = index,
                mp = mp,
                response = null,
                error = ProviderException("Category '${mp.name}' timed out after ${HOME_CATEGORY_TIMEOUT_MS}ms"),
            )
        } catch (ce: CancellationException) {
            throw ce  // Never swallow cooperative cancellation — let the parent unwind.
        } catch (t: Throwable) {
            PageOutcome(index = index, mp = mp, response = null, error = t)
        }
    }

    /**
     * Locates the [MainPageData] slot a Seema-side [category] string refers to. Accepts:
     *  - exact `name` match
     *  - case-insensitive `name` match
     *  - exact `data` match
     *  - `"idx:N"` synthetic code emitted by [mapHomePageLists] as fallback category keys
     *  - row-id of the form `${id}::pageIndex::…` (as built by [mapHomePageLists])
     */
    private fun findMatchingMainPage(pages: List<MainPageData>, category: String): Pair<Int, MainPageData>? {
        pages.forEachIndexed { i, mp -> if (mp.name == category) return i to mp }
        pages.forEachIndexed { i, mp -> if (mp.name.equals(category, ignoreCase = true)) return i to mp }
        pages.forEachIndexed { i, mp -> if (mp.data == category) return i to mp }
        if (category.startsWith("idx:")) {
            category.removePrefix("idx:").toIntOrNull()?.let { idx ->
                if (idx in pages.indices) return idx to pages[idx]
            }
        }
        val prefix = "${this.id}::"
        if (category.startsWith(prefix)) {
            val tail = category.removePrefix(prefix)
            tail.substringBefore("::").toIntOrNull()?.let { idx ->
                if (idx in pages.indices) return idx to pages[idx]
            }
        }
        return null
    }

    override suspend fun search(query: String, page: Int): ProviderSearchPage = withContext(ioDispatcher) {
        val cleanQuery = query.trim()
        // Blank queries and pages below 1 return an empty page without calling the plugin.
        if (cleanQuery.isEmpty() || page < 1) return@withContext ProviderSearchPage(emptyList(), false)
        var hasNext = false
        val results = try {
            val response = mainApi.search(cleanQuery, page)
            hasNext = response?.hasNext ?: false
            // A null or empty first page falls back to `quickSearch` when the plugin has it;
            // a failing `quickSearch` yields no results.
            response?.items.orEmpty().ifEmpty {
                if (page <= 1 && mainApi.hasQuickSearch) {
                    runCatching { mainApi.quickSearch(cleanQuery).orEmpty() }.getOrDefault(emptyList())
                } else {
                    emptyList()
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: NotImplementedError) {
            // An unimplemented search gives later pages no results. Page 1 uses quickSearch or fails.
            when {
                page == 1 && mainApi.hasQuickSearch -> mainApi.quickSearch(cleanQuery).orEmpty()
                page > 1 -> emptyList()
                else -> throw ProviderException("Plugin '$displayName' does not implement search.", e)
            }
        } catch (t: Throwable) {
            logCs3Diag("search($internalName, q='$cleanQuery', p=$page) failed", t)
            throw t
        }
        val items = results.mapIndexed { index, sr ->
            mapSearchResponse(sr, rank = index + 1)
        }
        ProviderSearchPage(items, hasNext)
    }

    // ------------------------------------------------------------------
    // DETAILS
    // ------------------------------------------------------------------
    override suspend fun getDetails(externalUrl: String): ProviderMediaDetails =
        getDetails(externalUrl, externalId = null)

    suspend fun getDetails(externalUrl: String, externalId: String?): ProviderMediaDetails =
        withContext(ioDispatcher) {
            val resp: LoadResponse = mainApi.load(externalUrl)
                ?: throw ProviderException("Plugin '${displayName}' returned null for $externalUrl")

            val type = mapTvType(resp.type, inferFallbackMediaType(resp))

            // Arabic titles go to the Arabic slot; the English slot then falls back to the
            // anime English name when one is available.
            val rawTitle = resp.name.trim().ifEmpty { externalUrl }
            val titleArabic = if (containsArabic(rawTitle)) rawTitle else null
            val titleEnglish = if (containsArabic(rawTitle)) (resp as? AnimeLoadResponse)?.engName?.trim()?.takeIf { it.isNotBlank() } else rawTitle
            
            val allAliases = buildList {
                (resp as? AnimeLoadResponse)?.engName?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
                (resp as? AnimeLoadResponse)?.japName?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
                (resp as? AnimeLoadResponse)?.synonyms?.mapNotNull { syn -> syn.trim().takeIf { it.isNotEmpty() } }?.forEach { add(it) }
            }.distinctBy { it.lowercase() }

            val rawPlot = resp.plot?.trim()?.takeIf { it.isNotEmpty() }
            val overviewArabic = if (rawPlot != null && containsArabic(rawPlot)) rawPlot else null
            val overviewEnglish = if (rawPlot != null && !containsArabic(rawPlot)) rawPlot else null
            
            val score = normalizeScore(resp.score)
            val imdbId = extractImdbId(resp)
            val tmdbId = extractTmdbId(resp)
            
            val tagValues = resp.tags?.mapNotNull { tag -> tag.trim().takeIf { it.isNotEmpty() } }?.distinctBy { it.lowercase() } ?: emptyList()
            val castMembers = resp.actors?.mapNotNull { actor ->
                actor.actor.name.trim().takeIf { it.isNotEmpty() }
            }?.distinctBy { it.lowercase() } ?: emptyList()
            
            val recommendations = resp.recommendations?.mapIndexed { index, sr ->
                mapSearchResponse(sr, rank = index + 1)
            } ?: emptyList()
            
            val trailerUrls = resp.trailers.mapNotNull { td ->
                td.extractorUrl.trim().takeIf { it.isNotEmpty() }
            }.distinct()

            val posterUrl = fixUrlSafely(resp.posterUrl)
            val backdropUrl = fixUrlSafely(resp.backgroundPosterUrl)
            val resolvedImageHeaders = computeDefaultImageHeaders(resp.posterHeaders)
            
            // Next airing time; second-based values are converted to epoch millis.
            val nextAiringEpochMs = (resp as? EpisodeResponse)?.nextAiring?.unixTime?.takeIf { it > 0L }
                ?.let { if (it < 10_000_000_000L) it * 1_000L else it }

            val (seasons, playableRef) = when (resp) {
                is MovieLoadResponse -> {
                    val ref = ProviderEpisodeRef(
                        canonicalId = "",
                        mediaType = SeemaMediaType.MOVIE,
                        externalUrl = resp.dataUrl.trim().ifEmpty { resp.url },
                        externalId = externalId,
                    )
                    emptyList<ProviderSeason>() to ref
                }
                is LiveStreamLoadResponse -> {
                    val ref = ProviderEpisodeRef(
                        canonicalId = "",
                        mediaType = SeemaMediaType.LIVE,
                        externalUrl = resp.dataUrl.trim().ifEmpty { resp.url },
                        externalId = externalId,
                    )
                    emptyList<ProviderSeason>() to ref
                }
                is TvSeriesLoadResponse -> {
                    val nameMap = resp.seasonNames
                        ?.associate { it.season to it.name?.trim()?.takeIf { n -> n.isNotEmpty() } }
                        ?: emptyMap()
                    val mapped = groupAndMapEpisodes(
                        resp.episodes.map { Triple(it, false, false) }, 
                        nameMap,
                        resolvedImageHeaders,
                    )
                    mapped to null
                }
                is AnimeLoadResponse -> {
                    val nameMap = resp.seasonNames
                        ?.associate { it.season to it.name?.trim()?.takeIf { n -> n.isNotEmpty() } }
                        ?: emptyMap()
                    val allEps = mutableListOf<Triple<Episode, Boolean, Boolean>>()
                    listOf(DubStatus.Subbed, DubStatus.Dubbed, DubStatus.None).forEach { status ->
                        resp.episodes[status]?.forEach { ep ->
                            allEps.add(Triple(ep, status == DubStatus.Dubbed, status == DubStatus.Subbed))
                        }
                    }
                    groupAndMapEpisodes(allEps, nameMap, resolvedImageHeaders) to null
                }
                is TorrentLoadResponse -> {
                    val ref = ProviderEpisodeRef(
                        canonicalId = "",
                        mediaType = type,
                        externalUrl = resp.torrent?.trim()?.takeIf { it.isNotEmpty() } ?: resp.url,
                        externalId = externalId,
                    )
                    emptyList<ProviderSeason>() to ref
                }
                else -> {
                    val ref = ProviderEpisodeRef(
                        canonicalId = "",
                        mediaType = type,
                        externalUrl = resp.url,
                        externalId = externalId,
                    )
                    emptyList<ProviderSeason>() to ref
                }
            }

            ProviderMediaDetails(
                externalUrl = resp.url.ifBlank { externalUrl },
                externalId = externalId,
                mediaType = type,
                titleAr = titleArabic,
                titleEn = titleEnglish,
                altTitles = allAliases,
                overviewAr = overviewArabic,
                overviewEn = overviewEnglish,
                releaseYear = resp.year,
                tmdbId = tmdbId,
                imdbId = imdbId,
                posterUrl = posterUrl,
                posterHeaders = resolvedImageHeaders,
                backdropUrl = backdropUrl,
                rating = score,
                genres = tagValues,
                cast = castMembers,
                seasons = seasons,
                recommendations = recommendations,
                nextAiringEpochMs = nextAiringEpochMs,
                trailerUrl = trailerUrls.firstOrNull(),
                comingSoon = resp.comingSoon,
                trailers = trailerUrls,
                playableEpisodeRef = playableRef,
            )
        }

    // ------------------------------------------------------------------
    // STREAMS
    // ------------------------------------------------------------------
    /** Streaming variant — emits each link the moment the plugin reports it. */
    fun streamLinks(
        episodeRef: ProviderEpisodeRef,
        timeoutMs: Long = STREAM_LINKS_TIMEOUT_MS,
    ): Flow<ProviderStreamLink> = channelFlow {
        val subtitles = Collections.synchronizedList(mutableListOf<ProviderSubtitleTrack>())
        val seenSubtitleUrls = Collections.synchronizedSet(HashSet<String>())
        // Same (url, referer) identity as [mapAndDeduplicateLinks].
        val seenLinkKeys = Collections.synchronizedSet(HashSet<Pair<String, String>>())
        // The last link sent and how many subtitles it carried: a subtitle that comes after it
        // re-sends it with the longer list.
        val lastEmittedLink = AtomicReference<ProviderStreamLink?>(null)
        val emittedSubsCount = AtomicInteger(0)
        val emittedCount = AtomicInteger(0)
        try {
            withTimeoutOrNull(timeoutMs) {
                mainApi.loadLinks(
                    data = episodeRef.externalUrl,
                    isCasting = false,
                    subtitleCallback = { sub ->
                        mapSingleSubtitle(sub)?.takeIf { seenSubtitleUrls.add(it.url) }?.let { track ->
                            val latestSubs = synchronized(subtitles) { subtitles += track; subtitles.toList() }
                            val last = lastEmittedLink.get()
                            if (last != null && latestSubs.size > emittedSubsCount.get()) {
                                emittedSubsCount.set(latestSubs.size)
                                trySend(last.copy(subtitles = latestSubs))
                            }
                        }
                    },
                    callback = { el ->
                        val currentSubtitles = synchronized(subtitles) { subtitles.toList() }
                        mapSingleExtractorLink(el, currentSubtitles)?.let { link ->
                            val refererKey = link.headers.entries
                                .firstOrNull { it.key.equals("Referer", ignoreCase = true) }
                                ?.value
                                .orEmpty()
                            if (seenLinkKeys.add(link.url to refererKey)) {
                                emittedCount.incrementAndGet()
                                lastEmittedLink.set(link)
                                emittedSubsCount.set(currentSubtitles.size)
                                trySend(link)
                            }
                        }
                    },
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            logCs3Diag("streamLinks($internalName) failed for ${episodeRef.externalUrl.take(120)}", t)
            // Once a link was sent, an error is only logged so the caller keeps those links.
            if (emittedCount.get() == 0) throw t
        }
        // Final subtitle backfill for subtitles that came after the last link.
        val latestSubs = synchronized(subtitles) { subtitles.toList() }
        val finalLastLink = lastEmittedLink.get()
        if (finalLastLink != null && latestSubs.size > emittedSubsCount.get()) {
            trySend(finalLastLink.copy(subtitles = latestSubs))
        }
        if (emittedCount.get() == 0) {
            logCs3Diag("streamLinks($internalName) returned 0 links for ${episodeRef.externalUrl.take(120)}", null)
        }
    }.flowOn(ioDispatcher)

    override suspend fun getStreams(episodeRef: ProviderEpisodeRef): ProviderStreamBundle =
        withContext(ioDispatcher) {
            val rawLinks = Collections.synchronizedList(mutableListOf<ExtractorLink>())
            val rawSubs = Collections.synchronizedList(mutableListOf<SubtitleFile>())
            try {
                mainApi.loadLinks(
                    data = episodeRef.externalUrl,
                    isCasting = false,
                    subtitleCallback = { sub -> rawSubs += sub },
                    callback = { el -> rawLinks += el },
                )
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logCs3Diag("loadLinks($internalName) failed for ${episodeRef.externalUrl.take(120)}", t)
                if (rawLinks.isEmpty()) throw t
                // Some plugins deliver partial links before throwing — keep what we have.
            }
            // Snapshot under the list lock so concurrent callbacks can never race the read.
            val linksSnapshot = synchronized(rawLinks) { rawLinks.toList() }
            val subsSnapshot = synchronized(rawSubs) { rawSubs.toList() }
            if (linksSnapshot.isEmpty()) {
                logCs3Diag("loadLinks($internalName) returned 0 links for ${episodeRef.externalUrl.take(120)}", null)
            }
            val subtitles = mapSubtitles(subsSnapshot)
            val links = mapAndDeduplicateLinks(linksSnapshot, subtitles)
            ProviderStreamBundle(links = links, subtitles = subtitles)
        }

    // ==================================================================
    // INTERNAL MAPPERS
    // ==================================================================

    /**
     * Adapts one CloudStream3 [HomePageResponse] into Seema-shaped rows. Each
     * [HomePageList] becomes one [ProviderHomeRow]; rows whose [HomePageList.list] is empty
     * are kept. Per-row [ProviderHomeRow.hasNextPage] is propagated from the plugin's
     * [HomePageResponse.hasNext].
     */
    private fun mapHomePageLists(
        response: HomePageResponse,
        mp: MainPageData,
        pageIndex: Int,
    ): List<ProviderHomeRow> {
        val out = ArrayList<ProviderHomeRow>(response.items.size)
        // Stable per-category key: prefer the plugin's category name and fall back to a
        // synthetic index tag for unnamed slots.
        val categoryKey = mp.name.trim().ifEmpty { "idx:$pageIndex" }
        response.items.forEachIndexed { listIndex, list ->
            // If the plugin returned a blank row title, fall back to the category name then
            // to the plugin's display name.
            val safeTitle = list.name.trim().ifEmpty {
                mp.name.trim().ifEmpty { displayName }
            }
            val rowId = "$id::$pageIndex::$listIndex::$safeTitle"
            val items = list.list.mapIndexed { idx, sr ->
                mapSearchResponse(sr, rank = idx + 1, rowTitleHint = safeTitle)
            }
            out += ProviderHomeRow(
                safeTitle,
                safeTitle,
                rowId,
                items,
                rowId,
                categoryKey,
                response.hasNext,
                // Horizontal when EITHER the row or the main page requests it.
                list.isHorizontalImages || mp.horizontalImages,
                listIndex,
            )
        }
        return out
    }

    /**
     * Maps one CloudStream3 [SearchResponse] card into a [ProviderSourceItem]. The media type
     * takes the row title into account (see [inferMediaTypeWithRowContext]).
     */
    internal fun mapSearchResponse(
        sr: SearchResponse,
        rank: Int? = null,
        rowTitleHint: String? = null,
    ): ProviderSourceItem {
        val rawTitle = sr.name.trim()
        val isArabic = containsArabic(rawTitle)
        
        val releaseYear: Int? = when (sr) {
            is MovieSearchResponse -> sr.year
            is TvSeriesSearchResponse -> sr.year
            is AnimeSearchResponse -> sr.year
            else -> null
        }
        val altTitles = when (sr) {
            is AnimeSearchResponse -> listOfNotNull(
                sr.otherName?.trim()?.takeIf { it.isNotEmpty() },
            )
            else -> emptyList()
        }
        val mediaType = inferMediaTypeWithRowContext(sr, rowTitleHint)
        // Image headers are resolved once here so callers can use them directly.
        val imageHeaders = computeDefaultImageHeaders(sr.posterHeaders)
        // TMDB id recovered from JSON-style card URLs, when present.
        val extractedTmdbId = extractTmdbIdFromSearchResponse(sr)

        return ProviderSourceItem(
            id,
            internalName,
            priorityWeight,
            sr.url,
            sr.id?.toString(),
            mediaType,
            rawTitle,
            if (isArabic) rawTitle else null,
            if (!isArabic) rawTitle else null,
            altTitles,
            releaseYear = releaseYear,
            tmdbId = extractedTmdbId,
            posterUrl = fixUrlSafely(sr.posterUrl),
            rating = normalizeScore(sr.score),
            rank = rank,
            quality = sr.quality?.name,
            extraHeaders = imageHeaders,
        )
    }

    /**
     * Resolves the final [SeemaMediaType] for a [SearchResponse], using the row's [rowTitleHint]
     * to correct cards whose own type is missing or anime-like inside an explicit movies or
     * series row.
     *
     * Strategy:
     *  1. Compute the type from the card's `type`, falling back to its response class.
     *  2. A live row hint always wins.
     *  3. Movie / series row hints override ambiguous or anime cards, unless the plugin
     *     declares ONLY anime types — then the card's own type is kept.
     */
    internal fun inferMediaTypeWithRowContext(sr: SearchResponse, rowTitleHint: String?): SeemaMediaType {
        val fallbackType = when (sr) {
            is MovieSearchResponse -> SeemaMediaType.MOVIE
            is TvSeriesSearchResponse -> SeemaMediaType.TV
            is AnimeSearchResponse -> SeemaMediaType.ANIME
            is LiveSearchResponse -> SeemaMediaType.LIVE
            is TorrentSearchResponse -> SeemaMediaType.MOVIE
            else -> SeemaMediaType.MOVIE
        }
        val cardHint = mapTvType(sr.type, fallbackType)
        if (rowTitleHint.isNullOrBlank()) return cardHint
        val rawHint = rowTitleHint.trim()
        if (rawHint.isEmpty()) return cardHint
        val normalized = SeemaTitleNormalizer.normalizeArabicText(rawHint)
        if (normalized.isEmpty()) return cardHint
        // Token set for membership tests; a prefixed token also contributes its stripped form.
        val tokens = HashSet<String>()
        normalized.split(' ').forEach {
            if (it.isNotEmpty()) {
                tokens += it
                if (it.startsWith("ال") && it.length >= 4) tokens += it.substring(2)
            }
        }

        val supportedTypes = mainApi.supportedTypes
            .mapNotNull { mapTvTypeOrNull(it) }
            .toSet()
        val isPluginExclusivelyAnime =
            supportedTypes.isNotEmpty() && supportedTypes.all { it == SeemaMediaType.ANIME }

        // Hint membership tests — any token in the bucket counts.
        val hintIsAnime = tokens.any { it in ROW_ANIME_TOKENS }
        val hintIsLive = tokens.any { it in ROW_LIVE_TOKENS } ||
            normalized.contains("بث مباشر") || normalized.contains("live tv")
        val hintIsMovie = !hintIsAnime && tokens.any { it in ROW_MOVIE_TOKENS }
        val hintIsSeries = !hintIsAnime && tokens.any { it in ROW_SERIES_TOKENS }

        val isAmbiguousOrAnimeCard = sr is AnimeSearchResponse || sr.type == null ||
            sr.type == TvType.Anime || sr.type == TvType.OVA
        return when {
            hintIsLive ->
                SeemaMediaType.LIVE
            hintIsMovie && !isPluginExclusivelyAnime && isAmbiguousOrAnimeCard ->
                SeemaMediaType.MOVIE
            hintIsSeries && !isPluginExclusivelyAnime && (isAmbiguousOrAnimeCard || sr.type == TvType.Movie) ->
                SeemaMediaType.TV
            else -> cardHint
        }
    }

    /**
     * Resolves headers for image GETs. Plugin-supplied headers (trimmed, blank entries
     * dropped) always win; otherwise a Referer pointing at the plugin's main URL is
     * synthesized. Returns an empty map when the main URL is not http(s).
     */
    private fun computeDefaultImageHeaders(explicit: Map<String, String>?): Map<String, String> {
        val cleanExplicit = explicit.orEmpty().mapNotNull { (k, v) ->
            val kk = k.trim()
            val vv = v.trim()
            if (kk.isNotEmpty() && vv.isNotEmpty()) kk to vv else null
        }.toMap()
        if (cleanExplicit.isNotEmpty()) return cleanExplicit
        val origin = mainApi.mainUrl.trim()
        if (isHttpOrHttpsUrl(origin)) {
            return mapOf("Referer" to origin.trimEnd('/') + "/")
        }
        return emptyMap()
    }

    /**
     * Groups a flattened list of CS3 [Episode]s (tagged with dub/sub flags) into per-season
     * [ProviderSeason] blocks, ordered by season number.
     *
     *  - Episodes without a season go to season 1; negative seasons are clamped to 0.
     *  - Episode numbers are unique per (dub, sub) variant within a season; collisions are
     *    resolved by moving to the next free number.
     *  - Within a season, episodes are ordered by (episode number, original index).
     */
    internal fun groupAndMapEpisodes(
        taggedEpisodes: List<Triple<Episode, Boolean, Boolean>>,
        seasonTitleByNum: Map<Int, String?>,
        defaultThumbnailHeaders: Map<String, String> = emptyMap(),
    ): List<ProviderSeason> {
        if (taggedEpisodes.isEmpty()) return emptyList()
        // First pin the plugin-supplied index (so dedup ties are stable), then bucket by season.
        val grouped = taggedEpisodes.mapIndexed { idx, t -> idx to t }
            .groupBy { (_, t) -> (t.first.season ?: 1).coerceAtLeast(0) }
            .toSortedMap()
        return grouped.map { (seasonNumber, pairs) ->
            // Track used numbers PER (dub,sub) variant so dub-Ep1 and sub-Ep1 don't
            // collide while keeping real duplicates within one variant deduped.
            val perVariantUsed = HashMap<Pair<Boolean, Boolean>, MutableSet<Int>>()
            val perVariantIndex = HashMap<Pair<Boolean, Boolean>, Int>()
            val mapped = pairs.map { (origIdx, tagged) ->
                val (ep, isDub, isSub) = tagged
                val variantKey = isDub to isSub
                val seqIdx = perVariantIndex[variantKey] ?: 0
                perVariantIndex[variantKey] = seqIdx + 1
                val used = perVariantUsed.getOrPut(variantKey) { HashSet() }
                // Number resolution chain:
                //   1. Plugin's explicit positive `episode` field.
                //   2. Episode number recovered from the name (see [extractEpisodeNumberFromName]).
                //   3. Position-derived [seqIdx + 1] within the variant.
                //   4. Next free number when the chosen one is already taken.
                val rawNum = ep.episode?.takeIf { it > 0 }
                    ?: extractEpisodeNumberFromName(ep.name)
                    ?: (seqIdx + 1)
                val finalNumber = rawNum.coerceAtLeast(1).let { desired ->
                    var n = desired
                    while (!used.add(n)) n += 1
                    n
                }
                val cleanName = ep.name?.trim()?.takeIf { it.isNotEmpty() }
                val arabicName = cleanName?.takeIf { containsArabic(it) }
                val englishName = cleanName?.takeIf { !containsArabic(it) }
                val epRuntime = ep.runTime?.takeIf { it > 0 }?.let { seconds ->
                    // runTime is treated as seconds and rounded to the nearest whole minute
                    // (at least 1).
                    ((seconds + 30) / 60).coerceAtLeast(1)
                }
                val epAirDate = ep.date?.takeIf { it > 0L }?.let { formatDateUtcYmd(it) }
                val epOverview = ep.description?.trim()?.takeIf { it.isNotEmpty() }
                // Episode thumbnail, resolved the same way as the parent poster.
                val epPoster = fixUrlSafely(ep.posterUrl)
                val item = ProviderEpisode(
                    seasonNumber = seasonNumber,
                    // Always positive — see the coerceAtLeast(1) above.
                    episodeNumber = finalNumber,
                    titleAr = arabicName,
                    titleEn = englishName,
                    overview = epOverview,
                    thumbnailUrl = epPoster,
                    // Inherit the parent's pre-resolved image headers.
                    thumbnailHeaders = defaultThumbnailHeaders,
                    runtimeMinutes = epRuntime,
                    externalUrl = ep.data,
                    isDubbed = isDub,
                    isSubbed = isSub,
                    airDate = epAirDate,
                )
                Triple(finalNumber, origIdx, item)
            }
            val sorted = mapped
                .sortedWith(compareBy<Triple<Int, Int, ProviderEpisode>>({ it.first }, { it.second }))
                .map { it.third }
            ProviderSeason(
                seasonNumber,
                seasonTitleByNum[seasonNumber],
                sorted,
            )
        }
    }

    /**
     * Streaming version of [mapSubtitles]. Validates + normalises one subtitle at a
     * time so callers can deliver UI events the instant a plugin's `subtitleCallback`
     * fires, without having to wait for `loadLinks` to drain.
     */
    private fun mapSingleSubtitle(sub: SubtitleFile): ProviderSubtitleTrack? {
        // Only plain http(s) subtitle URLs are accepted.
        val cleanUrl = sub.url.trim()
        if (!isHttpOrHttpsUrl(cleanUrl)) return null
        val rawLang = sub.lang.trim()
        val langCode = normalizeSubtitleLanguageCode(rawLang)
        val label = rawLang.ifEmpty { langCode.uppercase(Locale.US) }
        val format = detectSubtitleFormat(cleanUrl)
        return ProviderSubtitleTrack(
            url = cleanUrl,
            language = langCode,
            label = label,
            format = format,
        )
    }

    private fun mapSubtitles(subtitles: List<SubtitleFile>): List<ProviderSubtitleTrack> {
        val seen = HashSet<String>()
        return subtitles.mapNotNull { sub ->
            val track = mapSingleSubtitle(sub) ?: return@mapNotNull null
            if (!seen.add(track.url)) return@mapNotNull null
            track
        }
    }

    /**
     * Maps a single plugin link, attaching the given subtitles. Returns `null` for links
     * that are structurally invalid (magnet, torrent, non-http) so callers can drop them.
     */
    private fun mapSingleExtractorLink(
        el: ExtractorLink,
        subtitles: List<ProviderSubtitleTrack>,
    ): ProviderStreamLink? {
        if (el.type == ExtractorLinkType.MAGNET || el.type == ExtractorLinkType.TORRENT) return null
        val cleanUrl = el.url.trim()
        // Reject any link whose URL isn't a plain HTTP/HTTPS endpoint.
        if (!isHttpOrHttpsUrl(cleanUrl)) return null
        val headers = LinkedHashMap<String, String>(el.headers.size + 3)
        el.headers.forEach { (k, v) ->
            val key = k.trim()
            val value = v.trim()
            if (key.isNotEmpty()) headers[key] = value
        }
        if (el.referer.trim().isNotEmpty() && headers.keys.none { it.equals("Referer", ignoreCase = true) }) {
            headers["Referer"] = el.referer.trim()
        }
        // Attach cookies held by the shared cookie jar unless the plugin set its own.
        if (headers.keys.none { it.equals("Cookie", ignoreCase = true) }) {
            cookieJar?.cookieHeaderFor(cleanUrl)?.takeIf { it.isNotBlank() }?.let { headers["Cookie"] = it }
        }
        // Inject a desktop Chrome UA when the plugin left it missing; explicit plugin UAs
        // are kept.
        if (headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
            headers["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Safari/537.36"
        }
        val streamType = when (el.type) {
            ExtractorLinkType.M3U8 -> ProviderStreamType.HLS
            ExtractorLinkType.DASH -> ProviderStreamType.DASH
            else -> ProviderStreamType.detect(cleanUrl).takeIf { it != ProviderStreamType.UNKNOWN }
                ?: ProviderStreamType.MP4
        }
        val quality = mapCloudStreamQuality(el.quality, el.name, el.source)
        return ProviderStreamLink(
            url = cleanUrl,
            sourceId = id,
            sourceKey = internalName,
            sourceDisplayName = displayName,
            serverName = buildServerLabel(el.source, el.name, displayName),
            quality = quality,
            streamType = streamType,
            headers = headers,
            subtitles = subtitles,
            sourcePriorityWeight = priorityWeight,
        )
    }

    /**
     * Converts a list of CS3 [ExtractorLink]s into deduplicated [ProviderStreamLink]s. Used by
     * [getStreams] after the plugin's `loadLinks` returns; the streaming path uses
     * [mapSingleExtractorLink] + a local dedup set.
     */
    private fun mapAndDeduplicateLinks(
        extractorLinks: List<ExtractorLink>,
        subtitles: List<ProviderSubtitleTrack>,
    ): List<ProviderStreamLink> {
        // Dedupe on the full playable identity (url + referer): the same URL with a different
        // referer is kept as a separate candidate. The best-ranked link wins per key.
        val byKey = LinkedHashMap<Pair<String, String>, ProviderStreamLink>()
        extractorLinks.forEach { el ->
            val mapped = mapSingleExtractorLink(el, subtitles) ?: return@forEach
            val refererKey = mapped.headers.entries
                .firstOrNull { it.key.equals("Referer", ignoreCase = true) }
                ?.value
                .orEmpty()
            val key = mapped.url to refererKey
            val current = byKey[key]
            if (current == null || STREAM_COMPARATOR.compare(mapped, current) < 0) {
                byKey[key] = mapped
            }
        }
        return byKey.values.sortedWith(STREAM_COMPARATOR)
    }

    private fun fixUrlSafely(url: String?): String? {
        val raw = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // `fixUrlNull` can throw on malformed URLs; in that case (or when it yields null)
        // the trimmed raw value is used instead.
        return runCatching { mainApi.fixUrlNull(raw) }
            .getOrNull()
            ?: raw
    }

    companion object {
        /** Cooperative timeout for a single home-page category fetch. */
        private const val HOME_CATEGORY_TIMEOUT_MS: Long = 15_000L

        /** Bounded fan-out keeps parallel category fetches from slamming heavy upstreams. */
        private const val MAX_HOME_CONCURRENCY: Int = 4

        /** Upper bound for the plugin-declared [MainAPI.sequentialMainPageDelay]. */
        private const val MAX_SEQUENTIAL_DELAY_MS: Long = 1_500L

        /** Default ceiling for a single [streamLinks] `loadLinks` run. */
        private const val STREAM_LINKS_TIMEOUT_MS: Long = 25_000L

        /** Fan-out for [streamHomeRows], which delivers each category as it finishes. */
        private const val MAX_STREAM_HOME_CONCURRENCY: Int = 6

        private val IMDB_ID_RE = Regex("tt\\d{7,8}")

        private val JSON_TMDB_ID_RE = Regex("\"tmdb_?id\"\\s*:\\s*\"?(\\d+)", RegexOption.IGNORE_CASE)

        private val ROW_ANIME_TOKENS: Set<String> = setOf("انمي", "انيمي", "انميات", "اوفا", "anime", "animes", "ova")
        private val ROW_LIVE_TOKENS: Set<String> = setOf("مباشر", "بث", "قنوات", "قناه", "live", "channel", "channels")
        private val ROW_MOVIE_TOKENS: Set<String> = setOf("", "", "", "movie", "movies", "film", "films")
        private val ROW_SERIES_TOKENS: Set<String> = setOf("", "", "", "", "", "", "", "", "", "")

        private fun logCs3Diag(msg: String, error: Throwable?) {
            runCatching {
                if (error != null) {
                    Log.w("SeemaCs3", "$msg: ${error.javaClass.simpleName}: ${error.message}", error)
                } else {
                    Log.w("SeemaCs3", msg)
                }
            }
        }

        internal fun mapTvTypeOrNull(type: TvType?): SeemaMediaType? = when (type) {
            TvType.Movie, TvType.AnimeMovie, TvType.Documentary, TvType.Torrent -> SeemaMediaType.MOVIE
            TvType.TvSeries, TvType.AsianDrama, TvType.Cartoon -> SeemaMediaType.TV
            TvType.Anime, TvType.OVA -> SeemaMediaType.ANIME
            TvType.Live -> SeemaMediaType.LIVE
            else -> null
        }

        internal fun mapTvType(type: TvType?, fallback: SeemaMediaType): SeemaMediaType =
            mapTvTypeOrNull(type) ?: fallback

        /**
         * Pulls a TMDB id out of a [SearchResponse] whose card URL is a JSON payload
         * (starts with `{`). Returns null when nothing positive is found.
         */
        internal fun extractTmdbIdFromSearchResponse(sr: SearchResponse): Int? {
            val raw = sr.url.trim()
            if (raw.startsWith('{')) {
                JSON_TMDB_ID_RE.find(raw)?.groupValues?.getOrNull(1)?.toIntOrNull()
                    ?.takeIf { it > 0 }?.let { return it }
            }
            return null
        }

        private fun inferFallbackMediaType(resp: LoadResponse): SeemaMediaType = when (resp) {
            is MovieLoadResponse -> SeemaMediaType.MOVIE
            is TvSeriesLoadResponse -> SeemaMediaType.TV
            is AnimeLoadResponse -> SeemaMediaType.ANIME
            is LiveStreamLoadResponse -> SeemaMediaType.LIVE
            else -> SeemaMediaType.MOVIE
        }

        /** Normalizes a CS3 [Score] to a simple 0..10 [Double]? vote_average. */
        internal fun normalizeScore(score: Score?): Double? {
            if (score == null) return null
            val value = score.toDouble(10)
            if (value.isInfinite() || value.isNaN()) return null
            if (value <= 0.0) return null
            // Clamp to 0..10 and round to two decimals.
            val norm = value.coerceIn(0.0, 10.0)
            return kotlin.math.round(norm * 100.0) / 100.0
        }

        /** Maps CloudStream3 quality value to a Seema [ProviderStreamQuality]. */
        internal fun mapCloudStreamQuality(qualityInt: Int, nameHint: String, sourceHint: String): ProviderStreamQuality {
            val q = qualityInt
            return when {
                q == 0 -> ProviderStreamQuality.AUTO
                q == Qualities.Unknown.value -> ProviderStreamQuality.parse(nameHint, sourceHint)
                q >= 2000 -> ProviderStreamQuality.UHD_4K
                q >= 1000 -> ProviderStreamQuality.FHD_1080P
                q >= 700 -> ProviderStreamQuality.HD_720P
                q > 0 -> ProviderStreamQuality.SD_480P
                else -> ProviderStreamQuality.parse(nameHint, sourceHint)
            }
        }

        /**
         * Composes the server label shown in picker UIs from the link's source and name,
         * falling back to [fallback] when both are blank.
         */
        internal fun buildServerLabel(linkSource: String, linkName: String, fallback: String): String {
            val rawSource = linkSource.trim()
            val rawName = linkName.trim()
            return when {
                rawSource.isEmpty() && rawName.isEmpty() -> fallback
                rawSource.isEmpty() -> rawName
                rawName.isEmpty() || rawSource.equals(rawName, ignoreCase = true) -> rawSource
                else -> rawSource + " - " + rawName
            }
        }

        private fun extractImdbId(resp: LoadResponse): String? {
            runCatching { resp.getImdbId() }.getOrNull()?.trim()?.takeIf { IMDB_ID_RE.matches(it) }?.let { return it }
            // Fall back to the plugin's syncData map.
            for ((key, value) in resp.syncData) {
                if (key.equals("imdb", true) || key.equals("imdb_id", true)) {
                    IMDB_ID_RE.find(value)?.value?.let { return it }
                }
            }
            return null
        }

        private fun extractTmdbId(resp: LoadResponse): Int? {
            runCatching { resp.getTMDbId() }.getOrNull()?.trim()?.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
            for ((key, value) in resp.syncData) {
                if (key.equals("tmdb", true) || key.equals("themoviedb", true)) {
                    value.trim().toIntOrNull()?.takeIf { it > 0 }?.let { return it }
                }
            }
            return null
        }

        private fun isHttpOrHttpsUrl(url: String): Boolean =
            url.startsWith("https://", ignoreCase = true) ||
                url.startsWith("http://", ignoreCase = true)

        private fun containsArabic(text: String): Boolean =
            text.any { it.code in 0x0600..0x06FF || it.code in 0x0750..0x077F }

        private fun normalizeSubtitleLanguageCode(raw: String): String {
            val s = raw.trim().lowercase(Locale.US)
            if (s.isEmpty()) return ""
            return when {
                s == "ar" || s == "ara" || s == "arabic" ||
                    s.startsWith("ar-") || s.startsWith("ar_") ||
                    s.contains("عرب") || s.contains("arab") -> "ar"
                s.startsWith("en") || s.contains("english") -> "en"
                s.startsWith("fr") || s.contains("french") || s.contains("français") -> "fr"
                s.startsWith("tr") || s.contains("turkish") || s.contains("türk") -> "tr"
                s.startsWith("es") || s.contains("spanish") -> "es"
                s.startsWith("de") || s.contains("german") -> "de"
                s.startsWith("ja") || s.contains("japanese") -> "ja"
                s.startsWith("ko") || s.contains("korean") -> "ko"
                s.length in 2..3 && s.all { it in 'a'..'z' } -> s
                else -> s.take(3)
            }
        }

        private fun detectSubtitleFormat(url: String): String {
            val lower = url.lowercase(Locale.US)
            val noQuery = lower.substringBefore('?').substringBefore('#')
            return when {
                noQuery.endsWith(".srt") || lower.contains("format=srt") || lower.contains("subencoding") -> "srt"
                noQuery.endsWith(".ass") || noQuery.endsWith(".ssa") || lower.contains("format=ass") -> "ass"
                noQuery.endsWith(".vtt") || lower.contains("format=vtt") -> "vtt"
                else -> "vtt"
            }
        }

        /** Formats epoch milliseconds as a UTC `yyyy-MM-dd` date string. */
        private fun formatDateUtcYmd(epochMs: Long): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(Date(epochMs))
        }

        // Best quality first, then preferred stream type, then server name and URL.
        private val STREAM_COMPARATOR: Comparator<ProviderStreamLink> =
            compareByDescending<ProviderStreamLink> { it.quality.sortRank }
                .thenByDescending { it.streamType.sortRank }
                .thenBy { it.serverName }
                .thenBy { it.url }

        /**
         * Recovers an episode number from an episode name when the plugin omits the numeric
         * field. Arabic-Indic digits are converted to ASCII first.
         *
         * Returns the numeric portion only — never a synthetic counter — so callers can
         * still merge the recovered number with the dedup/ordering machinery in
         * [groupAndMapEpisodes].
         */
        internal fun extractEpisodeNumberFromName(name: String?): Int? {
            if (name.isNullOrBlank()) return null
            val ascii = convertArabicDigitsToAscii(name).trim()
            if (ascii.isEmpty()) return null

            EXPLICIT_EPISODE_NUM_RE.find(ascii)?.groupValues?.getOrNull(1)?.toIntOrNull()
                ?.takeIf { it > 0 }?.let { return it }

            // Then a match against the whole trimmed name.
            STANDALONE_EPISODE_NUM_RE.matchEntire(ascii)?.groupValues?.getOrNull(1)?.toIntOrNull()
                ?.takeIf { it > 0 }?.let { return it }

            // Final fallback: exactly one numeric token that is neither a quality-like value
            // nor a year in 1900..2099.
            val allNums = ANY_NUMBER_TOKEN_RE.findAll(ascii)
                .mapNotNull { it.groupValues[1].toIntOrNull() }
                .filter { it > 0 && it !in IGNORED_EPISODE_NUMBERS && it !in 1900..2099 }
                .toList()
            if (allNums.size == 1) return allNums[0]

            return null
        }

        // ----- Episode-name parsing -----
        // Numbers we refuse to treat as a standalone "episode token" because they're more
        // likely quality tags.
        private val IGNORED_EPISODE_NUMBERS: Set<Int> = setOf(360, 480, 720, 1080, 2160)

        private val EXPLICIT_EPISODE_NUM_RE: Regex =
            Regex("(?:\\bepisode|\\bep\\.?|\\bs\\d+\\s*e|الحلقة|حلقة)\\s*(\\d+)", RegexOption.IGNORE_CASE)
        private val STANDALONE_EPISODE_NUM_RE: Regex = Regex("#?(\\d+)")
        private val ANY_NUMBER_TOKEN_RE: Regex = Regex("\\b(\\d+)\\b")

        private fun convertArabicDigitsToAscii(input: String): String {
            val sb = StringBuilder(input.length)
            for (c in input) {
                val code = c.code
                when {
                    code in 0x0660..0x0669 -> sb.append((code - 0x0660 + '0'.code).toChar())
                    code in 0x06F0..0x06F9 -> sb.append((code - 0x06F0 + '0'.code).toChar())
                    else -> sb.append(c)
                }
            }
            return sb.toString()
        }
    }
}

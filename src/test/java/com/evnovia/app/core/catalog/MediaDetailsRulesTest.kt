/*
 * Checks MediaDetailsRepository's merge and fallback rules with in-memory sources registered
 * directly on a ProviderRegistry, no cached bindings and no canonical rows, so each card's own
 * bindings decide which sources are asked. The first test traces how maxDetailProviders, the
 * details timeout and a breaker that opens after one failure pick sources across repeated loads,
 * and how episodes from several sources merge. The second covers recommendations: ranked from the
 * sources' lists when there are any, else picked from CatalogMemoryCache by genre, type and
 * rating.
 */
package com.evnovia.app.core.catalog

import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.core.merge.AudioHint
import com.evnovia.app.core.merge.BindingMatchMethod
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.merge.UnifiedSourceBinding
import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine
import com.evnovia.app.core.provider.adapters.VerifiedScriptCache
import com.evnovia.app.core.provider.model.ProviderEpisode
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderMediaDetails
import com.evnovia.app.core.provider.model.ProviderSeason
import com.evnovia.app.core.provider.model.ProviderSourceItem
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaMediaType.MOVIE
import com.evnovia.app.core.provider.model.SeemaMediaType.TV
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.DataStoreSafeModeStorage
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.core.provider.net.SafeModeManager
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import com.evnovia.app.core.provider.registry.BindingCacheRepository
import com.evnovia.app.core.provider.registry.BindingFailureOutcome
import com.evnovia.app.core.provider.registry.BindingRemoteGateway
import com.evnovia.app.core.provider.registry.ProviderRegistry
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A source answering details from memory by URL after [delayMs]; an unknown URL throws. */
private class DetailsSource(
    override val id: String,
    override val priorityWeight: Double,
    private val details: Map<String, ProviderMediaDetails> = emptyMap(),
    override val language: String = "en",
    private val delayMs: Long = 0,
) : SeemaProvider {
    override val internalName = id
    override val displayName = id
    override val adapterType = "rest_json"
    override val supportedTypes = setOf(MOVIE, TV)
    /**
     * Counts every getDetails call, including ones that throw or are cut off by the timeout.
     */
    var calls = 0

    /**
     * The call is counted before the delay, so a source abandoned at the timeout still shows one
     * call.
     */
    override suspend fun getDetails(externalUrl: String): ProviderMediaDetails {
        calls++
        delay(delayMs)
        // Any URL not in details throws with the message "<id> has no <url>", which becomes
        // partialErrorMessage when every source fails.
        return details[externalUrl] ?: error("$id has no $externalUrl")
    }

    /**
     * The other operations throw, so any path that reached them would fail the test.
     */
    override suspend fun getHome(page: Int, category: String?) = error("unused")
    override suspend fun search(query: String, page: Int) = error("unused")
    override suspend fun getStreams(episodeRef: ProviderEpisodeRef) = error("unused")
}

/** No cached bindings and no canonical rows: only the cards' own bindings count. */
private object NoBindings : BindingRemoteGateway {
    /**
     * Not authenticated, no bindings to fetch, and upserts return false, so no binding is read
     * from or saved to a remote store.
     */
    override fun isAuthenticated() = false
    override suspend fun fetchActiveBindings(canonicalId: String) = emptyList<Nothing>()
    override suspend fun reportBindingFailure(canonicalId: String, sourceId: String) = BindingFailureOutcome()
    override suspend fun upsertBinding(
        canonicalId: String, sourceId: String, externalUrl: String, externalId: String?,
        confidenceScore: Double, matchMethod: BindingMatchMethod, ttlDays: Int,
    ) = false
}

/**
 * Every canonical lookup misses, so details rest on the card passed in and on the sources.
 */
private object NoCanonicalRows : CanonicalMediaRemoteGateway {
    override suspend fun fetchByCanonicalId(canonicalId: String): UnifiedMediaCard? = null
    override suspend fun suggestByPrefix(query: String, limit: Int) = emptyList<UnifiedMediaCard>()
}

@RunWith(RobolectricTestRunner::class)
class MediaDetailsRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * failureThreshold 1: a single failure is enough for the breaker to hold a source back on the
     * next load.
     */
    private val breaker = SourceCircuitBreaker(failureThreshold = 1)

    /**
     * Each call builds a fresh registry with the given providers but reuses the test's breaker, so
     * failures carry from one load to the next; detailsTimeoutMs 2_000 bounds how long a slow
     * source is awaited.
     */
    private fun repository(vararg providers: SeemaProvider, maxProviders: Int = 3, cache: CatalogMemoryCache = CatalogMemoryCache()): MediaDetailsRepository {
        val http = ProviderHttpClient()
        val registry = ProviderRegistry(
            http, VerifiedScriptCache(File(context.cacheDir, "scripts"), http), QuickJsRuntimeEngine(http),
            SafeModeManager(DataStoreSafeModeStorage(context)), breaker,
        ).apply { registerProvidersForTesting(providers.toList()) }
        return MediaDetailsRepository(
            registry, BindingCacheRepository(NoBindings), breaker, NoCanonicalRows, cache,
            ProviderUrlPolicy.PRODUCTION, detailsTimeoutMs = 2_000, maxDetailProviders = maxProviders,
        )
    }

    /**
     * Every source gets one binding to the URL "show" with the same confidence 0.9, so their
     * weights rather than confidence set the order.
     */
    private fun card(id: String, type: SeemaMediaType = TV, vararg sources: SeemaProvider) = UnifiedMediaCard(
        canonicalId = id, mediaType = type, displayTitleAr = id, displayTitleEn = id,
        sourceBindings = sources.map { UnifiedSourceBinding(sourceKey = it.id, sourceId = it.id, externalUrl = "show", confidenceScore = 0.9, matchMethod = BindingMatchMethod.FUZZY_VERIFIED) },
    )

    private fun episode(season: Int, number: Int, url: String, dubbed: Boolean = false) =
        ProviderEpisode(season, number, overview = "overview $url", externalUrl = url, isDubbed = dubbed)

    /**
     * Groups the episodes into seasons by seasonNumber and files them under "show", the URL every
     * card binding points at.
     */
    private fun show(vararg episodes: ProviderEpisode) = mapOf(
        "show" to ProviderMediaDetails("show", seasons = episodes.groupBy { it.seasonNumber }.map { (n, eps) -> ProviderSeason(n, episodes = eps) }),
    )

    @Test
    fun aSourceThatFailsOrTimesOutLeavesTheOthersAndTheBreakerDecidesWhoIsAsked() = runBlocking {
        // Weights run from 1.0 down to 0.1; with maxProviders 4, en, ar, slow and down are asked
        // and spare, fifth by weight, is not.
        val english = DetailsSource("en", 1.0, show(episode(1, 1, "en-1"), episode(1, 2, "en-2")))
        val arabic = DetailsSource("ar", 0.9, show(episode(1, 2, "ar-2", dubbed = true), episode(2, 1, "ar-3")), language = "ar")
        // 60_000 ms far exceeds the 2_000 ms timeout, so slow counts as failed.
        val slow = DetailsSource("slow", 0.8, show(episode(1, 1, "slow-1")), delayMs = 60_000)
        // down has no details at all, so its getDetails throws.
        val down = DetailsSource("down", 0.7)
        val spare = DetailsSource("spare", 0.1, show(episode(1, 1, "spare-1")))
        val repository = repository(english, arabic, slow, down, spare, maxProviders = 4)
        val series = card("local:tv:show", TV, english, arabic, slow, down, spare)

        val first = repository.loadDetails(series.canonicalId, series)
        // Two answered and two failed; partialErrorMessage stays null because at least one source
        // answered.
        assertEquals(listOf(2, 2, null), listOf(first.loadedSourceCount, first.failedSourceCount, first.partialErrorMessage))
        assertEquals(0, spare.calls)
        // Episodes from both answering sources, one entry per (season, episode), the higher weight first.
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1), first.episodes.map { it.seasonNumber to it.episodeNumber })
        val shared = first.episodes[1]
        // Episode 1:2 comes from en and ar; en's entry is listed first by weight, and ar's carries
        // AudioHint.DUBBED from isDubbed.
        assertEquals(listOf("en-2", "ar-2"), shared.sources.map { it.externalUrl })
        assertEquals(listOf(null, AudioHint.DUBBED), shared.sources.map { it.audioHint })
        // An Arabic source's overview is Arabic, another's English.
        assertEquals("overview en-2" to "overview ar-2", shared.overviewEn to shared.overviewAr)
        assertEquals(listOf(1, 2), first.seasons)
        // Each failing source now has a streak of 1, which meets the threshold.
        assertEquals(listOf(1, 1), listOf(breaker.getSnapshot("slow").failureStreak, breaker.getSnapshot("down").failureStreak))

        // Now the breaker holds back the two that failed, and the next source in weight is asked.
        val second = repository.loadDetails(series.canonicalId, series)
        // slow and down were not called again and spare was asked in their place; en, ar and spare
        // all answered, giving 3 loaded and 0 failed.
        assertEquals(listOf(1, 1, 1), listOf(slow.calls, down.calls, spare.calls))
        assertEquals(listOf(3, 0), listOf(second.loadedSourceCount, second.failedSourceCount))

        // When every source fails, the first error is told; with no source left, none is.
        val gone = card("local:tv:gone", TV, english).copy(sourceBindings = listOf(series.sourceBindings[0].copy(externalUrl = "gone")))
        assertEquals("en has no gone", repository.loadDetails(gone.canonicalId, gone).partialErrorMessage)
        // That failure opened en's breaker, so this load asks no source and reports zeros and no
        // message.
        val refused = repository.loadDetails(gone.canonicalId, gone)
        assertEquals(listOf(0, 0, null), listOf(refused.loadedSourceCount, refused.failedSourceCount, refused.partialErrorMessage))
    }

    @Test
    fun recommendationsComeFromTheSourcesByRankElseFromCachedCardsByGenreTypeAndRating() = runBlocking {
        // Each item uses its title as URL and as both titles, so the same title and year name the
        // same item across sources.
        fun item(title: String, year: Int) = ProviderSourceItem(externalUrl = title, title = title, titleEn = title, releaseYear = year)
        val heat = item("Heat", 1995)
        val a = DetailsSource("a", 1.0, mapOf("show" to ProviderMediaDetails("show", recommendations = listOf(heat, item("Ronin", 1998), item("Casino", 1995)))))
        val b = DetailsSource("b", 1.0, mapOf("show" to ProviderMediaDetails("show", recommendations = listOf(item("Casino", 1995)))))
        val movie = card("local:movie:heat_1995", MOVIE, a, b)
        // Casino, returned by both sources, comes before Ronin, returned by one; Heat is absent
        // and shares its title and year with this card, whose id ends in heat_1995.
        val ranked = repository(a, b).loadDetails(movie.canonicalId, movie).recommendations
        assertEquals(listOf("Casino", "Ronin"), ranked.map { it.displayTitleEn })

        // No source recommends: cached cards that share genres or the type, best score, then rating.
        fun cached(id: String, type: SeemaMediaType, genres: List<String>, rating: Double?, bindings: Int = 0) =
            card(id, type).copy(genres = genres, rating = rating, sourceBindings = List(bindings) { movie.sourceBindings[0].copy(externalUrl = "u$it") })
        val cache = CatalogMemoryCache()
        cache.putAll(
            listOf(
                cached("one-genre-unrated", MOVIE, listOf("crime"), null, bindings = 2),
                cached("one-genre-rated", MOVIE, listOf("Crime"), 6.0),
                cached("two-genres", MOVIE, listOf("Crime", "Drama"), null),
                cached("other-type", TV, listOf("Comedy"), 9.0),
            ),
        )
        // quiet returns genres but no recommendations, which sends the repository to the
        // cached-card fallback.
        val quiet = DetailsSource("quiet", 1.0, mapOf("show" to ProviderMediaDetails("show", genres = listOf("Crime", "Drama"))))
        val thriller = card("local:movie:thriller", MOVIE, quiet)
        assertEquals(
            listOf("two-genres", "one-genre-rated", "one-genre-unrated"),
            repository(quiet, cache = cache).loadDetails(thriller.canonicalId, thriller).recommendations.map { it.canonicalId },
        )
    }
}

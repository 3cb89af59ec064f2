/*
 * Tests UnifiedCatalogClient on a real ProviderRegistry filled with in-memory sources, with a
 * BindingCacheRepository over an in-memory gateway. The sources differ only in delay, failure,
 * items, links, language and priority weight. Each test can therefore set up slow, failing or
 * mismatched sources and read the outcome from diagnostics, recorded searches and the gateway's
 * rows and reports. The tests cover merged home and search results under timeouts and the circuit
 * breaker, the static stream ranking, and stream resolution from stored bindings and search
 * matches.
 */
package com.evnovia.app.core.provider.registry

import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.core.bootstrap.HomeSectionDto
import com.evnovia.app.core.merge.BindingMatchMethod
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine
import com.evnovia.app.core.provider.adapters.VerifiedScriptCache
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderHomePage
import com.evnovia.app.core.provider.model.ProviderHomeRow
import com.evnovia.app.core.provider.model.ProviderMediaDetails
import com.evnovia.app.core.provider.model.ProviderSearchPage
import com.evnovia.app.core.provider.model.ProviderSourceItem
import com.evnovia.app.core.provider.model.ProviderStreamBundle
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderStreamQuality
import com.evnovia.app.core.provider.model.ProviderStreamType
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaMediaType.MOVIE
import com.evnovia.app.core.provider.model.SeemaMediaType.TV
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.DataStoreSafeModeStorage
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.SafeModeManager
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A source answering from memory after [delayMs]; with [fail] every call throws. */
private class MemorySource(
    override val id: String,
    private val items: List<ProviderSourceItem> = emptyList(),
    private val links: Map<String, List<ProviderStreamLink>> = emptyMap(),
    override val language: String = "en",
    override val priorityWeight: Double = 1.0,
    private val delayMs: Long = 0,
    private val fail: Boolean = false,
    private val hasNext: Boolean = false,
) : SeemaProvider {
    override val internalName = id
    override val displayName = id
    override val adapterType = "rest_json"
    override val supportedTypes = setOf(MOVIE, TV)
    /**
     * Records each query that reaches the search body, which happens only after the delay and only
     * when the source does not fail.
     */
    val searches = mutableListOf<String>()

    /**
     * Waits delayMs, then throws IllegalStateException with "$id is down" when fail is set, and
     * only then evaluates value, so a call cancelled during the delay never runs it.
     */
    private suspend fun <T> answer(value: () -> T): T {
        delay(delayMs)
        check(!fail) { "$id is down" }
        return value()
    }

    /**
     * Puts every item into one row titled Latest and passes hasNext through as the page flag.
     */
    override suspend fun getHome(page: Int, category: String?) =
        answer { ProviderHomePage(listOf(ProviderHomeRow("", "Latest", "latest", items)), hasNext) }

    /**
     * Keeps the items whose title contains the query, ignoring case.
     */
    override suspend fun search(query: String, page: Int) =
        answer { searches += query; ProviderSearchPage(items.filter { it.title.contains(query, ignoreCase = true) }) }

    override suspend fun getDetails(externalUrl: String): ProviderMediaDetails? = null

    /**
     * Looks up the ref's externalUrl in links and throws "no such title" when it is absent; a key
     * mapped to an empty list instead yields a bundle with no links.
     */
    override suspend fun getStreams(episodeRef: ProviderEpisodeRef) =
        answer { ProviderStreamBundle(links[episodeRef.externalUrl] ?: error("no such title")) }
}

/** Bindings kept in memory, recording the failures reported. */
private class MemoryGateway(val rows: MutableList<MediaSourceBindingRecord> = mutableListOf()) : BindingRemoteGateway {
    /**
     * Source ids in the order their failures were reported.
     */
    val reports = mutableListOf<String>()
    override fun isAuthenticated() = true
    override suspend fun fetchActiveBindings(canonicalId: String) = rows.filter { it.canonicalId == canonicalId }
    /**
     * Records the source id and answers found with a fail count of 1 every time.
     */
    override suspend fun reportBindingFailure(canonicalId: String, sourceId: String): BindingFailureOutcome {
        reports += sourceId
        return BindingFailureOutcome(found = true, failCount = 1)
    }

    /**
     * Appends a row on every call, so repeated writes of one binding pile up; ttlDays is ignored,
     * and the result is that of add, true for this list.
     */
    override suspend fun upsertBinding(
        canonicalId: String, sourceId: String, externalUrl: String, externalId: String?,
        confidenceScore: Double, matchMethod: BindingMatchMethod, ttlDays: Int,
    ): Boolean = rows.add(MediaSourceBindingRecord(canonicalId, sourceId, externalUrl, externalId, confidenceScore, matchMethod))
}

@RunWith(RobolectricTestRunner::class)
class UnifiedCatalogClientTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Builds a real ProviderRegistry with a script cache under cacheDir/scripts, then puts in the
     * given providers through registerProvidersForTesting. Its SourceCircuitBreaker is separate
     * from any breaker a test hands to UnifiedCatalogClient.
     */
    private fun registry(vararg providers: SeemaProvider): ProviderRegistry {
        val http = ProviderHttpClient()
        return ProviderRegistry(
            http, VerifiedScriptCache(File(context.cacheDir, "scripts"), http), QuickJsRuntimeEngine(http),
            SafeModeManager(DataStoreSafeModeStorage(context)), SourceCircuitBreaker(),
        ).apply { registerProvidersForTesting(providers.toList()) }
    }

    private fun item(title: String, year: Int, type: SeemaMediaType = MOVIE, url: String = title) =
        ProviderSourceItem(externalUrl = url, title = title, titleEn = title, releaseYear = year, mediaType = type)

    /**
     * The stream type is detected from the URL, and weight becomes the link's source priority
     * weight.
     */
    private fun link(url: String, quality: ProviderStreamQuality = ProviderStreamQuality.UNKNOWN, server: String = "", weight: Double = 1.0) =
        ProviderStreamLink(url, serverName = server, quality = quality, streamType = ProviderStreamType.detect(url), sourcePriorityWeight = weight)

    @Test
    fun aSlowOrFailingSourceNeitherSinksNorHoldsUpTheOthers() = runBlocking {
        // One item shared by all four sources, so that their results can merge into one card.
        val harbor = item("The Quiet Harbor", 2021)
        // Only this source has a second title, a series, and only it reports a further home page.
        val fast = MemorySource("fast", listOf(harbor, item("Northern Line", 2020, TV)), hasNext = true)
        val other = MemorySource("other", listOf(harbor))
        // Its 10-second delay is far beyond the 500 ms per-call timeout given to the client below.
        val slow = MemorySource("slow", listOf(harbor), delayMs = 10_000)
        val down = MemorySource("down", listOf(harbor), fail = true)
        // A threshold of 1 opens a source's circuit on its first failure.
        val breaker = SourceCircuitBreaker(failureThreshold = 1)
        val client = UnifiedCatalogClient(
            registry(fast, other, slow, down), BindingCacheRepository(MemoryGateway()), breaker, sourceCallTimeoutMs = 500,
        )
        val home = client.fetchUnifiedHomeSection(HomeSectionDto("s", "trending", "", "Trending", "trending_unified"))
        // The harbour from both live sources is one card; the others' failures are diagnostics.
        assertEquals(listOf(2, 1), home.cards.map { it.sourceCount })
        // Only fast reports a further page, and the merged section still has one.
        assertTrue(home.hasNextPage)
        val diagnostics = home.diagnostics.associateBy { it.sourceId }
        assertEquals(listOf(true, true, false, false), listOf("fast", "other", "slow", "down").map { diagnostics[it]!!.succeeded })
        assertTrue(diagnostics["slow"]!!.errorMessage!!.contains("timed out"))
        assertEquals("down is down", diagnostics["down"]!!.errorMessage)

        // Both failures opened their circuits, so a search skips them; the type filter keeps series.
        val search = client.searchUnified("line", mediaTypeFilter = TV)
        // Expected in registration order: fast and other are queried, while slow and down are
        // skipped.
        assertEquals(listOf(false, false, true, true), search.diagnostics.map { it.skippedByCircuitBreaker })
        // Of all the titles only Northern Line contains "line", and as a series it passes the TV
        // filter, while MOVIE on the next line drops it.
        assertEquals(listOf(TV), search.cards.map { it.mediaType })
        assertTrue(client.searchUnified("line", mediaTypeFilter = MOVIE).cards.isEmpty())
    }

    @Test
    fun linksAreDeduplicatedAndRankedByDubSubtitlesQualityOriginPriorityAndType() {
        val sub = ProviderSubtitleTrack("https://subs.test/ar.srt", "ar", "Arabic")
        // The server name is the only dub marker here; despite 4K and subtitles, this link is
        // expected last.
        val dub = link("https://cdn.test/hindi.m3u8", ProviderStreamQuality.UHD_4K, "Hindi Dub").copy(subtitles = listOf(sub))
        val hd = link("https://cdn.test/hd.mp4", ProviderStreamQuality.FHD_1080P)
        val sd = link("https://cdn.test/720.mp4", ProviderStreamQuality.HD_720P)
        // A lower weight than the others, but marked as an origin-language match.
        val origin = link("https://cdn.test/ar.mp4", ProviderStreamQuality.FHD_1080P, weight = 0.5).copy(isOriginLanguageMatch = true)
        val heavy = link("https://cdn.test/heavy.mp4", ProviderStreamQuality.FHD_1080P, weight = 2.0)
        val hls = link("https://cdn.test/hd.m3u8", ProviderStreamQuality.FHD_1080P)
        val plain = link("https://cdn.test/plain.mp4", ProviderStreamQuality.FHD_1080P)
        val subbed = link("https://cdn.test/subbed.mp4", ProviderStreamQuality.SD_480P).copy(subtitles = listOf(sub))
        // Nine links go in and eight come out, because the last input repeats hd's URL with
        // surrounding spaces and is merged with it. In the expected order the dubbed link is last,
        // and the two links with subtitles lead, 1080p before 480p. Among the remaining 1080p
        // links, the origin match beats weight 2.0, which beats HLS and then plain MP4 at weight
        // 1.0. The 720p link follows all the 1080p links.
        val ranked = UnifiedCatalogClient.deduplicateAndRankStreams(
            listOf(dub, sd, plain, hd, heavy, hls, origin, subbed, hd.copy(url = " ${hd.url} ", subtitles = listOf(sub))),
        )
        assertEquals(
            listOf("hd", "subbed", "ar", "heavy", "hd", "plain", "720", "hindi"),
            ranked.map { it.url.trim().substringAfterLast('/').substringBefore('.') },
        )
        // The two copies of one URL are one link with the subtitles of both; HLS leads a tie with MP4.
        assertEquals(listOf(sub), ranked[0].subtitles)
        // ranked[0] is the merged hd.mp4 link and ranked[4] is hd.m3u8, both 1080p at weight 1.0.
        assertEquals(listOf(ProviderStreamType.MP4, ProviderStreamType.HLS), listOf(ranked[0].streamType, ranked[4].streamType))
        // A preferred 720p puts it ahead of 1080p.
        assertEquals(
            listOf(sd, hd),
            listOf(hd, sd).sortedWith(UnifiedCatalogClient.streamRankComparator(PreferredPlaybackQuality.HD_720P)),
        )
    }

    @Test
    fun storedBindingsAreUsedAStaleOneIsReportedAndAMatchIsSavedOnlyOnceItPlays() = runBlocking {
        val card = UnifiedMediaCard("tmdb:movie:7", MOVIE, titleEn = "The Quiet Harbor", displayTitleAr = "The Quiet Harbor", displayTitleEn = "The Quiet Harbor", releaseYear = 2021)
        // Its empty externalUrl matches no link key in any source.
        val ref = ProviderEpisodeRef(card.canonicalId, MOVIE, externalUrl = "")
        val harbor = listOf(item("The Quiet Harbor", 2021, url = "harbor"))
        // The stored binding below points this source at "old", which maps to an empty link list,
        // so it yields nothing.
        val stale = MemorySource("stale", harbor, mapOf("old" to emptyList()))
        val fresh = MemorySource("fresh", harbor, mapOf("harbor" to listOf(link("https://cdn.test/fresh.mp4"))))
        // Has no links at all, so loading streams for its search match throws "no such title".
        val broken = MemorySource("broken", harbor)
        val arabic = MemorySource("arabic", harbor, mapOf("harbor" to listOf(link("https://cdn.test/arabic.mp4"))), language = "ar", priorityWeight = 0.5)
        val gateway = MemoryGateway(mutableListOf(MediaSourceBindingRecord(card.canonicalId, "stale", "old")))
        // A wide ranking window, so that the order does not hang on how fast this machine is.
        val client = UnifiedCatalogClient(registry(stale, fresh, broken, arabic), BindingCacheRepository(gateway), SourceCircuitBreaker(), rankCoalesceWindowMs = 30_000L)

        val links = client.resolveAndLoadStreams(card, ref).toList()
        // With no original language on the card, fresh at weight 1.0 comes ahead of arabic at 0.5.
        assertEquals(listOf("https://cdn.test/fresh.mp4", "https://cdn.test/arabic.mp4"), links.map { it.url })
        // The stored binding that gave nothing is reported; the search match that failed to play was never
        // stored, so it is neither saved nor reported.
        assertEquals(listOf("stale"), gateway.reports)
        // The source that has a stored binding is not searched at all.
        assertTrue(stale.searches.isEmpty())
        // fresh and arabic gained rows, while broken, whose streams failed, did not.
        assertEquals(setOf("stale", "fresh", "arabic"), gateway.rows.map { it.sourceId }.toSet())
        // The new rows use the searched URL, with a confidence of at least 0.86.
        assertTrue(gateway.rows.filter { it.sourceId != "stale" }.all { it.externalUrl == "harbor" && it.confidenceScore >= 0.86 })

        // Next time the saved bindings are used without searching again. An Arabic-original title puts
        // the Arabic source first despite its lower priority.
        val arabicCard = card.copy(titleAr = "ميناء هادئ", titleEn = null, originalLanguage = "ar")
        gateway.rows.replaceAll { it.copy(canonicalId = arabicCard.canonicalId) }
        // A new client and an empty cache over the same gateway, so the bindings come from its
        // rows; stale and broken are not registered this time.
        val again = UnifiedCatalogClient(registry(fresh, arabic), BindingCacheRepository(gateway), SourceCircuitBreaker(), rankCoalesceWindowMs = 30_000L)
            .resolveAndLoadStreams(arabicCard, ref).toList()
        assertEquals(listOf("https://cdn.test/arabic.mp4", "https://cdn.test/fresh.mp4"), again.map { it.url })
        assertTrue(again[0].isOriginLanguageMatch)
        // fresh's only search is still the one from the first run.
        assertEquals(listOf("The Quiet Harbor"), fresh.searches)
    }
}

/*
 * Tests Cs3MainApiAdapter, which serves the app's home rows, search, details and streams from a
 * CloudStream MainAPI. The first test loads a plugin through AndroidCs3DexLoader and reads from
 * the server started by startCs3StandIn. The others give the adapter MainAPI objects declared
 * here, mostly RulesApi, whose broken category, missing search and half-failing loadLinks drive
 * the adapter's fallbacks. APIHolder.allProviders is cleared after each test because loading a
 * plugin registers its APIs there.
 */
package com.evnovia.app.core.cs3

import androidx.test.core.app.ApplicationProvider
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.AnimeSearchResponse
import com.elvarex.cloudstream3.Episode
import com.elvarex.cloudstream3.HomePageList
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvSeriesLoadResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderException
import com.evnovia.app.core.provider.model.ProviderStreamType
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.stubs.Cs3PluginStandIn
import com.evnovia.app.stubs.StandInPlugin
import java.io.IOException
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A plugin provider with one broken category, no search of its own, and links that fail part way. */
private class RulesApi(private val failLinks: Boolean = true) : MainAPI() {
    /**
     * The trailing slash is kept, and the same string comes back as the Referer header of the
     * adapter's cards and links.
     */
    override var mainUrl = "https://site.stand-in.test/"
    override val hasMainPage = true
    override val hasQuickSearch = true
    /**
     * Category "m" succeeds and "b" throws, so a home request over both should keep just the one
     * working row.
     */
    override val mainPage = listOf(MainPageData("Movies", "m"), MainPageData("Broken", "b"))

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        check(request.data != "b") { "category down" }
        // type = null leaves the card's kind open, and the test expects the adapter to call it
        // MOVIE.
        return HomePageResponse(listOf(HomePageList("Latest movies", listOf(MovieSearchResponse("A", "/a", type = null)))), true)
    }

    /**
     * Only quickSearch is overridden, so the adapter's search has this to fall back on.
     */
    override suspend fun quickSearch(query: String) = listOf(MovieSearchResponse("Quick $query", "/q"))

    override suspend fun load(url: String) = TvSeriesLoadResponse(
        "Show", url,
        episodes = listOf(Episode("e1", "S01E04"), Episode("e2", "Chapter 1080p 7"), Episode("e3", "Finale 2024"), Episode("e4", "12")),
    ).apply { syncData = mapOf("imdb" to "https://www.imdb.com/title/tt0111161/") }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        // Fails before any link is delivered, so streamLinks has nothing partial to return and
        // must let the error through.
        if (data == "none") throw IOException("no links")
        // A magnet link, which the adapter is expected to drop.
        callback(ExtractorLink("Host", "A", "magnet:?xt=urn:btih:00", type = ExtractorLinkType.MAGNET))
        callback(ExtractorLink("Host", "A", "https://cdn.stand-in.test/a.m3u8", "https://site.stand-in.test/", 720, ExtractorLinkType.M3U8))
        // The same M3U8 URL a second time, so de-duplication must leave one link.
        callback(ExtractorLink("Host", "A", "https://cdn.stand-in.test/a.m3u8", "https://site.stand-in.test/", 720, ExtractorLinkType.M3U8))
        // The subtitle arrives after the links, which makes the backfill of late subtitles
        // observable.
        subtitleCallback(SubtitleFile("Arabic", "https://cdn.stand-in.test/a.ar.srt"))
        // Failing after links and a subtitle were delivered checks that getStreams keeps what it
        // already received.
        if (failLinks) throw IOException("extractor down")
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
class Cs3MainApiAdapterTest {
    private val source = standInCs3Source()

    @After
    fun clear() = synchronized(APIHolder.allProviders) { APIHolder.allProviders.clear() }

    @Test
    fun servesHomeRowsSearchDetailsAndLinksFromTheLoadedPlugin() = runBlocking<Unit> {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val className = StandInPlugin::class.java.name
        val file = pluginFile(context.filesDir, "site.cs3", mapOf("manifest.json" to manifest(className), "classes.dex" to Cs3PluginStandIn.dexEntry(className)))
        val api = AndroidCs3DexLoader(context, Cs3RuntimeHost()).loadPlugin(file, source).registeredApis.single()
        val adapter = Cs3MainApiAdapter(source, api)
        // use closes the server when the block ends, even if an assertion fails first.
        startCs3StandIn().use {
            val home = adapter.getHome(1, null)
            assertEquals(listOf("Movies" to listOf("The Quiet Harbor", "ليالي المدينة"), "Series" to listOf("Northern Line")),
                home.rows.map { row -> row.titleEn to row.items.map { it.title } })
            assertEquals("ليالي المدينة", home.rows[0].items[1].titleAr)
            assertEquals(listOf("The Quiet Harbor", "Harbor Lights"), adapter.search("harbor", 1).items.map { it.title })

            val series = adapter.getDetails("https://sources.stand-in.test:54330/cs3/title/s1")
            assertEquals(listOf(1, 2, 3), series.seasons.single().episodes.map { it.episodeNumber })
            assertEquals("tt1122334", series.imdbId)
            val movie = adapter.getDetails("https://sources.stand-in.test:54330/cs3/title/m1")
            assertEquals(listOf("tt7654321", "550", "https://sources.stand-in.test:54330/cs3/img/m1.jpg"), listOf(movie.imdbId, movie.tmdbId.toString(), movie.posterUrl))
            // A movie's details carry a playable episode reference that can go straight to
            // getStreams.
            val streams = adapter.getStreams(movie.playableEpisodeRef!!)
            assertEquals(listOf(ProviderStreamType.HLS, ProviderStreamType.MP4), streams.links.map { it.streamType })
            assertEquals(listOf("ar" to "srt", "en" to "vtt"), streams.subtitles.map { it.language to it.format })
        }
    }

    @Test
    fun homeCategoriesAreIsolatedAndMatchedByNameIndexOrRowId() = runBlocking<Unit> {
        val adapter = Cs3MainApiAdapter(source, RulesApi())
        val home = adapter.getHome(1, null)
        val row = home.rows.single()
        assertEquals(SeemaMediaType.MOVIE, row.items.single().mediaType)
        assertEquals(mapOf("Referer" to "https://site.stand-in.test/"), row.items.single().extraHeaders)
        // A category filter matches a mainPage name ignoring case, "idx:" plus its index, or a
        // row's id; an unknown filter gives an empty home rather than an error.
        assertEquals(1, adapter.getHome(1, "movies").rows.size)
        assertEquals(1, adapter.getHome(1, "idx:0").rows.size)
        assertEquals(1, adapter.getHome(1, row.id).rows.size)
        assertTrue(adapter.getHome(1, "nope").rows.isEmpty())
        // A row named for anime keeps its anime cards; one named for live channels makes its cards live.
        val named = object : MainAPI() {
            override val hasMainPage = true
            override val mainPage = listOf(MainPageData("Rows", "r"))
            override suspend fun getMainPage(page: Int, request: MainPageRequest) = HomePageResponse(
                listOf(HomePageList("Anime movies", listOf(AnimeSearchResponse("A", "/a"))), HomePageList("قنوات الرياضة", listOf(MovieSearchResponse("B", "/b")))),
                false,
            )
        }
        assertEquals(listOf(SeemaMediaType.ANIME, SeemaMediaType.LIVE), Cs3MainApiAdapter(source, named).getHome(1, null).rows.map { it.items.single().mediaType })
        val allDown = object : MainAPI() {
            override val mainPage = listOf(MainPageData("Broken", "b"))
            override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse = throw IOException("down")
        }
        // When every category fails, the adapter throws ProviderException instead of returning an
        // empty home, unlike the single broken category above, which was just left out.
        assertThrows(ProviderException::class.java) { runBlocking { Cs3MainApiAdapter(source, allDown).getHome(1, null) } }
    }

    @Test
    fun searchFallsBackToQuickSearchAndDetailsRecoverEpisodeNumbersAndImdbIds() = runBlocking<Unit> {
        val adapter = Cs3MainApiAdapter(source, RulesApi())
        // A blank query returns nothing.
        assertTrue(adapter.search("  ", 1).items.isEmpty())
        assertEquals(listOf("Quick x"), adapter.search("x", 1).items.map { it.title })
        // Quick-search results fill page 1 only, so page 2 is empty.
        assertTrue(adapter.search("x", 2).items.isEmpty())
        val noSearch = object : MainAPI() {}
        // A MainAPI with neither search nor quickSearch makes search throw ProviderException.
        assertThrows(ProviderException::class.java) { runBlocking { Cs3MainApiAdapter(source, noSearch).search("x", 1) } }

        val details = adapter.getDetails("https://site.stand-in.test/show")
        // "S01E04" by marker, "…1080p 7" by its one number, "Finale 2024" by position (a year), "12" alone.
        assertEquals(listOf(3, 4, 7, 12), details.seasons.single().episodes.map { it.episodeNumber })
        assertEquals("tt0111161", details.imdbId)
    }

    @Test
    fun linksDropMagnetsAndDuplicatesKeepPartialResultsAndBackfillLateSubtitles() = runBlocking<Unit> {
        // externalUrl "movie" is what RulesApi.loadLinks receives as data, and any value but
        // "none" delivers links.
        val ref = ProviderEpisodeRef(canonicalId = "", mediaType = SeemaMediaType.MOVIE, externalUrl = "movie")
        val bundle = Cs3MainApiAdapter(source, RulesApi()).getStreams(ref)
        // Of the three links, the magnet is dropped and the repeated M3U8 collapses into one.
        val link = bundle.links.single()
        assertEquals("https://site.stand-in.test/", link.headers["Referer"])
        // The subtitle survives even though loadLinks threw after delivering it.
        assertEquals(listOf("ar" to "srt"), bundle.subtitles.map { it.language to it.format })

        val streamed = Cs3MainApiAdapter(source, RulesApi()).streamLinks(ref).toList()
        // Two emissions: the first carries the link before any subtitle has arrived, and the later
        // one adds the subtitle that came after it.
        assertEquals(listOf(0, 1), streamed.map { it.subtitles.size })
        assertThrows(IOException::class.java) {
            // With no link delivered, collecting the flow rethrows the IOException.
            runBlocking { Cs3MainApiAdapter(source, RulesApi()).streamLinks(ref.copy(externalUrl = "none")).toList() }
        }
    }
}

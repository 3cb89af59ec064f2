/*
 * Exercises RestJsonProvider against the SourcesStandIn server, using two configured sources from
 * StandInSources. One is a JSON REST source and the other is an M3U playlist source, and the same
 * class serves both. Each suspend test wraps its calls in runBlocking and opens a fresh
 * SourcesStandIn with use, so the server closes even when an assertion fails. The REST flow goes
 * through getHome, search, getDetails on a found URL and getStreams for an episode ref, and it
 * ends by fetching the returned link itself. The last test calls the M3U parser directly and needs
 * no server.
 */
package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderStreamQuality
import com.evnovia.app.core.provider.model.ProviderStreamType
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.SourcesStandIn.Companion.BASE
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RestJsonProviderTest {

    /**
     * Built once per test instance. The first test also fetches the stream URL with this client,
     * so it must reach the server's host names as well as make provider calls.
     */
    private val client = StandInSources.httpClient()

    @Test
    fun restJsonSourceServesHomeSearchDetailsAndStreams() = runBlocking<Unit> {
        SourcesStandIn().use { server ->
            val provider = RestJsonProvider(StandInSources.source("src-rest"), client)
            // Page 1 with a null category returns every home row of the source, in the source's
            // order.
            val home = provider.getHome(1, null)
            assertEquals(listOf("Latest", "Movies"), home.rows.map { it.titleEn })
            val movie = home.rows[0].items[0]
            // externalUrl is an absolute URL under BASE, and later calls take it unchanged.
            assertEquals("$BASE/rest/titles/desert-road.json", movie.externalUrl)
            assertEquals(listOf("طريق الصحراء", SeemaMediaType.MOVIE, 2024, "src-rest"), listOf(movie.title, movie.mediaType, movie.releaseYear, movie.sourceId))

            val found = provider.search("night", 1).items
            assertEquals(listOf("Night Shift"), found.map { it.titleEn })
            // The search hit's externalUrl goes straight into getDetails. The !! fails the test at
            // once if no details come back.
            val series = provider.getDetails(found[0].externalUrl)!!
            assertEquals("الوردية الليلية", series.titleAr)
            assertEquals(listOf(1, 2), series.seasons.single().episodes.map { it.episodeNumber })
            // The seasons list only episodes 1 and 2, while nextEpisodeToAir is 3, so the upcoming
            // episode is kept apart from the listed ones.
            assertEquals(3, series.nextEpisodeToAir?.episodeNumber)

            val episode = series.seasons[0].episodes[0]
            // The ref carries media type TV, the episode's own URL and id, then season 1 and
            // episode 1.
            val link = provider.getStreams(ProviderEpisodeRef("c", SeemaMediaType.TV, episode.externalUrl, episode.externalId, 1, 1)).links.single()
            assertEquals(listOf("$BASE/media/movie.m3u8", "Backup", ProviderStreamQuality.HD_720P, true), listOf(link.url, link.serverName, link.quality, link.isDubbed))
            // The link's body starts with the HLS playlist header, so the URL is reachable through
            // the same client.
            assertTrue(client.getText(link.url).bodyText.startsWith("#EXTM3U"))
            // server.requests logs each request as its method plus path and query. The ref's
            // season and episode arrive as query parameters on the streams endpoint.
            assertTrue("GET /rest/streams/night-shift-1x1.json?season=1&episode=1" in server.requests)
        }
    }

    @Test
    fun restPlaceholdersPagingAndStreamRules() = runBlocking<Unit> {
        SourcesStandIn().use {
            val provider = RestJsonProvider(StandInSources.source("src-rest"), client)
            // The category and page placeholders reach the endpoint; rows sit under rows_path.
            assertEquals(listOf("movies"), provider.getHome(1, "movies").rows.map { it.slug })
            // Page 2 of the home feed has no rows, so paging stops there.
            assertEquals(0, provider.getHome(2, null).rows.size)
            // Search page 1 gives 2 items with hasNextPage true. Page 2 gives 1 item with
            // hasNextPage false.
            assertEquals(listOf(2 to true, 1 to false), listOf(1, 2).map { provider.search("t", it).let { p -> p.items.size to p.hasNextPage } })
            // A series' id with the season and episode, as a saved binding sends it, finds that episode's links.
            val episode = provider.getStreams(ProviderEpisodeRef("c", SeemaMediaType.TV, "titles/night-shift.json", "night-shift", 1, 1))
            assertEquals("Backup", episode.links.single().serverName)
            // A movie's streams by the {id} placeholder of streams_endpoint.
            val bundle = provider.getStreams(ProviderEpisodeRef("c", SeemaMediaType.MOVIE, "titles/desert-road.json", "desert-road"))
            // The private-address link is dropped; headers merge the source's with the link's.
            val link = bundle.links.single()
            assertEquals(ProviderStreamQuality.FHD_1080P to ProviderStreamType.HLS, link.quality to link.streamType)
            assertEquals(mapOf("X-Stand-In-Client" to "seema", "Referer" to "$BASE/rest/"), link.headers)
            assertEquals(listOf("ar"), bundle.subtitles.map { it.language })
            // Dotted paths walk objects and array indexes.
            val root = kotlinx.serialization.json.Json.parseToJsonElement("""{"a":{"b":[{"c":"x"}]}}""")
            // extractByPath returns a JsonElement, and a string primitive prints with its quotes,
            // hence the escaped expected value. The segment 0 indexes into the array b.
            assertEquals("\"x\"", RestJsonProvider.extractByPath(root, "a.b.0.c").toString())
        }
    }

    @Test
    fun m3uSourceServesChannelsAsLiveRowsWithTheirPlaybackHeaders() = runBlocking<Unit> {
        SourcesStandIn().use {
            // The same class handles the playlist source, chosen by the source's configuration.
            val provider = RestJsonProvider(StandInSources.source("src-m3u"), client)
            val home = provider.getHome(1, null)
            // Rows by group-title; the private-address channel is dropped.
            assertEquals(listOf("أخبار" to 1, "رياضة" to 1), home.rows.map { it.titleAr to it.items.size })
            val news = home.rows[0].items[0]
            // The channel's single display name fills both title and titleAr, and its tvg id
            // becomes externalId.
            assertEquals(listOf("قناة الأخبار", "قناة الأخبار", "news.sa", "$BASE/media/banner.png", SeemaMediaType.LIVE),
                listOf(news.title, news.titleAr, news.externalId, news.logoUrl, news.mediaType))
            assertEquals(listOf("Stand-in Sport"), provider.search("sport", 1).items.map { it.title })
            // A category argument keeps only the row whose group-title matches it.
            assertEquals(listOf("رياضة"), provider.getHome(1, "رياضة").rows.map { it.titleAr })
            // Details for a channel URL keep the LIVE media type.
            assertEquals(SeemaMediaType.LIVE, provider.getDetails(news.externalUrl)!!.mediaType)

            val link = provider.getStreams(ProviderEpisodeRef("c", SeemaMediaType.LIVE, news.externalUrl)).links.single()
            // The link's headers come from the playlist entry's player options, not from the
            // source.
            assertEquals(mapOf("User-Agent" to "StandInPlayer/1.0", "Referer" to "$BASE/iptv/"), link.headers)
            assertEquals(ProviderStreamType.HLS, link.streamType)
        }
    }

    @Test
    fun m3uParserReadsAttributesNamesAndPerChannelOptions() {
        // parseM3uPlaylist is pure, so no server is needed. trimIndent strips the shared
        // indentation so every line starts with its tag or URL.
        val channels = RestJsonProvider.parseM3uPlaylist(
            """
            #EXTM3U
            #EXTINF:-1 TVG-ID="a.1" tvg-logo="https://l.example/a.png" group-title="Kids",
            #EXTVLCOPT:http-referrer=https://r.example/
            https://cdn.example/a/one.m3u8
            #EXTINF:-1 tvg-name="Named" group-title="Films",
            https://cdn.example/b/two.m3u8
            https://cdn.example/c/three.m3u8
            """.trimIndent(),
        )
        // An empty display name falls back to tvg-name. With neither, the name is the last path
        // segment of the URL, as for the third URL, which has no EXTINF line at all.
        assertEquals(listOf("one.m3u8", "Named", "three.m3u8"), channels.map { it.name })
        // The attribute key matches regardless of case (TVG-ID), and the EXTVLCOPT http-referrer
        // option becomes a Referer header.
        assertEquals(RestJsonProvider.M3uChannel("one.m3u8", "https://cdn.example/a/one.m3u8", "a.1", null, "https://l.example/a.png", "Kids", mapOf("Referer" to "https://r.example/")), channels[0])
        // Options and attributes belong to the channel they precede only.
        assertEquals(listOf("Films" to emptyMap<String, String>(), "" to emptyMap()), channels.drop(1).map { it.groupTitle to it.headers })
    }
}

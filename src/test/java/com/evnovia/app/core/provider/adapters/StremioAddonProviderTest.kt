/*
 * Tests StremioAddonProvider against the add-on routes of the SourcesStandIn server. It covers
 * home rows built from the manifest's catalogs, search across several catalogs with duplicates
 * merged, series details with episodes, and streams for a movie and an episode. The second test
 * reads server.requests to check the exact catalog URLs built for each page and query. It also
 * checks that every call made through one provider instance shares a single manifest fetch.
 */
package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderStreamQuality
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.SourcesStandIn.Companion.BASE
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StremioAddonProviderTest {

    /**
     * Loopback is allowed here, and the server's test host names resolve to it, as set up in
     * StandInSources.
     */
    private val client = StandInSources.httpClient()

    @Test
    fun stremioAddonServesHomeSearchDetailsAndStreams() = runBlocking<Unit> {
        SourcesStandIn().use {
            val provider = StremioAddonProvider(StandInSources.source("src-stremio"), client)
            val home = provider.getHome(1, null)
            // A catalog that requires search stays off the home page.
            assertEquals(listOf("Top Movies", "Shows"), home.rows.map { it.titleEn })
            val movie = home.rows[0].items[0]
            assertEquals("$BASE/stremio/meta/movie/tt9000001.json", movie.externalUrl)
            // The preview supplies the rating and release year, and the imdbId equals the meta id
            // in the URL.
            assertEquals(listOf("Harbor Lights", "tt9000001", 2021, 6.8), listOf(movie.titleEn, movie.imdbId, movie.releaseYear, movie.rating))

            // Search asks every searchable catalog; the same title from two catalogs comes once.
            assertEquals(listOf("Harbor Lights" to 1, "Harbor Nights" to 2), provider.search("harbor", 1).items.map { it.title to it.rank })

            val series = provider.getDetails("$BASE/stremio/meta/series/tt9000003.json")!!
            assertEquals(SeemaMediaType.TV, series.mediaType)
            val episodes = series.seasons.single().episodes
            // Episodes come back in order, each with its number and air date.
            assertEquals(listOf(1 to "2022-03-01", 2 to "2022-03-08"), episodes.map { it.episodeNumber to it.airDate })
            // The episode's URL is enough to find its stream, with no external id passed.
            assertEquals("Stand-in 720p", provider.getStreams(ProviderEpisodeRef("c", SeemaMediaType.TV, episodes[0].externalUrl, null, 1, 1)).links.single().serverName)

            val details = provider.getDetails(movie.externalUrl)!!
            assertEquals(listOf(104, listOf("Omar Haddad")), listOf(details.runtimeMinutes, details.cast))
            // The movie's own meta URL resolves to its streams; the torrent is dropped.
            val bundle = provider.getStreams(ProviderEpisodeRef("c", SeemaMediaType.MOVIE, movie.externalUrl))
            // The ref from details resolves to the same links as the movie's meta URL, so either
            // route plays the film.
            assertEquals(bundle.links, provider.getStreams(details.playableEpisodeRef!!).links)
            val link = bundle.links.single()
            // The link carries a Referer pointing at the add-on's base path.
            assertEquals(listOf("$BASE/media/movie.m3u8", ProviderStreamQuality.FHD_1080P, mapOf("Referer" to "$BASE/stremio/")), listOf(link.url, link.quality, link.headers))
            assertEquals(listOf("ara"), bundle.subtitles.map { it.language })
        }
    }

    @Test
    fun catalogPagingSkipAndSearchPathsFollowTheManifest() = runBlocking<Unit> {
        SourcesStandIn().use { server ->
            val provider = StremioAddonProvider(StandInSources.source("src-stremio"), client)
            val page2 = provider.getHome(2, null)
            // Page 2 skips 100 in a catalog that can skip, and repeats a catalog that can't.
            assertEquals(listOf("Shows"), page2.rows.map { it.titleEn })
            // No catalog reports more items after page 2.
            assertFalse(page2.hasNextPage)
            assertEquals(listOf("Shows"), provider.getHome(1, "shows").rows.map { it.titleEn })

            // Page 2 of the search runs before page 1, and both sets of catalog URLs are checked
            // below.
            assertFalse(provider.search("paper moon", 2).hasNextPage)
            assertEquals(listOf("Paper Moon River"), provider.search("paper moon", 1).items.map { it.title })
            val catalogCalls = server.requests.filter { "/catalog/" in it }
            // The space in the query is sent as %20. On page 2 a catalog that can skip gets
            // &skip=100 after the search term, and one that can't gets the bare search.
            for (path in listOf("movie/top/skip=100", "series/shows", "movie/top/search=paper%20moon&skip=100", "series/shows/search=paper%20moon",
                "movie/search-only/search=paper%20moon", "movie/top/search=paper%20moon")) {
                assertTrue(path, "GET /stremio/catalog/$path.json" in catalogCalls)
            }
            // The manifest is read once per provider.
            assertEquals(1, server.requests.count { it == "GET /stremio/manifest.json" })
        }
    }
}

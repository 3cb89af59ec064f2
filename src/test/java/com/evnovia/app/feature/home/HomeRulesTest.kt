/*
 * Unit tests of the home screen's pure rules in HomeFeedMerger and HomePluginModeHelper: building
 * the hero carousel, choosing continue-watching entries, merging a further page of section cards,
 * ordering and selecting sources and the feed mode, and paging plugin rows. card() builds a movie
 * card with one binding whose URL defaults from the id, and history() builds a movie history row,
 * so each test states only the fields its rule reads. Results are compared by id, title or binding
 * count, and by identity where a helper must return a given list unchanged.
 */
package com.evnovia.app.feature.home

import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.bootstrap.HomeBannerDto
import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import com.evnovia.app.core.merge.BindingMatchMethod
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.merge.UnifiedSourceBinding
import com.evnovia.app.core.provider.model.ProviderHomeRow
import com.evnovia.app.core.provider.model.ProviderSourceItem
import com.evnovia.app.core.provider.model.SeemaMediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class HomeRulesTest {
    /**
     * Equal URLs mean equal bindings, which is what the merge and repeat checks below rely on.
     */
    private fun card(id: String, title: String = id, url: String = "https://a/$id", backdrop: String? = null, rating: Double? = null) =
        UnifiedMediaCard(
            canonicalId = id, mediaType = SeemaMediaType.MOVIE, titleEn = title, displayTitleAr = title, displayTitleEn = title,
            backdropUrl = backdrop, rating = rating,
            sourceBindings = listOf(UnifiedSourceBinding(sourceKey = "rest", externalUrl = url, confidenceScore = 1.0, matchMethod = BindingMatchMethod.MANUAL_ADMIN)),
        )

    private fun history(id: String, position: Long, duration: Long, watched: Boolean = false, at: String = "2025-01-01T00:00:00Z", episode: Int = 0) =
        GuestHistoryItemDto(id, "movie", seasonNumber = 0, episodeNumber = episode, positionMs = position, durationMs = duration, isWatched = watched, updatedAt = at)

    @Test
    fun heroBannersComeFirstAndCardsFillTheRestOnceEach() {
        // A fixed clock keeps the endsAt check deterministic: "old" ended before it.
        val now = 1_750_000_000_000L
        val banners = listOf(
            HomeBannerDto("b2", titleEn = "Second", imageUrl = "https://img/2", sortOrder = 2),
            HomeBannerDto("b1", titleEn = "", canonicalId = "tmdb:movie:1", sortOrder = 1),
            HomeBannerDto("old", titleEn = "Ended", endsAt = "2020-01-01T00:00:00Z"),
        )
        val cards = listOf(card("tmdb:movie:1", "Linked", backdrop = "https://img/l"), card("c2", "Plain"), card("c3", "Backdrop", backdrop = "https://img/3"))
        // Three slots: the two live banners and one card.
        val hero = HomeFeedMerger.buildHeroCarouselItems(banners, cards, maxItems = 3, nowMs = now)
        // Banners by sort order, the ended one dropped; a blank banner title and image come from
        // its card, and that card is not repeated; cards with a backdrop before the others.
        assertEquals(listOf("b1", "b2", "featured:c3"), hero.map { it.id })
        // b1 has a blank title and no image, so both come from its linked card.
        assertEquals("Linked", hero[0].titleEn)
        assertEquals("https://img/l", hero[0].backdropUrl)
    }

    @Test
    fun continueWatchingKeepsTheLatestStartedUnwatchedEntryPerTitle() {
        // "a" has two started episodes and must keep only episode 2, the later one; "done" is
        // watched; "unwatched" has neither position nor duration; "live" has a position but no
        // known duration.
        val items = HomeFeedMerger.selectContinueWatchingItems(
            listOf(
                history("a", 10_000, 100_000, at = "2025-01-01T00:00:00Z", episode = 1),
                history("a", 20_000, 100_000, at = "2025-01-02T00:00:00Z", episode = 2),
                history("done", 95_000, 100_000, watched = true),
                // What marking an episode unwatched writes: no position, no known duration.
                history("unwatched", 0, 0),
                history("live", 30_000, 0),
            ),
        )
        // Sorted by id, as the rule's output order is not under test here.
        assertEquals(listOf("a" to 2, "live" to 0), items.map { it.canonicalId to it.episodeNumber }.sortedBy { it.first })
    }

    @Test
    fun anotherPageMergesSameTitlesAndAppendsNewOnes() {
        // The first list is the loaded page, the second the newly fetched one.
        val merged = HomeFeedMerger.mergePaginatedSectionCards(
            listOf(card("local:movie:x", "X", url = "https://a/x").copy(imdbId = "tt1", releaseYear = 2020), card("y")),
            listOf(card("tmdb:movie:9", "X", url = "https://b/x").copy(imdbId = "tt1", releaseYear = 2020), card("y", url = "https://b/y"), card("z")),
        )
        // X is the same film under a TMDB id now; y gains the second source's binding.
        assertEquals(listOf("tmdb:movie:9", "y", "z"), merged.map { it.canonicalId })
        assertEquals(2, merged[1].sourceBindings.size)
    }

    @Test
    fun sourceOptionsSelectionAndMode() {
        fun source(id: String, type: String, order: Int, default: Boolean = false) =
            PublicManagedSourceDto(id = id, repoId = "repo", internalName = id, displayName = id, adapterType = type, displayOrder = order, isDefaultHome = default)
        val options = HomePluginModeHelper.buildOrderedSourceOptions(
            listOf(source("js", "js_sandbox", 10), source("cs3", "cs3_plugin", 30), source("rest", "rest_json", 20, default = true)),
            emptyList(),
        )
        // The default-home source comes first, then the rest by displayOrder: js at 10, cs3 at 30.
        assertEquals(listOf("rest", "js", "cs3"), options.map { it.sourceId })
        // A selection that still exists is kept; a stale one falls back to the default, then to the
        // first plugin, then to the first option.
        assertEquals("js", HomePluginModeHelper.resolveSelectedSourceId(options, "js"))
        assertEquals("rest", HomePluginModeHelper.resolveSelectedSourceId(options, "gone"))
        // The list is reordered to cs3, js, rest with no default and no selection; the result is
        // cs3.
        assertEquals("cs3", HomePluginModeHelper.resolveSelectedSourceId(options.drop(1).reversed() + options[0].copy(isDefaultHome = false), null))
        // The adapter type is matched after trimming and ignoring case, so " REST_JSON " still
        // gives the unified feed.
        assertEquals(HomeFeedMode.UNIFIED_SDUI, HomePluginModeHelper.resolveHomeFeedMode(options[0].copy(adapterType = " REST_JSON ")))
        assertEquals(HomeFeedMode.PLUGIN_NATIVE, HomePluginModeHelper.resolveHomeFeedMode(options[1]))
        // With no source at all the unified feed is used.
        assertEquals(HomeFeedMode.UNIFIED_SDUI, HomePluginModeHelper.resolveHomeFeedMode(null))
    }

    @Test
    fun pluginPagingPicksTheMatchingRowAndDropsRepeats() {
        // rowLocalIndex 1 is what decides the match when titles do not.
        val row = PluginNativeRowState("r", "movies", "أفلام", "Movies", emptyList(), rowLocalIndex = 1)
        val movies = ProviderHomeRow("", "movies", "m")
        val series = ProviderHomeRow("", "Series", "s")
        assertSame(movies, HomePluginModeHelper.selectMatchingPaginatedRow(row, listOf(series, movies)))
        // Titles that only echo the category: the row's position decides.
        val echo = listOf(ProviderHomeRow("", "", "a"), ProviderHomeRow("", "MOVIES", "b"))
        assertSame(echo[1], HomePluginModeHelper.selectMatchingPaginatedRow(row, echo))
        val live = row.copy(isLiveRow = true, titleEn = "Channels", titleAr = "")
        val vod = ProviderHomeRow("", "Other", "o", items = listOf(ProviderSourceItem(externalUrl = "u", title = "t")))
        // A live row with only on-demand rows to choose from gets no match.
        assertNull(HomePluginModeHelper.selectMatchingPaginatedRow(live, listOf(vod)))

        val existing = listOf(card("a"), card("b"))
        // An empty next page returns the very same list instance.
        assertSame(existing, HomePluginModeHelper.mergePluginRowNextPage(existing, emptyList()))
        // a2 carries a's URL and is dropped as a repeat, as are the second b and the second c,
        // leaving one new card.
        val next = HomePluginModeHelper.mergePluginRowNextPage(existing, listOf(card("a2", url = "https://a/a"), card("b"), card("c"), card("c")))
        assertEquals(listOf("a", "b", "c"), next.map { it.canonicalId })
    }
}

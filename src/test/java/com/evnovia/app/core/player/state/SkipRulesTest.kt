/*
 * Tests SkipSegmentRepository and SkipSegmentEngine. The repository looks up a card's intro
 * segment from several online services in turn, here answered by the local SourcesStandIn server.
 * The engine holds the pure rules for the quick intro jump and the auto-next prompt, taking
 * positions and durations in milliseconds.
 */
package com.evnovia.app.core.player.state

import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.adapters.StandInSources
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.stubs.SourcesStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkipRulesTest {
    @Test
    fun segmentsComeFromTheIntroDbThenIntroDbThenAniSkip() = SourcesStandIn.start().use {
        // allowLoopbackForTesting lets the URL policy admit the local server's loopback address.
        val repository = SkipSegmentRepository(StandInSources.httpClient(), ProviderUrlPolicy(allowLoopbackForTesting = true))
        // Builds an anime card with the given ids and a MAL id in altTitles, then returns the
        // bounds of the single INTRO segment.
        fun intro(tmdbId: Int?, imdbId: String?) = runBlocking {
            val card = UnifiedMediaCard("c", SeemaMediaType.ANIME, tmdbId = tmdbId, imdbId = imdbId, displayTitleAr = "", displayTitleEn = "", altTitles = listOf("mal:5114"))
            repository.fetchSkipSegments(card, 1, null, 1).single { it.type == SkipSegmentType.INTRO }.let { it.startMs to it.endMs }
        }
        // TheIntroDB knows this pair, so its segment is used.
        assertEquals(1_000L to 8_000L, intro(7001, "tt9000003"))
        // TheIntroDB has nothing for it: IntroDB, by the IMDb id; neither has it: AniSkip, by the MAL id.
        assertEquals(2_000L to 6_000L, intro(7002, "tt9000003"))
        // There is no TMDB id and neither intro service has this IMDb id, so only the MAL id in
        // altTitles is left.
        assertEquals(1_500L to 7_250L, intro(null, "tt9000099"))
    }

    @Test
    fun quickIntroSkipAndAutoNextRules() {
        val hour = 3_600_000L
        val intro = SkipSegment(SkipSegmentType.INTRO, 0, 90_000, "x")
        // The +85 s jump: series and anime, in the first 4 minutes, no known intro, landing inside the episode.
        assertTrue(SkipSegmentEngine.shouldShowQuickIntroSkip(60_000, hour, emptyList(), true, false))
        assertFalse(SkipSegmentEngine.shouldShowQuickIntroSkip(60_000, hour, emptyList(), false, false))
        // Setting the final flag hides the jump.
        assertFalse(SkipSegmentEngine.shouldShowQuickIntroSkip(60_000, hour, emptyList(), true, true))
        // 240_001 ms is just past 4 minutes.
        assertFalse(SkipSegmentEngine.shouldShowQuickIntroSkip(240_001, hour, emptyList(), true, false))
        assertFalse(SkipSegmentEngine.shouldShowQuickIntroSkip(60_000, hour, listOf(intro), true, false))
        // 10_000 + 85_000 = 95_000 reaches the very end of a 95 s episode, so the jump would not
        // land inside it.
        assertFalse(SkipSegmentEngine.shouldShowQuickIntroSkip(10_000, 95_000, emptyList(), true, false))
        // Auto-next: on credits at once; else at 92 % or in the last 35 s of an episode of a minute or more.
        assertTrue(SkipSegmentEngine.shouldShowAutoNext(0, hour, SkipSegment(SkipSegmentType.CREDITS, 0, 1, "x"), true, false))
        // In a 120 s episode the last 35 s start at 85_000, which comes before the 92 % mark at
        // 110_400.
        assertTrue(SkipSegmentEngine.shouldShowAutoNext(85_000, 120_000, null, true, false))
        assertFalse(SkipSegmentEngine.shouldShowAutoNext(84_999, 120_000, null, true, false))
        // In a 20-minute episode the 92 % mark is 1_104_000, which comes before the last-35 s mark
        // at 1_165_000.
        assertTrue(SkipSegmentEngine.shouldShowAutoNext(1_104_000, 1_200_000, null, true, false))
        assertFalse(SkipSegmentEngine.shouldShowAutoNext(1_103_999, 1_200_000, null, true, false))
        // With the fourth argument false no prompt shows, even past the 92 % mark.
        assertFalse(SkipSegmentEngine.shouldShowAutoNext(1_150_000, 1_200_000, null, false, false))
        // A 59 s episode is under a minute, so neither rule applies.
        assertFalse(SkipSegmentEngine.shouldShowAutoNext(58_000, 59_000, null, true, false))
    }
}

/*
 * Checks EpisodeGridEngine's pure functions: sorting episodes with watch progress attached,
 * cutting long episode lists into labelled range chunks and slicing by chunk, the next-episode
 * countdown, and choosing the resume episode and default season. Each test builds UnifiedEpisode
 * and GuestHistoryItemDto values with small helpers and compares season-by-episode codes or single
 * fields of the result, so no Android runtime is needed.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.provider.model.ProviderNextEpisode
import com.evnovia.app.core.provider.model.SeemaMediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EpisodeGridEngineTest {
    private fun ep(s: Int, e: Int, title: String? = null, air: String? = null) =
        UnifiedEpisode(s, e, titleEn = title, airDate = air)

    /**
     * Duration is fixed at 1_000_000 ms, so a position of 950_000 is 95% through.
     */
    private fun hist(s: Int, e: Int, pos: Long, watched: Boolean, at: String) =
        GuestHistoryItemDto("c", "tv", seasonNumber = s, episodeNumber = e, positionMs = pos, durationMs = 1_000_000L, isWatched = watched, updatedAt = at)

    /**
     * Renders each item as "season x episode", e.g. "1x2", for readable list comparisons.
     */
    private fun List<EpisodeDisplayItem>.codes() = map { "${it.episode.seasonNumber}x${it.episode.episodeNumber}" }

    @Test
    fun sortModesOrderUndatedLastTitlesByFallbackAndUnwatchedFirst() {
        // Only 1x2 has history: 950_000 of 1_000_000 ms, with isWatched still false.
        val items = EpisodeGridEngine.attachWatchProgress(
            listOf(ep(1, 2, "beta", "2024-01-10"), ep(1, 1, null, "2024-01-10"), ep(2, 1, "Alpha"), ep(1, 3, "gamma", "2024-02-01")),
            listOf(hist(1, 2, 950_000L, false, "2024-03-01T00:00:00Z")),
        )
        fun sorted(mode: EpisodeSortMode) = EpisodeGridEngine.sortEpisodes(items, mode).codes()
        assertEquals(listOf("1x1", "1x2", "1x3", "2x1"), sorted(EpisodeSortMode.EPISODE_ASC))
        assertEquals(listOf("2x1", "1x3", "1x2", "1x1"), sorted(EpisodeSortMode.EPISODE_DESC))
        // Same date: by episode number; no date: last.
        assertEquals(listOf("1x3", "1x1", "1x2", "2x1"), sorted(EpisodeSortMode.AIR_DATE_NEWEST))
        // Oldest first: 1x1 and 1x2 share a date and go by episode number, then 1x3, with the
        // undated 2x1 last again.
        assertEquals(listOf("1x1", "1x2", "1x3", "2x1"), sorted(EpisodeSortMode.AIR_DATE_OLDEST))
        // 95% counts as watched.
        assertEquals(listOf("1x1", "1x3", "2x1", "1x2"), sorted(EpisodeSortMode.UNWATCHED_FIRST))
        // Untitled episode 1 reads "E01", compared lower-cased with the others.
        assertEquals(listOf("2x1", "1x2", "1x1", "1x3"), sorted(EpisodeSortMode.TITLE_ASC))
    }

    @Test
    fun chunksAreLabelledWithTheEpisodeNumbersAtTheirEndsInListOrder() {
        // Fifty episodes make no chunks at all; chunking starts at 51.
        assertTrue(EpisodeGridEngine.buildRangeChunks((1..50).toList()).isEmpty())
        val descending = EpisodeGridEngine.buildRangeChunks((120 downTo 1).toList())
        // 120 episodes listed downwards split into 50, 50 and 20; each label joins the numbers at
        // the chunk's two ends as they stand in the list.
        assertEquals(listOf("120\u201371", "70\u201321", "20\u20131"), descending.map { it.label })
        // The third chunk covers list offsets 100 up to, not including, 120.
        assertEquals(100 to 120, descending[2].startOffset to descending[2].endExclusiveOffset)
        // Gaps in the numbering show in the labels.
        assertEquals(listOf("1\u201350", "60\u201370"), EpisodeGridEngine.buildRangeChunks((1..50) + (60..70)).map { it.label })
        val items = (1..51).map { EpisodeDisplayItem(ep(1, it)) }
        // With 51 episodes the first chunk holds 50 and the second only episode 51.
        val chunks = EpisodeGridEngine.buildRangeChunks(items.map { it.episode.episodeNumber })
        assertEquals(listOf("1x51"), EpisodeGridEngine.sliceByChunk(items, chunks, 1).codes())
        // An index past the end falls back to the first chunk.
        assertEquals(50, EpisodeGridEngine.sliceByChunk(items, chunks, 7).size)
    }

    @Test
    fun countdownPrefersTheProviderNextEpisodeUnlessAnEpisodeAirsStrictlyEarlier() {
        val now = 1_735_725_600_000L // 2025-01-01T10:00:00Z
        val next = ProviderNextEpisode(2, 5, airDate = "2025-01-02", nameEn = "Five")
        // The provider's 2x5 airs the next day, while 2x6 shares that date and is not strictly
        // earlier, so 2x5 wins over both it and the airing time five days ahead (86_400_000 ms is
        // one day). From 10:00 to the next midnight is 0 days 14 hours.
        val tomorrow = EpisodeGridEngine.computeNextEpisodeCountdown(
            listOf(ep(2, 6, "Six", "2025-01-02")), nextAiringEpochMs = now + 86_400_000L * 5, nextEpisodeToAir = next, nowMs = now,
        )!!
        assertEquals(Triple(5, 0L, 14L), Triple(tomorrow.episodeNumber, tomorrow.daysRemaining, tomorrow.hoursRemaining))
        assertTrue(tomorrow.isTomorrow && !tomorrow.isToday)
        // 2x4 airs on the current day, strictly before the provider's 2x5, so it is chosen and
        // flagged as today.
        val earlier = EpisodeGridEngine.computeNextEpisodeCountdown(listOf(ep(2, 4, "Four", "2025-01-01")), nextEpisodeToAir = next, nowMs = now)!!
        assertEquals(4, earlier.episodeNumber)
        assertTrue(earlier.isToday)
        // Under an hour still reads one hour.
        assertEquals(1L, EpisodeGridEngine.computeNextEpisodeCountdown(emptyList(), nextAiringEpochMs = now + 60_000L, nowMs = now)!!.hoursRemaining)
        // Nothing dated ahead: an ongoing series gets the placeholder, an ended one nothing.
        assertTrue(EpisodeGridEngine.computeNextEpisodeCountdown(listOf(ep(1, 1, air = "2024-01-01")), seriesStatus = "Returning Series", nowMs = now)!!.isOngoingWithoutDate)
        assertNull(EpisodeGridEngine.computeNextEpisodeCountdown(emptyList(), seriesStatus = "Ended", nowMs = now))
    }

    @Test
    fun resumeTargetsTheLatestInProgressElseTheNextAfterTheLastWatchedWithSpecialsLast() {
        val episodes = listOf(ep(0, 1), ep(1, 1), ep(1, 2), ep(2, 1))
        fun target(vararg h: GuestHistoryItemDto) = EpisodeGridEngine.resolveResumeTarget(episodes, h.toList(), SeemaMediaType.TV)
        // Two episodes are in progress and 1x2 was finished last, yet the newest in-progress
        // entry, 2x1, is still chosen, and it resumes.
        val inProgress = target(hist(1, 1, 5_000L, false, "2025-01-01"), hist(2, 1, 5_000L, false, "2025-01-03"), hist(1, 2, 0L, true, "2025-01-05"))
        assertEquals(2 to 1, inProgress.seasonNumber to inProgress.episodeNumber)
        assertTrue(inProgress.isResume)
        // After 1x2 comes 2x1, and after that the specials.
        assertEquals(2 to 1, target(hist(1, 2, 0L, true, "x")).let { it.seasonNumber to it.episodeNumber })
        assertEquals(0 to 1, target(hist(2, 1, 0L, true, "x")).let { it.seasonNumber to it.episodeNumber })
        // Past the last one, it wraps to the first unwatched.
        assertEquals(1 to 1, target(hist(0, 1, 0L, true, "x")).let { it.seasonNumber to it.episodeNumber })
        // With no history the first regular episode, 1x1, is picked over the special 0x1, and it
        // is a fresh start.
        val fresh = target()
        assertEquals(1 to 1, fresh.seasonNumber to fresh.episodeNumber)
        assertFalse(fresh.isResume)
        // A movie has no episode; it resumes only when unfinished.
        assertTrue(EpisodeGridEngine.resolveResumeTarget(emptyList(), listOf(hist(0, 0, 9_000L, false, "x")), SeemaMediaType.MOVIE).isResume)
        // A preferred season that exists wins; an unknown one falls back to the resume season;
        // with neither, season 1 is chosen over season 0.
        assertEquals(2, EpisodeGridEngine.pickDefaultSeason(listOf(0, 1, 2), preferredSeason = 2, resumeSeason = 1))
        assertEquals(1, EpisodeGridEngine.pickDefaultSeason(listOf(0, 1, 2), preferredSeason = 9, resumeSeason = 1))
        assertEquals(1, EpisodeGridEngine.pickDefaultSeason(listOf(0, 1, 2)))
    }
}

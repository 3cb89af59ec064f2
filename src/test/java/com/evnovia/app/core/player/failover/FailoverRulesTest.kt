/*
 * Covers two parts of playback failover. StreamFailoverCoordinator picks the next stream link
 * after stalls or playback errors and tracks failed URLs, the last valid position and which
 * sources have run out. NextEpisodePreloader orders episodes and decides when to preload the next
 * one. The coordinator keeps state between calls, so the assertions below depend on their order.
 */
package com.evnovia.app.core.player.failover

import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.provider.model.ProviderStreamLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FailoverRulesTest {
    @Test
    fun failoverPrefersAnotherSourceResumesAndEndsWhenAllFailed() {
        // a1 and a2 share source a, and both carry a higher priority weight than b.
        val a1 = ProviderStreamLink("https://a.example/1.m3u8", sourceId = "a", serverName = "A1", sourcePriorityWeight = 3.0)
        val a2 = ProviderStreamLink("https://a.example/2.m3u8", sourceId = "a", serverName = "A2", sourcePriorityWeight = 3.0)
        val b = ProviderStreamLink("https://b.example/1.m3u8", sourceId = "b", serverName = "B")
        val reported = mutableListOf<String>()
        // The callback's second argument is the source key; collecting it shows when each source
        // counts as fully failed.
        val coordinator = StreamFailoverCoordinator("c", a1, listOf(a1, a2, b), onAllSourceLinksFailed = { _, source -> reported += source })
        // A stall fails over from 12 s on, never while paused.
        assertNull(coordinator.onStallDetected(11_999))
        assertNull(coordinator.onStallDetected(60_000, playWhenReady = false))
        // Recorded before the stall, so the switch below resumes at 42 s.
        coordinator.updateLastValidPosition(42_000)
        // The failing source's other link ranks higher, yet the other source comes first, at the position reached.
        val first = coordinator.onStallDetected(12_000) as FailoverDecision.SwitchTo
        assertEquals(listOf(b, 42_000L, "A1"), listOf(first.nextLink, first.resumePositionMs, first.previousServerName))
        // Only the first source is left: its other link. Each source is reported once all its links failed.
        assertEquals(a2, (coordinator.onPlaybackFailure("404") as FailoverDecision.SwitchTo).nextLink)
        // With a2 failed every link has failed, so the result is Exhausted with the last error,
        // and a is reported.
        assertEquals("403", (coordinator.onPlaybackFailure("403") as FailoverDecision.Exhausted).lastError)
        assertEquals(listOf("b", "a"), reported)
        // The failed URLs are a1, b and a2.
        assertEquals(3, coordinator.failedUrls.size)
    }

    @Test
    fun theNextEpisodeIsFoundWithSpecialsLastAndPreloadedFrom80Percent() {
        // The list is unsorted and holds a season 0 entry, so the lookup must order seasons
        // itself.
        val episodes = listOf(UnifiedEpisode(0, 1), UnifiedEpisode(1, 2), UnifiedEpisode(2, 1), UnifiedEpisode(1, 1))
        fun next(season: Int, episode: Int) = NextEpisodePreloader.findNextEpisode(episodes, season, episode)?.let { it.seasonNumber to it.episodeNumber }
        // 1x1 leads to 1x2, the end of season 1 to 2x1, the last regular episode to the special
        // 0x1, and nothing follows the special.
        assertEquals(listOf(1 to 2, 2 to 1, 0 to 1, null), listOf(next(1, 1), next(1, 2), next(2, 1), next(0, 1)))
        // 48_000 of 60_000 is exactly 80 %, the first position that triggers; 47_999 is just below
        // it.
        assertTrue(NextEpisodePreloader.shouldTriggerPreload(48_000, 60_000, hasNextEpisode = true, alreadyTriggered = false))
        assertFalse(NextEpisodePreloader.shouldTriggerPreload(47_999, 60_000, hasNextEpisode = true, alreadyTriggered = false))
        // A 59_999 ms episode does not trigger, even at 59_000.
        assertFalse(NextEpisodePreloader.shouldTriggerPreload(59_000, 59_999, hasNextEpisode = true, alreadyTriggered = false))
        // Once triggered, it does not trigger again.
        assertFalse(NextEpisodePreloader.shouldTriggerPreload(48_000, 60_000, hasNextEpisode = true, alreadyTriggered = true))
    }
}

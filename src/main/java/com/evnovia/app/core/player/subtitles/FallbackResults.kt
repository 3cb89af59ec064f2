/*
 * Starts one download-and-sanitize job per remaining track at once and waits for all of them, so
 * the slowest track sets the total time.
 */
package com.evnovia.app.core.player.subtitles

import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun OnlineSubtitleRepository.pickFallbackResults(
    remaining: List<ProviderSubtitleTrack>,
    expectedDurationMs: Long,
): List<Pair<ProviderSubtitleTrack, SanitizedSubtitleResult>?> = coroutineScope {
    // awaitAll keeps input order, so entry i belongs to remaining[i], with null where that track
    // gave no result; an exception in any job cancels the others and is rethrown.
    remaining.map { track ->
        async {
            pickFallbackTrackResult(track, expectedDurationMs)
        }
    }.awaitAll()
}

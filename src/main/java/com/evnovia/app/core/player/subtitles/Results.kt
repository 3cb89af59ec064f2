/*
 * Runs pickTrackResult concurrently for every track in the pool and returns one entry per track in
 * pool order, null where nothing came back; an empty pool gives an empty list.
 */
package com.evnovia.app.core.player.subtitles

import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun OnlineSubtitleRepository.pickResults(
    pool: List<ProviderSubtitleTrack>,
    expectedDurationMs: Long,
): List<Pair<ProviderSubtitleTrack, SanitizedSubtitleResult>?> = coroutineScope {
    pool.map { track ->
        async {
            pickTrackResult(track, expectedDurationMs)
        }
    }.awaitAll()
}

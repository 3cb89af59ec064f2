/*
 * Downloads and sanitizes the subtitle at the track's URL and returns it paired with the track, or
 * null if no result came back.
 */
package com.evnovia.app.core.player.subtitles

import com.evnovia.app.core.provider.model.ProviderSubtitleTrack

internal suspend fun OnlineSubtitleRepository.pickTrackResult(
    track: ProviderSubtitleTrack,
    expectedDurationMs: Long,
): Pair<ProviderSubtitleTrack, SanitizedSubtitleResult>? {
    val result = downloadAndSanitizeArabicSubtitle(track.url, expectedDurationMs)
    return if (result != null) track to result else null
}

/*
 * Pairs a track with its sanitized subtitle, or returns null when
 * downloadAndSanitizeArabicSubtitle yields null for that track's URL.
 */
package com.evnovia.app.core.player.subtitles

import com.evnovia.app.core.provider.model.ProviderSubtitleTrack

internal suspend fun OnlineSubtitleRepository.pickFallbackTrackResult(
    track: ProviderSubtitleTrack,
    expectedDurationMs: Long,
): Pair<ProviderSubtitleTrack, SanitizedSubtitleResult>? {
    val result = downloadAndSanitizeArabicSubtitle(track.url, expectedDurationMs)
    return if (result != null) track to result else null
}

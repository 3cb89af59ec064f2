/*
 * Turns playback position, duration and skip segments into show or hide decisions for the skip
 * button, the quick intro skip and the auto-next prompt. extractChapterSegments types chapters by
 * title keywords and sorts them by start, so activeSegmentAt, which takes the first match, returns
 * the earliest active segment.
 */
package com.evnovia.app.core.player.state

import java.util.Locale

object SkipSegmentEngine {
    const val QUICK_INTRO_WINDOW_MS = 240_000L
    const val QUICK_SKIP_DELTA_MS = 85_000L
    const val AUTO_NEXT_REMAINING_MS = 35_000L
    const val AUTO_NEXT_COMPLETION_RATIO = 0.92
    const val AUTO_NEXT_MIN_DURATION_MS = 60_000L
    const val AUTO_NEXT_COUNTDOWN_SECONDS = 10
    const val SEGMENT_END_MARGIN_MS = 1_000L

    fun activeSegmentAt(positionMs: Long, segments: List<SkipSegment>): SkipSegment? {
        if (positionMs < 0L || segments.isEmpty()) return null
        // A segment counts from startMs until one second before endMs, inclusive, and one of one
        // second or less never matches. Example: 60_000..150_000 is active for positions 60_000
        // through 149_000.
        return segments.firstOrNull { segment ->
            segment.endMs > segment.startMs + SEGMENT_END_MARGIN_MS &&
                positionMs >= segment.startMs &&
                positionMs <= segment.endMs - SEGMENT_END_MARGIN_MS
        }
    }

    fun shouldShowQuickIntroSkip(
        positionMs: Long,
        durationMs: Long,
        segments: List<SkipSegment>,
        isSeriesOrAnime: Boolean,
        isDismissed: Boolean,
    ): Boolean {
        // The +85 s jump stands in for a missing intro segment: on series and anime, within the
        // first minutes, while the jump still lands inside the episode.
        if (!isSeriesOrAnime || isDismissed) return false
        if (positionMs < 0L || positionMs > QUICK_INTRO_WINDOW_MS) return false
        if (segments.any { it.type == SkipSegmentType.INTRO }) return false
        // An unknown duration of 0 fails this check, so the button stays hidden.
        return positionMs + QUICK_SKIP_DELTA_MS < durationMs
    }

    fun shouldShowAutoNext(
        positionMs: Long,
        durationMs: Long,
        activeOutroSegment: SkipSegment?,
        hasNextEpisode: Boolean,
        isDismissed: Boolean,
    ): Boolean {
        if (!hasNextEpisode || isDismissed) return false
        // An active outro or credits segment shows the prompt before any duration or ratio check.
        if (activeOutroSegment?.type == SkipSegmentType.OUTRO ||
            activeOutroSegment?.type == SkipSegmentType.CREDITS
        ) {
            return true
        }
        if (durationMs < AUTO_NEXT_MIN_DURATION_MS || positionMs < 0L) return false
        val completionRatio = positionMs.toDouble() / durationMs.toDouble()
        val remainingMs = durationMs - positionMs
        // Example: for 2_700_000 ms the ratio fires first, at 2_484_000; for 300_000 ms the 35 s
        // remaining fires first, at 265_000.
        return completionRatio >= AUTO_NEXT_COMPLETION_RATIO ||
            remainingMs in 0..AUTO_NEXT_REMAINING_MS
    }

    fun extractChapterSegments(chapters: List<Pair<String, LongRange>>): List<SkipSegment> =
        chapters.mapNotNull { (title, range) ->
            val normalized = title.trim().lowercase(Locale.ROOT)
            // Chapters of one second or less are dropped, the same length activeSegmentAt never
            // treats as active.
            if (range.last <= range.first + 1_000L) return@mapNotNull null
            // Branches are tried in order, so a title with both intro and credit words becomes
            // INTRO. "op" and "ed" must match the whole title because a contains check would hit
            // any title holding those letters.
            val type =
                when {
                    normalized.contains("intro") || normalized == "op" ||
                        normalized.contains("opening") || normalized.contains("مقدمة") -> SkipSegmentType.INTRO
                    normalized.contains("recap") || normalized.contains("previously") ||
                        normalized.contains("ملخص") -> SkipSegmentType.RECAP
                    normalized.contains("outro") || normalized == "ed" ||
                        normalized.contains("ending") || normalized.contains("نهاية") -> SkipSegmentType.OUTRO
                    normalized.contains("credit") || normalized.contains("تتر") -> SkipSegmentType.CREDITS
                    else -> null
                } ?: return@mapNotNull null
            SkipSegment(
                type = type,
                startMs = range.first.coerceAtLeast(0L),
                endMs = range.last,
                source = "chapters",
            )
        }.sortedBy { it.startMs }
}

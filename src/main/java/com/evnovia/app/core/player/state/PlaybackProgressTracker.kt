/*
 * Decides when a playback position is worth saving, throttles periodic saves, and picks where
 * playback should resume. During play the caller repeats maybeCheckpoint, which writes at most
 * once per interval per episode, and calls flush when a save must happen now. Both go through
 * persistInternal, which writes to the repository and then records the time and episode key that
 * the throttle reads. resetSession clears that state so the next checkpoint writes at once, and
 * resolveInitialResumePositionMs works only from saved history.
 */
package com.evnovia.app.core.player.state

import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.catalog.UserLibraryRepository
import com.evnovia.app.core.merge.UnifiedMediaCard

/**
 * Shared playback save/resume rules.
 *
 * Resume thresholds:
 * - Minimum save position: 5s.
 * - Minimum duration: 30s.
 * - Checkpoint interval: 10s while playing the same episode.
 * - Completed: position >= 92% of duration.
 * - Auto-restart completed items from 0.
 */
class PlaybackProgressTracker(
    private val userLibraryRepository: UserLibraryRepository,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    // Long.MIN_VALUE means nothing has been saved this session; the due check tests it first, so
    // now minus this value is never computed.
    private var lastCheckpointWallMs: Long = Long.MIN_VALUE
    private var lastSavedEpisodeKey: String? = null

    fun resetSession() {
        lastCheckpointWallMs = Long.MIN_VALUE
        lastSavedEpisodeKey = null
    }

    suspend fun maybeCheckpoint(
        card: UnifiedMediaCard,
        seasonNumber: Int,
        episodeNumber: Int,
        positionMs: Long,
        durationMs: Long,
        lastSourceId: String? = null,
    ): Boolean {
        if (!isPersistableProgress(positionMs = positionMs, durationMs = durationMs)) return false
        val epKey = "${card.canonicalId}::$seasonNumber::$episodeNumber"
        val now = clockMs()
        // Example: after a save at wall time 100_000, a call at 108_000 for the same episode is
        // not due but one at 110_000 is; a different episode key is due at once.
        val due = lastCheckpointWallMs == Long.MIN_VALUE ||
            lastSavedEpisodeKey != epKey ||
            (now - lastCheckpointWallMs) >= CHECKPOINT_INTERVAL_MS
        if (!due) return false
        return persistInternal(card, seasonNumber, episodeNumber, positionMs, durationMs, lastSourceId, now, epKey)
    }

    suspend fun flush(
        card: UnifiedMediaCard,
        seasonNumber: Int,
        episodeNumber: Int,
        positionMs: Long,
        durationMs: Long,
        lastSourceId: String? = null,
    ): Boolean {
        // Ignores the interval but still restarts it, so the next maybeCheckpoint waits ten
        // seconds from this write.
        if (!isPersistableProgress(positionMs = positionMs, durationMs = durationMs)) return false
        val epKey = "${card.canonicalId}::$seasonNumber::$episodeNumber"
        return persistInternal(card, seasonNumber, episodeNumber, positionMs, durationMs, lastSourceId, clockMs(), epKey)
    }

    private suspend fun persistInternal(
        card: UnifiedMediaCard,
        seasonNumber: Int,
        episodeNumber: Int,
        positionMs: Long,
        durationMs: Long,
        lastSourceId: String?,
        nowMs: Long,
        epKey: String,
    ): Boolean {
        val safeSeason = seasonNumber.coerceAtLeast(0)
        val safeEpisode = episodeNumber.coerceAtLeast(0)
        // Callers have already required durationMs >= 30_000, so this range is never empty; a
        // position past the end is saved as the duration.
        val safePos = positionMs.coerceIn(0L, durationMs)
        userLibraryRepository.recordWatchProgress(
            card = card,
            seasonNumber = safeSeason,
            episodeNumber = safeEpisode,
            positionMs = safePos,
            durationMs = durationMs,
            lastSourceId = lastSourceId?.takeIf { it.isNotBlank() },
        )
        // Set only after the repository call returns, so if that call throws the next checkpoint
        // is still due.
        lastCheckpointWallMs = nowMs
        lastSavedEpisodeKey = epKey
        return true
    }

    companion object {
        /** Do not write or seek-resume below ~5 seconds. */
        const val MIN_SAVE_POSITION_MS = 5_000L

        /** Ignore very short clips / trailers. */
        const val MIN_VALID_DURATION_MS = 30_000L

        /** Periodic checkpoint interval while playing. */
        const val CHECKPOINT_INTERVAL_MS = 10_000L

        /** Completed when progress hits 92% of duration. */
        const val WATCHED_COMPLETION_RATIO = 0.92

        fun isPersistableProgress(positionMs: Long, durationMs: Long): Boolean =
            durationMs >= MIN_VALID_DURATION_MS && positionMs >= MIN_SAVE_POSITION_MS

        fun resolveInitialResumePositionMs(
            savedHistory: GuestHistoryItemDto?,
            durationMs: Long,
        ): Long {
            if (savedHistory == null) return 0L
            if (savedHistory.isWatched) return 0L
            val saved = savedHistory.positionMs
            // A saved position of exactly 5_000 passes isPersistableProgress when written, yet
            // restarts from 0 here.
            if (saved <= MIN_SAVE_POSITION_MS) return 0L
            // Prefers the live duration and falls back to the saved one; when neither is known the
            // ratio check is skipped and the saved position is returned.
            val effectiveDuration =
                when {
                    durationMs > 0L -> durationMs
                    savedHistory.durationMs > 0L -> savedHistory.durationMs
                    else -> 0L
                }
            if (effectiveDuration > 0L) {
                // Example: 3_360_000 of 3_600_000 gives about 0.933 and restarts from 0, while
                // 3_300_000 gives about 0.917 and resumes there.
                val ratio = saved.toDouble() / effectiveDuration.toDouble()
                if (ratio >= WATCHED_COMPLETION_RATIO) return 0L
            }
            return saved
        }
    }
}

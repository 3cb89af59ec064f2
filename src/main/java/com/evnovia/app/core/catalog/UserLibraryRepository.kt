/*
 * Keeps a guest's library entries (favorite flag, watch status) and per-episode watch history by
 * writing each change through GuestStateStorage, while readers observe results via stateFlow.
 * Every mutating method runs under one mutex. It reads the current snapshot from the storage's
 * state flow, builds a complete replacement DTO that carries over the fields it does not change,
 * stamps it with the injected clock, and upserts it. The lock keeps two concurrent calls from
 * reading the same old item and overwriting each other's change.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.auth.GuestLibraryItemDto
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.GuestStateStorage
import com.evnovia.app.core.merge.UnifiedMediaCard
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * clockMs supplies every updatedAt timestamp; the secondary constructor below is the one used for
 * injection and binds it to the system clock.
 */
@Singleton
class UserLibraryRepository(
    private val guestStateStorage: GuestStateStorage,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    @Inject
    constructor(guestStateStorage: GuestStateStorage) : this(guestStateStorage, { System.currentTimeMillis() })

    // Kotlin's Mutex is not reentrant, so the private lookup helpers called inside withLock must
    // never take this lock themselves.
    private val mutationMutex = Mutex()

    val stateFlow: Flow<GuestLocalState>
        get() = guestStateStorage.stateFlow

    // A card with no stored entry becomes a favorite with watch type none; an existing entry has
    // its flag flipped. The poster falls back from posterUrl to backdropUrl to the stored
    // snapshot, so a card without images keeps the earlier picture.
    suspend fun toggleFavorite(card: UnifiedMediaCard): GuestLibraryItemDto = mutationMutex.withLock {
        val existing = currentLibraryItem(card.canonicalId)
        val next = GuestLibraryItemDto(
            canonicalId = card.canonicalId,
            mediaType = card.mediaType.wireValue,
            titleSnapshot = resolveBestTitleSnapshot(card),
            posterSnapshot = card.posterUrl ?: card.backdropUrl ?: existing?.posterSnapshot,
            watchType = existing?.watchType ?: WATCH_TYPE_NONE,
            isFavorite = existing?.let { !it.isFavorite } ?: true,
            isSubscribed = existing?.isSubscribed ?: false,
            lastSeenEpisodeCount = existing?.lastSeenEpisodeCount ?: 0,
            updatedAt = SeemaDateUtils.formatIsoUtc(clockMs()),
        )
        guestStateStorage.upsertLibrary(next)
        next
    }

    // The status is normalized first, so " Watching " is stored as watching and an unknown value
    // such as paused becomes none; favorite and subscription state are carried over unchanged.
    suspend fun setLibraryStatus(card: UnifiedMediaCard, watchType: String): GuestLibraryItemDto = mutationMutex.withLock {
        val normalizedType = normalizeWatchType(watchType)
        val existing = currentLibraryItem(card.canonicalId)
        val next = GuestLibraryItemDto(
            canonicalId = card.canonicalId,
            mediaType = card.mediaType.wireValue,
            titleSnapshot = resolveBestTitleSnapshot(card),
            posterSnapshot = card.posterUrl ?: card.backdropUrl ?: existing?.posterSnapshot,
            watchType = normalizedType,
            isFavorite = existing?.isFavorite ?: false,
            isSubscribed = existing?.isSubscribed ?: false,
            lastSeenEpisodeCount = existing?.lastSeenEpisodeCount ?: 0,
            updatedAt = SeemaDateUtils.formatIsoUtc(clockMs()),
        )
        guestStateStorage.upsertLibrary(next)
        next
    }

    suspend fun markEpisodeWatched(
        card: UnifiedMediaCard,
        seasonNumber: Int,
        episodeNumber: Int,
        watched: Boolean,
        durationMs: Long = 0L,
    ): GuestHistoryItemDto = mutationMutex.withLock {
        val safeSeason = seasonNumber.coerceAtLeast(0)
        val safeEpisode = episodeNumber.coerceAtLeast(0)
        val existing = currentHistoryItem(card.canonicalId, safeSeason, safeEpisode)
        // A positive new duration wins, otherwise a positive stored one, otherwise 0.
        val targetDuration = durationMs.takeIf { it > 0L } ?: existing?.durationMs?.takeIf { it > 0L } ?: 0L
        // Unwatching resets the position to 0; marking watched puts it at the end, e.g. 3600000
        // for a 3600000 ms episode, and with no known duration keeps the stored position or 0.
        val targetPosition = if (!watched) 0L else targetDuration.takeIf { it > 0L } ?: (existing?.positionMs ?: 0L)
        val next = GuestHistoryItemDto(
            canonicalId = card.canonicalId,
            mediaType = card.mediaType.wireValue,
            titleSnapshot = resolveBestTitleSnapshot(card),
            posterSnapshot = card.posterUrl ?: card.backdropUrl ?: existing?.posterSnapshot,
            seasonNumber = safeSeason,
            episodeNumber = safeEpisode,
            positionMs = targetPosition,
            durationMs = targetDuration,
            isWatched = watched,
            lastSourceId = existing?.lastSourceId,
            updatedAt = SeemaDateUtils.formatIsoUtc(clockMs()),
        )
        guestStateStorage.upsertHistory(next)
        next
    }

    suspend fun recordWatchProgress(
        card: UnifiedMediaCard,
        seasonNumber: Int,
        episodeNumber: Int,
        positionMs: Long,
        durationMs: Long,
        lastSourceId: String? = null,
    ): GuestHistoryItemDto = mutationMutex.withLock {
        val safeSeason = seasonNumber.coerceAtLeast(0)
        val safeEpisode = episodeNumber.coerceAtLeast(0)
        val safeDuration = durationMs.coerceAtLeast(0L)
        // Position is capped only when a duration is known: 5000 against a duration of 4000
        // becomes 4000, but 5000 with duration 0 stays 5000.
        val safePosition = positionMs.coerceAtLeast(0L).let { value ->
            if (safeDuration > 0L) value.coerceAtMost(safeDuration) else value
        }
        // Completion is recomputed on every call, so rewinding can clear isWatched. For a 3600000
        // ms episode, 3300000 gives about 0.917 and is not watched, while 3320000 gives about
        // 0.922 and is.
        val completed = safeDuration > 0L && (safePosition.toDouble() / safeDuration.toDouble()) >= WATCHED_COMPLETION_RATIO
        val existing = currentHistoryItem(card.canonicalId, safeSeason, safeEpisode)
        val next = GuestHistoryItemDto(
            canonicalId = card.canonicalId,
            mediaType = card.mediaType.wireValue,
            titleSnapshot = resolveBestTitleSnapshot(card),
            posterSnapshot = card.posterUrl ?: card.backdropUrl ?: existing?.posterSnapshot,
            seasonNumber = safeSeason,
            episodeNumber = safeEpisode,
            positionMs = safePosition,
            durationMs = safeDuration,
            isWatched = completed,
            lastSourceId = lastSourceId ?: existing?.lastSourceId,
            updatedAt = SeemaDateUtils.formatIsoUtc(clockMs()),
        )
        guestStateStorage.upsertHistory(next)
        next
    }

    suspend fun removeFromContinueWatching(canonicalId: String, seasonNumber: Int, episodeNumber: Int): Unit = mutationMutex.withLock {
        // The key uses the same clamping as the write methods, so season -1 addresses the entry
        // stored under season 0.
        val key = "$canonicalId::${seasonNumber.coerceAtLeast(0)}::${episodeNumber.coerceAtLeast(0)}"
        guestStateStorage.removeHistoryItem(key)
    }

    // Reads only the current snapshot; if several entries share the id, the first one is used.
    private suspend fun currentLibraryItem(canonicalId: String): GuestLibraryItemDto? {
        return guestStateStorage.stateFlow.first().libraryItems.firstOrNull { it.canonicalId == canonicalId }
    }

    private suspend fun currentHistoryItem(canonicalId: String, seasonNumber: Int, episodeNumber: Int): GuestHistoryItemDto? {
        return guestStateStorage.stateFlow.first().watchHistory.firstOrNull {
            it.canonicalId == canonicalId &&
                it.seasonNumber == seasonNumber &&
                it.episodeNumber == episodeNumber
        }
    }

    companion object {
        /**
         * These are the only watch type values that get stored; normalizeWatchType turns anything
         * else into none.
         */
        const val WATCH_TYPE_NONE = "none"
        const val WATCH_TYPE_WATCHING = "watching"
        const val WATCH_TYPE_PLAN_TO_WATCH = "plan_to_watch"
        const val WATCH_TYPE_COMPLETED = "completed"
        const val WATCH_TYPE_ON_HOLD = "on_hold"
        const val WATCH_TYPE_DROPPED = "dropped"
        /**
         * Fraction of the duration at which recordWatchProgress marks an episode watched.
         */
        const val WATCHED_COMPLETION_RATIO = 0.92

        val ALLOWED_WATCH_TYPES = setOf(
            WATCH_TYPE_NONE,
            WATCH_TYPE_WATCHING,
            WATCH_TYPE_PLAN_TO_WATCH,
            WATCH_TYPE_COMPLETED,
            WATCH_TYPE_ON_HOLD,
            WATCH_TYPE_DROPPED,
        )

        fun normalizeWatchType(raw: String): String {
            val normalized = raw.trim().lowercase()
            return normalized.takeIf { it in ALLOWED_WATCH_TYPES } ?: WATCH_TYPE_NONE
        }

        /**
         * Takes the first non-blank of titleAr and titleEn, then displayTitleAr, falling back to
         * displayTitleEn only when displayTitleAr is blank.
         */
        fun resolveBestTitleSnapshot(card: UnifiedMediaCard): String {
            return card.titleAr?.takeIf { it.isNotBlank() }
                ?: card.titleEn?.takeIf { it.isNotBlank() }
                ?: card.displayTitleAr.ifBlank { card.displayTitleEn }
        }
    }
}

package com.evnovia.app.core.player.subtitles

import kotlinx.coroutines.flow.Flow

/**
 * Storage contract for the persisted subtitle style.
 */
interface SubtitleStyleStorage {
    /** Stream of the persisted preferences (clamped on read). */
    val styleFlow: Flow<SubtitleStyleState>

    /** Atomic read-modify-write of the persisted preferences. */
    suspend fun updateStyle(transform: (SubtitleStyleState) -> SubtitleStyleState)
}

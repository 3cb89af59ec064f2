/*
 * Holds movie playback position and duration in milliseconds, a progress fraction, optional
 * remaining minutes and a watched flag.
 */
package com.evnovia.app.feature.details

data class MovieWatchProgress(
    val positionMs: Long,
    val durationMs: Long,
    val progressFraction: Float,
    val remainingMinutes: Int?,
    val isWatched: Boolean,
)

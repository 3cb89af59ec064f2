/*
 * Describes an upcoming episode by season, number, air date and names, with a target time in epoch
 * milliseconds, remaining days and hours, and flags for today, tomorrow or ongoing without a date.
 */
package com.evnovia.app.feature.details

data class NextEpisodeCountdown(
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val airDate: String? = null,
    val episodeNameAr: String? = null,
    val episodeNameEn: String? = null,
    val targetEpochMs: Long = 0L,
    val daysRemaining: Long = 0,
    val hoursRemaining: Long = 0,
    val isToday: Boolean = false,
    val isTomorrow: Boolean = false,
    val isOngoingWithoutDate: Boolean = false,
)

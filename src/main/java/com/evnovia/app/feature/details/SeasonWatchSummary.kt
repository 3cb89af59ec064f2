/*
 * Immutable value pairing watched, in-progress and total counts with a completion fraction that is
 * stored, not derived from the counts here.
 */
package com.evnovia.app.feature.details

data class SeasonWatchSummary(
    val watchedCount: Int,
    val inProgressCount: Int,
    val totalCount: Int,
    val completionFraction: Float,
)

package com.evnovia.app.feature.details

/**
 * A contiguous range of episodes, with its episode numbers, its offsets in the episode list
 * (end offset exclusive) and a display label.
 */
data class EpisodeRangeChunk(
    val index: Int,
    val startNumber: Int,
    val endNumber: Int,
    val startOffset: Int,
    val endExclusiveOffset: Int,
    val label: String,
)

/*
 * Immutable result pairing cleaned subtitle text with its format, cue statistics, quality scores,
 * detected encoding and a usability verdict.
 */
package com.evnovia.app.core.player.subtitles

data class SanitizedSubtitleResult(
    val cleanContent: String,
    val format: SubtitleFormat,
    val validCueCount: Int,
    val arabicCharRatio: Double,
    val lastCueEndMs: Long,
    val durationAlignmentScore: Double,
    val qualityScore: Double,
    val isUsable: Boolean,
    val detectedEncoding: String,
    val strippedAdCues: Int
)

/*
 * Describes each playback-quality choice with its stored key, pixel bounds, Arabic and English
 * badge text and target provider quality. streamQualityPenalty scores provider candidates against
 * a choice, and the companion maps stored keys or measured heights back to choices, falling back
 * to AUTO.
 */
package com.evnovia.app.core.preferences

import com.evnovia.app.core.provider.model.ProviderStreamQuality

enum class PreferredPlaybackQuality(
    val wireKey: String,
    val targetHeightPx: Int,
    val maxWidthPx: Int,
    val maxHeightPx: Int,
    val shortBadgeAr: String,
    val shortBadgeEn: String,
    val targetStreamQuality: ProviderStreamQuality?,
) {
    AUTO("auto", 0, Int.MAX_VALUE, Int.MAX_VALUE, "تلقائي", "Auto", null),
    UHD_4K("2160p", 2160, 3840, 2160, "4K", "4K", ProviderStreamQuality.UHD_4K),
    FHD_1080P("1080p", 1080, 1920, 1080, "1080p", "1080p", ProviderStreamQuality.FHD_1080P),
    HD_720P("720p", 720, 1280, 720, "720p", "720p", ProviderStreamQuality.HD_720P),
    SD_480P("480p", 480, 854, 480, "480p", "480p", ProviderStreamQuality.SD_480P);

    // Distance of the candidate's height from the target height; overshooting costs slightly more.
    fun streamQualityPenalty(candidate: ProviderStreamQuality): Int {
        // AUTO returns the candidate's negated sortRank, so a larger rank yields a smaller
        // penalty.
        if (this == AUTO) {
            return -candidate.sortRank
        }
        val candHeight = when (candidate) {
            ProviderStreamQuality.UHD_4K -> 2160
            ProviderStreamQuality.FHD_1080P -> 1080
            ProviderStreamQuality.HD_720P -> 720
            ProviderStreamQuality.SD_480P -> 480
            // Candidates without a concrete height get fixed penalties instead of a distance.
            ProviderStreamQuality.AUTO -> return 120
            ProviderStreamQuality.UNKNOWN -> return 900
        }
        if (candHeight == targetHeightPx) {
            return 0
        }
        val diff = kotlin.math.abs(candHeight - targetHeightPx)
        // For target 1080, candidate 2160 scores 1080 + 15 = 1095, and candidate 720 scores 360.
        val overshootTieBreak = if (candHeight > targetHeightPx) {
            15
        } else {
            0
        }
        return diff + overshootTieBreak
    }

    companion object {
        /**
         * The input is trimmed and compared without regard to case, so " 1080P" matches FHD_1080P,
         * while null or an unmatched key gives AUTO.
         */
        fun fromWireKey(raw: String?): PreferredPlaybackQuality =
            entries.firstOrNull { it.wireKey.equals(raw?.trim(), ignoreCase = true) } ?: AUTO

        /**
         * For example, 1000 becomes FHD_1080P, and zero or a negative height becomes AUTO.
         */
        fun fromHeightBucket(heightPx: Int): PreferredPlaybackQuality {
            return when {
                heightPx >= 1800 -> UHD_4K
                heightPx >= 900 -> FHD_1080P
                heightPx >= 600 -> HD_720P
                heightPx in 1..599 -> SD_480P
                else -> AUTO
            }
        }
    }
}

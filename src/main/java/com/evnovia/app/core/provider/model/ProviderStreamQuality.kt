package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

/**
 * Quality tier extracted from a provider stream's label or resolution metadata.
 */
@Serializable
enum class ProviderStreamQuality(
    /** Nominal pixel height (0 = auto, -1 = unknown). */
    val heightPx: Int,
    /** Priority rank — 4K highest. */
    val sortRank: Int,
) {
    /**
     * sortRank, not heightPx, orders tiers, so AUTO (35) sorts above fixed 720p (30) but below
     * 1080p (40).
     */
    UHD_4K(2160, 50),
    FHD_1080P(1080, 40),
    HD_720P(720, 30),
    SD_480P(480, 20),
    AUTO(0, 35),
    UNKNOWN(-1, 10);

    companion object {
        /**
         * Checked in order and the first match wins, so "1080p hd" yields FHD_1080P before the
         * bare "hd" can pick 720p.
         */
        private val RES_PATTERNS: List<Pair<Regex, ProviderStreamQuality>> = listOf(
            Regex("""\b(2160p?|4k|uhd)\b""") to UHD_4K,
            Regex("""\b(1080p?|fhd|full\s*hd)\b""") to FHD_1080P,
            Regex("""\b(720p?|hd)\b""") to HD_720P,
            Regex("""\b(480p?|360p?|sd)\b""") to SD_480P,
            Regex("""\b(auto|adaptive|hls)\b""") to AUTO,
        )

        /**
         * Parses from stream label, quality string, or resolution hints.
         * Case-insensitive; falls back to [UNKNOWN].
         */
        fun parse(vararg hints: String?): ProviderStreamQuality {
            // Nulls are dropped and the hints lowercased to match the lowercase patterns; e.g.
            // ("HD", null) becomes "hd".
            val normalized = hints.filterNotNull().joinToString(" ").lowercase()
            if (normalized.isBlank()) return UNKNOWN
            for ((regex, quality) in RES_PATTERNS) {
                // Camera rips labelled "hdcam" are not treated as 720p.
                if (quality == HD_720P && normalized.contains("hdcam")) continue
                if (regex.containsMatchIn(normalized)) return quality
            }
            return UNKNOWN
        }

        /** Maps a pixel height to a quality tier. */
        fun fromHeight(height: Int?): ProviderStreamQuality = when {
            height == null -> UNKNOWN
            // Thresholds sit below nominal heights, e.g. 800 gives HD_720P and 576 gives SD_480P;
            // negatives give UNKNOWN.
            height >= 2000 -> UHD_4K
            height >= 1000 -> FHD_1080P
            height >= 700 -> HD_720P
            height > 0 -> SD_480P
            height == 0 -> AUTO
            else -> UNKNOWN
        }
    }
}

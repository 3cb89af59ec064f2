package com.evnovia.app.core.player.subtitles

import android.graphics.Color
import android.graphics.Typeface
import androidx.media3.ui.CaptionStyleCompat
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * User-facing subtitle styling preferences.
 *
 * Every field is clamped by [normalized] so the renderer never receives a
 * value outside the safe band, even if the persisted store has drifted.
 */
data class SubtitleStyleState(
    val fontSizeSp: Float = DEFAULT_FONT_SIZE_SP,
    val textColorArgb: Long = COLOR_WHITE,
    val edgeStyle: SubtitleEdgeStyle = SubtitleEdgeStyle.OUTLINE,
    /** 0.0 = transparent, 1.0 = opaque black. */
    val backgroundOpacity: Float = DEFAULT_BG_OPACITY,
    /**
     * Fraction of screen height reserved between subtitles and the
     * bottom edge.
     */
    val bottomPaddingFraction: Float = DEFAULT_BOTTOM_PADDING_FRACTION,
    /** Language key: "ar", "en" or "off". */
    val preferredLanguage: String = DEFAULT_PREFERRED_LANGUAGE,
) {

    /**
     * Returns a copy with every field clamped to its safe range. Called by
     * the storage layer and by [toCaptionStyleCompat].
     */
    fun normalized(): SubtitleStyleState = copy(
        fontSizeSp = fontSizeSp.coerceIn(MIN_FONT_SIZE_SP, MAX_FONT_SIZE_SP),
        textColorArgb = if (textColorArgb in COLOR_PRESETS) textColorArgb else COLOR_WHITE,
        backgroundOpacity = backgroundOpacity.coerceIn(MIN_BG_OPACITY, MAX_BG_OPACITY),
        bottomPaddingFraction = bottomPaddingFraction
            .coerceIn(MIN_BOTTOM_PADDING, MAX_BOTTOM_PADDING),
        preferredLanguage = when (preferredLanguage.trim().lowercase()) {
            "ar", "en", "off" -> preferredLanguage.trim().lowercase()
            else -> DEFAULT_PREFERRED_LANGUAGE
        },
    )

    /** Translate to the Media3 caption style the player applies. */
    fun toCaptionStyleCompat(): CaptionStyleCompat {
        // Clamped again because a state built directly, not read through storage, may hold any
        // value.
        val safe = normalized()
        // 0.45 gives 115 and the 0.85 cap gives 217, so the background never reaches full opacity.
        val bgAlpha = (safe.backgroundOpacity * 255f).roundToInt().coerceIn(0, 255)
        val backgroundColor = Color.argb(bgAlpha, 0, 0, 0)
        val edgeType = when (safe.edgeStyle) {
            SubtitleEdgeStyle.NONE -> CaptionStyleCompat.EDGE_TYPE_NONE
            SubtitleEdgeStyle.OUTLINE -> CaptionStyleCompat.EDGE_TYPE_OUTLINE
            SubtitleEdgeStyle.DROP_SHADOW -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
            SubtitleEdgeStyle.RAISED -> CaptionStyleCompat.EDGE_TYPE_RAISED
        }
        // toInt keeps the low 32 bits of the ARGB long, so 0xFFFFFFFF becomes -1, which is opaque
        // white as an Int colour.
        return CaptionStyleCompat(
            /* foregroundColor = */ safe.textColorArgb.toInt(),
            /* backgroundColor = */ backgroundColor,
            /* windowColor = */ Color.TRANSPARENT,
            /* edgeType = */ edgeType,
            /* edgeColor = */ Color.BLACK,
            /* typeface = */ Typeface.DEFAULT_BOLD,
        )
    }

    companion object {
        // ---- Limits ----
        const val MIN_FONT_SIZE_SP = 14f
        const val MAX_FONT_SIZE_SP = 36f
        const val DEFAULT_FONT_SIZE_SP = 20f

        const val MIN_BG_OPACITY = 0.0f
        const val MAX_BG_OPACITY = 0.85f
        const val DEFAULT_BG_OPACITY = 0.45f

        const val MIN_BOTTOM_PADDING = 0.04f
        const val MAX_BOTTOM_PADDING = 0.24f
        const val DEFAULT_BOTTOM_PADDING_FRACTION = 0.08f

        /**
         * Must be "ar", "en" or "off". normalized trims and lowercases, so " EN " becomes "en" and
         * any other value becomes this default.
         */
        const val DEFAULT_PREFERRED_LANGUAGE = "ar"

        // ---- Curated colour palette (ARGB long form). ----
        const val COLOR_WHITE: Long = 0xFFFFFFFFL
        const val COLOR_WARM_YELLOW: Long = 0xFFFACC15L
        const val COLOR_CYAN: Long = 0xFF38BDF8L
        const val COLOR_SOFT_GREEN: Long = 0xFF4ADE80L

        /**
         * A colour not in this list resets to white when normalized, so a new colour constant must
         * also be added here.
         */
        val COLOR_PRESETS: List<Long> = listOf(
            COLOR_WHITE,
            COLOR_WARM_YELLOW,
            COLOR_CYAN,
            COLOR_SOFT_GREEN,
        )
    }
}

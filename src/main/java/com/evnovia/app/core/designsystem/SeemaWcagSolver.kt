package com.evnovia.app.core.designsystem

import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Deterministic WCAG-preserving accent + foreground color solver.
 *
 * Uses strict `#RRGGBB` parsing, HSL math, a 24-step bisection plus a 0.005
 * guard loop, fixed tie-break rules and fixed fallbacks, so the same input hex
 * always resolves to the same accent/foreground pair.
 */
object SeemaWcagSolver {

    // ─── Types ────────────────────────────────────────────────────────────────

    data class RgbColor(val r: Int, val g: Int, val b: Int)

    data class HslColor(val h: Double, val s: Double, val l: Double)

    enum class WcagGrade { AAA, AA, FAIL }

    data class AccessibleAccentResolution(
        val originalHex: String,
        val fill: String,
        val foreground: String,
        val ratio: Double,
        val originalRatio: Double,
        val adjusted: Boolean,
        val grade: WcagGrade,
    )

    // ─── Constants ───────────────────────────────────────────────────────────

    /** Strict 6-digit hex (`#RRGGBB`). 3-digit shorthand rejected. */
    private val HEX_COLOR_RE: Regex = Regex("^#([0-9a-fA-F]{6})$")

    /** Near-black used as the available dark foreground in the solver. */
    const val WCAG_DARK: String = "#0B0B0C"
    /** Pure white used as the available light foreground in the solver. */
    const val WCAG_WHITE: String = "#FFFFFF"

    /**
     * Fallback accent used when the input hex is malformed.
     */
    const val DEFAULT_FALLBACK_ACCENT: String = "#E50914"

    // ─── Hex helpers ────────────────────────────────────────────────────────

    fun isValidHexColor(hex: String): Boolean = HEX_COLOR_RE.matches(hex.trim())

    /**
     * Normalize a hex color to uppercase `#RRGGBB`. Throws if invalid.
     */
    fun normalizeHexColor(hex: String): String {
        val match = HEX_COLOR_RE.matchEntire(hex.trim())
            ?: throw IllegalArgumentException("Invalid 6-digit hex color: $hex")
        // Uppercasing makes equal colours compare equal as strings.
        return "#${match.groupValues[1].uppercase()}"
    }

    fun parseHexColor(hex: String): RgbColor {
        val normalized = normalizeHexColor(hex)
        val r = normalized.substring(1, 3).toInt(16)
        val g = normalized.substring(3, 5).toInt(16)
        val b = normalized.substring(5, 7).toInt(16)
        return RgbColor(r, g, b)
    }

    /**
     * Convert an `#RRGGBB` string to a Compose [Color]. Falls back to
     * [fallback] (by default [DEFAULT_FALLBACK_ACCENT]) when the input is
     * malformed.
     */
    fun hexToColor(hex: String, fallback: String = DEFAULT_FALLBACK_ACCENT): Color {
        // The fallback is normalized too, so a malformed fallback throws instead of falling back
        // again.
        val safeHex = if (isValidHexColor(hex)) normalizeHexColor(hex) else normalizeHexColor(fallback)
        val (r, g, b) = parseHexColor(safeHex)
        return Color(r, g, b)
    }

    fun rgbToHex(rgb: RgbColor): String {
        // Out-of-range channels are clamped, not rejected. For example, 300 becomes FF.
        val r = rgb.r.coerceIn(0, 255)
        val g = rgb.g.coerceIn(0, 255)
        val b = rgb.b.coerceIn(0, 255)
        return "#%02X%02X%02X".format(r, g, b)
    }

    fun rgbToHsl(rgb: RgbColor): HslColor {
        val rn = rgb.r / 255.0
        val gn = rgb.g / 255.0
        val bn = rgb.b / 255.0
        val maxVal = max(rn, max(gn, bn))
        val minVal = min(rn, min(gn, bn))
        val delta = maxVal - minVal

        val l = (maxVal + minVal) / 2.0
        var h = 0.0
        var s = 0.0
        if (delta != 0.0) {
            // delta != 0 means max and min differ, so l lies strictly between 0 and 1 and the
            // denominator is never zero.
            s = delta / (1 - abs(2 * l - 1))
            // The exact equality checks mean a tie for the largest channel resolves to red, then
            // green.
            h = when (maxVal) {
                // Adding 6 wraps a negative sector into range. For example, r=255, g=0, b=255
                // gives (0 - 1)/1 + 6 = 5, so the hue is 300°.
                rn -> ((gn - bn) / delta + (if (gn < bn) 6 else 0).toDouble()) * 60.0
                gn -> ((bn - rn) / delta + 2.0) * 60.0
                else -> ((rn - gn) / delta + 4.0) * 60.0
            }
        }
        return HslColor(h, s, l)
    }

    fun hslToRgb(hsl: HslColor): RgbColor {
        val c = (1 - abs(2 * hsl.l - 1)) * hsl.s
        // The double modulo maps any hue, even a negative one, into [0, 360). For example, -30
        // becomes 330, so hp = 5.5.
        val hp = ((hsl.h % 360.0) + 360.0) % 360.0 / 60.0
        val x = c * (1 - abs(hp % 2 - 1))

        val (r1, g1, b1) = when {
            hp >= 0.0 && hp < 1.0 -> Triple(c, x, 0.0)
            hp < 2.0 -> Triple(x, c, 0.0)
            hp < 3.0 -> Triple(0.0, c, x)
            hp < 4.0 -> Triple(0.0, x, c)
            hp < 5.0 -> Triple(x, 0.0, c)
            else -> Triple(c, 0.0, x)
        }
        val m = hsl.l - c / 2.0
        // Channels are rounded, then clamped, so floating drift past 0 or 1 cannot produce an
        // out-of-range channel.
        return RgbColor(
            (r1 + m).times(255).roundToInt().coerceIn(0, 255),
            (g1 + m).times(255).roundToInt().coerceIn(0, 255),
            (b1 + m).times(255).roundToInt().coerceIn(0, 255),
        )
    }

    // ─── Contrast math ───────────────────────────────────────────────────────

    /** Relative luminance per WCAG 2.x — RGB linearised, dot-product with Rec. 709. */
    fun relativeLuminance(hex: String): Double {
        val rgb = parseHexColor(hex)
        fun linearize(channel: Int): Double {
            val srgb = channel / 255.0
            // This is the piecewise sRGB transfer curve: linear below 0.04045, a 2.4 power above
            // it.
            return if (srgb <= 0.04045) srgb / 12.92 else ((srgb + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * linearize(rgb.r) + 0.7152 * linearize(rgb.g) + 0.0722 * linearize(rgb.b)
    }

    /** Contrast ratio between two hex colors per WCAG 2.x. */
    fun contrastRatio(hexA: String, hexB: String): Double {
        val lumA = relativeLuminance(hexA)
        val lumB = relativeLuminance(hexB)
        val lighter = max(lumA, lumB)
        val darker = min(lumA, lumB)
        // The 0.05 offsets keep the ratio finite and within 1 to 21. White against black gives
        // 1.05 / 0.05 = 21.
        return (lighter + 0.05) / (darker + 0.05)
    }

    /**
     * Two decimals for display only. Grades use the unrounded value, so 4.496 shows as 4.5 but
     * still grades FAIL.
     */
    private fun roundRatio(ratio: Double): Double = (ratio * 100.0).roundToInt() / 100.0

    private fun gradeForRatio(ratio: Double): WcagGrade = when {
        ratio >= 7.0 -> WcagGrade.AAA
        ratio >= 4.5 -> WcagGrade.AA
        else -> WcagGrade.FAIL
    }

    // ─── HSL lightness solver ────────────────────────────────────────────────

    private data class LightnessSearchHit(val hex: String, val l: Double, val ratio: Double)

    /**
     * For a given hue/saturation and foreground color, find the lightness value
     * closest to the input l on the requested side (darken or lighten) that
     * yields a contrast ratio of at least [minRatio] against [foreground].
     * Uses a 24-iteration binary search, then a 0.005-step guard loop in case of
     * rounding drift. Returns `null` if even `l = 0` (or `l = 1`) cannot
     * clear the threshold.
     */
    private fun searchLightnessForTarget(
        hsl: HslColor,
        foreground: String,
        darken: Boolean,
        minRatio: Double,
    ): LightnessSearchHit? {
        /**
         * Darkening searches [0, l] and lightening searches [l, 1], so the input lightness bounds
         * both searches.
         */
        var lo = if (darken) 0.0 else hsl.l
        var hi = if (darken) hsl.l else 1.0

        val extremeL = if (darken) 0.0 else 1.0
        val extremeHex = rgbToHex(hslToRgb(HslColor(hsl.h, hsl.s, extremeL)))
        /**
         * If even full black or white at this hue and saturation misses the target, no lightness
         * in the range can reach it, so the search is skipped.
         */
        if (contrastRatio(extremeHex, foreground) < minRatio) return null

        var bestL = extremeL
        /**
         * Each pass halves [lo, hi], so 24 passes shrink it below 2^-24. bestL starts at the
         * extreme, which is already known to pass.
         */
        repeat(24) {
            val mid = (lo + hi) / 2.0
            val candidateHex = rgbToHex(hslToRgb(HslColor(hsl.h, hsl.s, mid)))
            if (contrastRatio(candidateHex, foreground) >= minRatio) {
                bestL = mid
                // Against white, contrast rises as lightness falls. A passing mid moves the bound
                // back toward the input lightness, so the result stays as close to the input as
                // the threshold allows.
                if (darken) lo = mid else hi = mid
            } else {
                if (darken) hi = mid else lo = mid
            }
        }

        // Step-by-0.005 guard loop for rounding drift (at most 20 steps).
        var finalL = bestL
        var finalHex = rgbToHex(hslToRgb(HslColor(hsl.h, hsl.s, finalL)))
        var finalRatio = contrastRatio(finalHex, foreground)
        var guardSteps = 0
        /**
         * bestL passed as a double, but the colour is rounded to 8-bit channels before measuring.
         * If that rounding pushes it just under the target, step toward the extreme by 0.005 up to
         * 20 times, at most 0.1 of lightness.
         */
        while (finalRatio < minRatio && guardSteps < 20) {
            finalL = if (darken) max(0.0, finalL - 0.005) else min(1.0, finalL + 0.005)
            finalHex = rgbToHex(hslToRgb(HslColor(hsl.h, hsl.s, finalL)))
            finalRatio = contrastRatio(finalHex, foreground)
            guardSteps++
        }
        /**
         * Still short after the guard steps, so report no hit rather than a failing colour.
         */
        if (finalRatio < minRatio) return null
        return LightnessSearchHit(finalHex, finalL, finalRatio)
    }

    // ─── Public solver ──────────────────────────────────────────────────────

    /**
     * Resolve an accessible accent + foreground pair from a raw hex.
     *
     * Behavior:
     *   1. Malformed input is replaced by [DEFAULT_FALLBACK_ACCENT]. If the hex
     *      already reaches [minRatio] against `#FFFFFF` or `#0B0B0C`, it is kept.
     *   2. Otherwise the fill is darkened against `#FFFFFF` and lightened against
     *      `#0B0B0C`; the result with the smaller absolute lightness delta wins,
     *      ties going to the darkened fill with `#FFFFFF`.
     *   3. If both searches fail, fall back to `#18181B`/`#FFFFFF`.
     */
    fun resolveAccessibleAccent(hex: String, minRatio: Double = 4.5): AccessibleAccentResolution {
        // Surrounding whitespace and lowercase digits are accepted here. Anything else, including
        // #RGB shorthand, becomes the default accent.
        val safeHex = if (isValidHexColor(hex)) normalizeHexColor(hex) else DEFAULT_FALLBACK_ACCENT

        val ratioWhite = contrastRatio(safeHex, WCAG_WHITE)
        val ratioDark = contrastRatio(safeHex, WCAG_DARK)
        // On equal ratios white is preferred.
        val foreground = if (ratioWhite >= ratioDark) WCAG_WHITE else WCAG_DARK
        val originalRatio = max(ratioWhite, ratioDark)

        if (originalRatio >= minRatio) {
            return AccessibleAccentResolution(
                originalHex = safeHex,
                fill = safeHex,
                foreground = foreground,
                ratio = roundRatio(originalRatio),
                originalRatio = roundRatio(originalRatio),
                adjusted = false,
                grade = gradeForRatio(originalRatio),
            )
        }

        val hsl = rgbToHsl(parseHexColor(safeHex))
        val darkened = searchLightnessForTarget(hsl, WCAG_WHITE, darken = true, minRatio = minRatio)
        val lightened = searchLightnessForTarget(hsl, WCAG_DARK, darken = false, minRatio = minRatio)

        if (darkened != null && lightened != null) {
            val darkDelta = abs(hsl.l - darkened.l)
            val lightDelta = abs(lightened.l - hsl.l)
            // Closeness is measured in HSL lightness, not in contrast. Equal deltas pick the
            // darkened fill with white text.
            val pickDark = darkDelta <= lightDelta
            val winner = if (pickDark) darkened else lightened
            val fg = if (pickDark) WCAG_WHITE else WCAG_DARK
            return AccessibleAccentResolution(
                originalHex = safeHex,
                fill = winner.hex,
                foreground = fg,
                ratio = roundRatio(winner.ratio),
                originalRatio = roundRatio(originalRatio),
                adjusted = true,
                grade = gradeForRatio(winner.ratio),
            )
        }

        if (darkened != null) {
            return AccessibleAccentResolution(
                originalHex = safeHex,
                fill = darkened.hex,
                foreground = WCAG_WHITE,
                ratio = roundRatio(darkened.ratio),
                originalRatio = roundRatio(originalRatio),
                adjusted = true,
                grade = gradeForRatio(darkened.ratio),
            )
        }
        if (lightened != null) {
            return AccessibleAccentResolution(
                originalHex = safeHex,
                fill = lightened.hex,
                foreground = WCAG_DARK,
                ratio = roundRatio(lightened.ratio),
                originalRatio = roundRatio(originalRatio),
                adjusted = true,
                grade = gradeForRatio(lightened.ratio),
            )
        }

        // Fallback when neither lightness search can reach the target ratio.
        val fallbackRatio = contrastRatio("#18181B", WCAG_WHITE)
        return AccessibleAccentResolution(
            originalHex = safeHex,
            fill = "#18181B",
            foreground = WCAG_WHITE,
            ratio = roundRatio(fallbackRatio),
            originalRatio = roundRatio(originalRatio),
            adjusted = true,
            grade = WcagGrade.AAA,
        )
    }
}

/*
 * Turns a stored font-pair key into a Material 3 type scale and into a readable label in Arabic or
 * English. Both functions trim and lowercase the key before matching, so " Readex " matches
 * "readex", and any other key lands in the same default branch. The key changes only the heading
 * weight of the three largest heading styles and the line height of the two largest body styles.
 * All other sizes, weights and line heights are fixed, and every style set here has zero letter
 * spacing. The tabularNums extension adds the OpenType tnum feature to any style.
 */
package com.evnovia.app.core.designsystem

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object SeemaTypography {
    /**
     * Takes a non-null key, so callers holding a nullable preference must resolve it first. A
     * blank or unknown key gets the default label, which matches the default branch that build
     * picks for the same key.
     */
    fun fontPairLabel(fontPairKey: String, isArabic: Boolean): String = when (fontPairKey.trim().lowercase()) {
        "alexandria" -> if (isArabic) "Alexandria (هندسي عصري)" else "Alexandria (Geometric)"
        "readex" -> if (isArabic) "Readex Pro (مقروئية عالية)" else "Readex Pro (High Legibility)"
        else -> if (isArabic) "IBM Plex Sans Arabic (الافتراضي)" else "IBM Plex Sans Arabic (Default)"
    }

    /**
     * A null key falls through to every else branch, so build(null) gives the same scale as
     * build("") or any unknown key.
     */
    fun build(fontPairKey: String?): Typography {
        val family = when (fontPairKey?.trim()?.lowercase()) {
            "alexandria" -> FontFamily.SansSerif
            "readex" -> FontFamily.SansSerif
            else -> FontFamily.SansSerif
        }
        // headingWeight is applied only to displaySmall, headlineLarge and headlineMedium. The
        // smaller headline, title and label styles keep their own fixed weights whatever the key.
        val headingWeight = when (fontPairKey?.trim()?.lowercase()) {
            "alexandria" -> FontWeight.ExtraBold
            "readex" -> FontWeight.Bold
            else -> FontWeight.Bold
        }
        // Scales line height from font size for bodyLarge and bodyMedium only. For example,
        // "readex" gives 16 × 1.72 = 27.52sp and 14 × 1.72 = 24.08sp, "alexandria" gives 25.6sp
        // and 22.4sp, and the default gives 26.4sp and 23.1sp. bodySmall keeps a fixed 19sp.
        val bodyLineMultiplier = when (fontPairKey?.trim()?.lowercase()) {
            "readex" -> 1.72f
            "alexandria" -> 1.6f
            else -> 1.65f
        }
        // displayLarge and displayMedium are not passed, so they keep the Material 3 defaults and
        // do not get this family or headingWeight.
        return Typography(
            displaySmall = TextStyle(
                fontWeight = headingWeight,
                fontSize = 30.sp,
                lineHeight = 40.sp,
                letterSpacing = 0.sp,
                fontFamily = family,
            ),
            headlineLarge = TextStyle(
                fontWeight = headingWeight,
                fontSize = 26.sp,
                lineHeight = 36.sp,
                letterSpacing = 0.sp,
                fontFamily = family,
            ),
            headlineMedium = TextStyle(
                fontWeight = headingWeight,
                fontSize = 22.sp,
                lineHeight = 30.sp,
                letterSpacing = 0.sp,
                fontFamily = family,
            ),
            headlineSmall = TextStyle(
                fontWeight = FontWeight.SemiBold,
                fontSize = 19.sp,
                lineHeight = 27.sp,
                letterSpacing = 0.sp,
                fontFamily = family,
            ),
            titleLarge = TextStyle(
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                lineHeight = 26.sp,
                letterSpacing = 0.sp,
                fontFamily = family,
            ),
            titleMedium = TextStyle(
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
                lineHeight = 24.sp,
                letterSpacing = 0.sp,
                fontFamily = family,
            ),
            titleSmall = TextStyle(
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                letterSpacing = 0.sp,
                fontFamily = family,
            ),
            bodyLarge = TextStyle(
                fontWeight = FontWeight.Normal,
                fontSize = 16.sp,
                lineHeight = (16f * bodyLineMultiplier).sp,
                letterSpacing = 0.sp,
                fontFamily = family,
            ),
            bodyMedium = TextStyle(
                fontWeight = FontWeight.Normal,
                fontSize = 14.sp,
                lineHeight = (14f * bodyLineMultiplier).sp,
                letterSpacing = 0.sp,
                fontFamily = family,
            ),
            bodySmall = TextStyle(
                fontWeight = FontWeight.Normal,
                fontSize = 12.sp,
                lineHeight = 19.sp,
                letterSpacing = 0.sp,
                fontFamily = family,
            ),
            labelLarge = TextStyle(
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                letterSpacing = 0.sp,
                fontFamily = family,
            ),
            labelMedium = TextStyle(
                fontWeight = FontWeight.Medium,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                letterSpacing = 0.sp,
                fontFamily = family,
            ),
            labelSmall = TextStyle(
                fontWeight = FontWeight.Medium,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                letterSpacing = 0.sp,
                fontFamily = family,
            ),
        )
    }
}

/** Tabular (fixed-width) digits, so counters and percentages stay column-aligned. */
fun TextStyle.tabularNums(): TextStyle = copy(fontFeatureSettings = "tnum")

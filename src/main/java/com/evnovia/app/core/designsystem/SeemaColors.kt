package com.evnovia.app.core.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Resolved semantic color set for a preset, including the accessible accent resolutions
 * for [accent] and [secondary].
 */
data class SeemaColors(
    val presetKey: String,
    val presetLabelAr: String,
    val presetLabelEn: String,

    val canvas: Color,
    val surface: Color,
    val elevated: Color,
    val border: Color,

    val textPrimary: Color,
    val textSecondary: Color,

    /** Primary accent. */
    val accent: Color,
    val onAccent: Color,
    val accentResolution: SeemaWcagSolver.AccessibleAccentResolution,

    /** Secondary accent. */
    val secondary: Color,
    val onSecondary: Color,
    val secondaryResolution: SeemaWcagSolver.AccessibleAccentResolution,

    val success: Color = Color(0xFF22C55E),
    val warning: Color = Color(0xFFF59E0B),
    val error: Color = Color(0xFFEF4444),
)

/*
 * Turns a remote theme settings object into a dark color palette, shapes, typography, motion flag
 * and localized strings, and hands them to descendants through composition locals plus a Material
 * 3 color scheme. buildSeemaColors looks up the preset, then passes the accent and secondary hex
 * values through the contrast solver before converting everything to colors. SeemaTheme memoizes
 * each derived value on the input it depends on, builds the Material scheme from the finished
 * palette, and wraps MaterialTheme inside the locals so content can read both.
 */
package com.evnovia.app.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalLayoutDirection
import com.evnovia.app.core.bootstrap.AppThemeSettingsDto
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import com.evnovia.app.core.ui.focus.SeemaFormFactor

/**
 * Unlike the other locals below, this has no usable default, so reading it outside SeemaTheme
 * throws instead of falling back to a preset.
 */
val LocalSeemaColors = staticCompositionLocalOf<SeemaColors> {
    error("LocalSeemaColors not provided. Wrap UI in SeemaTheme.")
}

/**
 * Static locals invalidate the whole subtree when their value changes, which suits theme values
 * that change rarely.
 */
val LocalSeemaShapes = staticCompositionLocalOf { SeemaShapes.BALANCED }

val LocalSeemaMotion = staticCompositionLocalOf { SeemaMotion(enabled = true) }

val LocalSeemaStrings = staticCompositionLocalOf { SeemaStrings.ARABIC }

val LocalSeemaDevice = staticCompositionLocalOf { SeemaDeviceContext(SeemaFormFactor.PhonePortrait, false) }

fun buildSeemaColors(theme: AppThemeSettingsDto): SeemaColors {
    val preset = SeemaThemePresets.resolve(theme.preset)
    // A blank or whitespace-only remote accent falls back to the preset default, so the solver
    // always receives a hex; 4.5:1 is the WCAG AA minimum for normal text.
    val accent = SeemaWcagSolver.resolveAccessibleAccent(
        hex = theme.accentColor.ifBlank { preset.defaultAccentHex },
        minRatio = 4.5,
    )
    val secondary = SeemaWcagSolver.resolveAccessibleAccent(
        hex = theme.secondaryColor.ifBlank { preset.defaultSecondaryHex },
        minRatio = 4.5,
    )

    // Surface and text colors come straight from the preset without contrast adjustment; presetKey
    // is the resolved key, so an unknown requested key reports seema_midnight.
    return SeemaColors(
        presetKey = preset.key,
        presetLabelAr = preset.labelAr,
        presetLabelEn = preset.labelEn,
        canvas = SeemaWcagSolver.hexToColor(preset.canvasHex),
        surface = SeemaWcagSolver.hexToColor(preset.surfaceHex),
        elevated = SeemaWcagSolver.hexToColor(preset.elevatedHex),
        border = SeemaWcagSolver.hexToColor(preset.borderHex),
        textPrimary = SeemaWcagSolver.hexToColor(preset.textPrimaryHex),
        textSecondary = SeemaWcagSolver.hexToColor(preset.textSecondaryHex),
        accent = SeemaWcagSolver.hexToColor(accent.fill),
        onAccent = SeemaWcagSolver.hexToColor(accent.foreground),
        accentResolution = accent,
        secondary = SeemaWcagSolver.hexToColor(secondary.fill),
        onSecondary = SeemaWcagSolver.hexToColor(secondary.foreground),
        secondaryResolution = secondary,
    )
}

@Composable
fun SeemaTheme(
    remoteTheme: AppThemeSettingsDto = AppThemeSettingsDto.DEFAULT,
    language: SeemaLanguage = SeemaLanguage.AR,
    deviceContext: SeemaDeviceContext = SeemaDeviceContext(SeemaFormFactor.PhonePortrait, false),
    content: @Composable () -> Unit,
) {
    // Keyed on the whole remoteTheme object, so any change to it rebuilds the palette, while the
    // lines below rebuild only when their own field changes.
    val colors = remember(remoteTheme) { buildSeemaColors(remoteTheme) }
    val shapes = remember(remoteTheme.radiusScale) { SeemaShapes.resolve(remoteTheme.radiusScale) }
    val typography = remember(remoteTheme.fontPair) { SeemaTypography.build(remoteTheme.fontPair) }
    val motion = remember(remoteTheme.motionEnabled) { SeemaMotion(remoteTheme.motionEnabled) }
    val strings = remember(language) { SeemaStrings.forLanguage(language) }

    // Rebuilt only when the palette changes; onError stays white for every preset.
    val materialScheme = remember(colors) {
        darkColorScheme(
            primary = colors.accent,
            onPrimary = colors.onAccent,
            secondary = colors.secondary,
            onSecondary = colors.onSecondary,
            background = colors.canvas,
            onBackground = colors.textPrimary,
            surface = colors.surface,
            onSurface = colors.textPrimary,
            surfaceVariant = colors.elevated,
            onSurfaceVariant = colors.textSecondary,
            error = colors.error,
            onError = SeemaWcagSolver.hexToColor("#FFFFFF"),
            outline = colors.border,
        )
    }

    // The layout direction is provided before MaterialTheme, so Material components inside inherit
    // it along with the Seema values.
    CompositionLocalProvider(
        LocalLayoutDirection provides language.layoutDirection,
        LocalSeemaColors provides colors,
        LocalSeemaShapes provides shapes,
        LocalSeemaMotion provides motion,
        LocalSeemaStrings provides strings,
        LocalSeemaDevice provides deviceContext,
    ) {
        // Only colors and typography reach MaterialTheme; the Seema shapes are exposed solely
        // through LocalSeemaShapes, so Material components keep their default shapes.
        MaterialTheme(
            colorScheme = materialScheme,
            typography = typography,
            content = content,
        )
    }
}

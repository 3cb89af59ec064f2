package com.evnovia.app.core.designsystem

/**
 * Surface tokens of a preset, given as hex strings, with its Arabic and
 * English labels.
 */
data class PresetSurfaceSpec(
    val key: String,
    val labelAr: String,
    val labelEn: String,
    val canvasHex: String,
    val surfaceHex: String,
    val elevatedHex: String,
    val borderHex: String,
    val textPrimaryHex: String,
    val textSecondaryHex: String,
    val defaultAccentHex: String,
    val defaultSecondaryHex: String,
)

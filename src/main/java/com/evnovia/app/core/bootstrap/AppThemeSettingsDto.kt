/*
 * Carries app-wide theme, branding and maintenance settings decoded with kotlinx.serialization,
 * where SerialName maps snake_case JSON keys onto the Kotlin properties. Because every property
 * has a default, a payload that omits a key still decodes, taking that property's default.
 */
package com.evnovia.app.core.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only logoUrl and updatedAt may be null; every other field always holds a value.
 */
@Serializable
data class AppThemeSettingsDto(
    val id: Int = 1,
    val preset: String = "seema_midnight",
    @SerialName("accent_color") val accentColor: String = "#E50914",
    @SerialName("secondary_color") val secondaryColor: String = "#F5B700",
    @SerialName("radius_scale") val radiusScale: String = "balanced",
    @SerialName("font_pair") val fontPair: String = "ibm_plex",
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("maintenance_mode") val maintenanceMode: Boolean = false,
    @SerialName("maintenance_message_ar") val maintenanceMessageAr: String = "سيما تحت الصيانة حالياً، سنعود قريباً.",
    @SerialName("maintenance_message_en") val maintenanceMessageEn: String = "Seema is under maintenance. We will be back shortly.",
    @SerialName("min_supported_version_code") val minSupportedVersionCode: Int = 1,
    @SerialName("motion_enabled") val motionEnabled: Boolean = true,
    val revision: Int = 1,
    @SerialName("updated_at") val updatedAt: String? = null
) {
    companion object {
        /**
         * Built purely from constructor defaults, so it equals what decoding an empty JSON object
         * yields.
         */
        val DEFAULT = AppThemeSettingsDto()
    }
}

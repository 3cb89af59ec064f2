/*
 * Holds five fixed dark surface palettes and picks one by key, falling back to Seema Midnight for
 * anything unrecognized. Each spec carries hex strings for the surface layers, border and text,
 * plus default accent and secondary colors. buildSeemaColors uses those defaults only when the
 * remote theme leaves the matching color blank.
 */
package com.evnovia.app.core.designsystem

object SeemaThemePresets {
    /**
     * Also serves as the fallback that resolve returns for null, blank or unknown keys.
     */
    val SEEMA_MIDNIGHT = PresetSurfaceSpec(
        key = "seema_midnight",
        labelAr = "سيما منتصف الليل",
        labelEn = "Seema Midnight",
        canvasHex = "#08090C",
        surfaceHex = "#0E1117",
        elevatedHex = "#12151C",
        borderHex = "#232836",
        textPrimaryHex = "#F5F7FA",
        textSecondaryHex = "#9CA3AF",
        defaultAccentHex = "#E50914",
        defaultSecondaryHex = "#F5B700",
    )

    /**
     * The only preset whose canvas is pure black.
     */
    val AMOLED_BLACK = PresetSurfaceSpec(
        key = "amoled_black",
        labelAr = "أسود AMOLED خالص",
        labelEn = "AMOLED Pure Black",
        canvasHex = "#000000",
        surfaceHex = "#0A0B0F",
        elevatedHex = "#111318",
        borderHex = "#1F2430",
        textPrimaryHex = "#F8FAFC",
        textSecondaryHex = "#94A3B8",
        defaultAccentHex = "#E50914",
        defaultSecondaryHex = "#F5B700",
    )

    /**
     * Swaps the default accent and secondary of Seema Midnight, so gold leads and red is
     * secondary.
     */
    val CINEMA_GOLD = PresetSurfaceSpec(
        key = "cinema_gold",
        labelAr = "ذهبي سينمائي",
        labelEn = "Cinema Gold",
        canvasHex = "#09090B",
        surfaceHex = "#12110E",
        elevatedHex = "#181612",
        borderHex = "#2D281E",
        textPrimaryHex = "#FAF8F5",
        textSecondaryHex = "#A8A29E",
        defaultAccentHex = "#F5B700",
        defaultSecondaryHex = "#E50914",
    )

    val DRACULA = PresetSurfaceSpec(
        key = "dracula",
        labelAr = "دراكولا سينمائي",
        labelEn = "Dracula Studio",
        canvasHex = "#14151F",
        surfaceHex = "#1C1E2B",
        elevatedHex = "#242738",
        borderHex = "#343850",
        textPrimaryHex = "#F8F8F2",
        textSecondaryHex = "#A6ACC9",
        defaultAccentHex = "#BD93F9",
        defaultSecondaryHex = "#50FA7B",
    )

    val SILENT_BLUE = PresetSurfaceSpec(
        key = "silent_blue",
        labelAr = "أزرق هادئ",
        labelEn = "Silent Blue",
        canvasHex = "#070D19",
        surfaceHex = "#0C1526",
        elevatedHex = "#122038",
        borderHex = "#203457",
        textPrimaryHex = "#F1F5F9",
        textSecondaryHex = "#94A3B8",
        defaultAccentHex = "#2563EB",
        defaultSecondaryHex = "#38BDF8",
    )

    /**
     * associateBy keeps the last spec when two share a key; every key here is unique and
     * lowercase, which matters because resolve lowercases its input and an uppercase key could
     * never match.
     */
    val ALL: Map<String, PresetSurfaceSpec> = listOf(
        SEEMA_MIDNIGHT,
        AMOLED_BLACK,
        CINEMA_GOLD,
        DRACULA,
        SILENT_BLUE,
    ).associateBy { it.key }

    fun resolve(presetKey: String?): PresetSurfaceSpec {
        // lowercase() is locale-invariant, so " Dracula " becomes "dracula" and matches, while
        // null becomes an empty string.
        val key = presetKey?.trim()?.lowercase().orEmpty()
        // No spec has an empty key, so null or blank input gets SEEMA_MIDNIGHT.
        return ALL[key] ?: SEEMA_MIDNIGHT
    }
}

/*
 * Maps subtitle edge styles to string keys and parses such keys back into styles.
 */
package com.evnovia.app.core.player.subtitles

/** How subtitle glyph edges are styled. */
enum class SubtitleEdgeStyle(val wireKey: String) {
    OUTLINE("outline"),
    DROP_SHADOW("drop_shadow"),
    RAISED("raised"),
    NONE("none");

    companion object {
        fun fromWireKey(raw: String?): SubtitleEdgeStyle {
            val s = raw?.trim()
            // Matching trims and ignores case, so " Drop_Shadow " yields DROP_SHADOW, while null,
            // blank or unknown keys fall back to OUTLINE.
            return entries.firstOrNull { it.wireKey.equals(s, ignoreCase = true) } ?: OUTLINE
        }
    }
}

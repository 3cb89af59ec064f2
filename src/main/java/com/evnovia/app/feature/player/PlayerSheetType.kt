package com.evnovia.app.feature.player

/** Bottom sheet variants for the player control panels. */
enum class PlayerSheetType {
    /**
     * NONE means no sheet is open; others each name one panel.
     */
    NONE,
    SERVERS,
    QUALITY_AUDIO,
    SUBTITLES,
    SPEED,
    EPISODES,
}

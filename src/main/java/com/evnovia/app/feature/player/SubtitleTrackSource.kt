/*
 * Enum with four constants classifying where a subtitle option comes from.
 */
package com.evnovia.app.feature.player

enum class SubtitleTrackSource {
    OFF,
    EMBEDDED,
    EXTERNAL,
    ONLINE,
}

/*
 * Enum of three subtitle sheet tabs, with ordinal order TRACKS, SYNC, STYLE.
 */
package com.evnovia.app.feature.player

internal enum class SubtitleSheetTab {
    TRACKS,
    SYNC,
    STYLE,
}

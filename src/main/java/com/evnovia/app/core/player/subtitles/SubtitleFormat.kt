/*
 * Lists the supported subtitle formats, each paired with its lowercase file extension.
 */
package com.evnovia.app.core.player.subtitles

enum class SubtitleFormat(val extension: String) {
    SRT("srt"),
    VTT("vtt")
}

package com.evnovia.app.core.downloads

import java.util.Locale

object SeemaDownloadFormatting {
    /** Season and episode 0 stand for a title with no episode (a movie). */
    fun buildDownloadId(mediaId: String, seasonNumber: Int, episodeNumber: Int): String =
        "$mediaId::$seasonNumber::$episodeNumber"

    fun computeTotalStorageBytes(downloads: List<OfflineDownloadItem>): Long =
        downloads.sumOf { it.bytesDownloaded.coerceAtLeast(0L) }

    /** 1024-based units with one decimal above bytes, e.g. 1536 gives "1.5 KB". */
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024L) return "${bytes.coerceAtLeast(0L)} B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024.0 && unit < units.lastIndex) {
            value /= 1024.0
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}

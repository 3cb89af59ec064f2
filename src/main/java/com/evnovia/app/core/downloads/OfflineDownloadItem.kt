package com.evnovia.app.core.downloads

/**
 * A stored download with its live state from the download manager. progressPercent is 0..100.
 */
data class OfflineDownloadItem(
    val record: OfflineDownloadRecord,
    val status: OfflineDownloadStatus,
    val progressPercent: Float = 0f,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = 0L,
    val errorReason: String? = null,
) {
    val downloadId: String
        get() = record.downloadId

    val isCompleted: Boolean
        get() = status == OfflineDownloadStatus.COMPLETED

    /** Downloading or waiting in the queue. */
    val isActive: Boolean
        get() = status == OfflineDownloadStatus.DOWNLOADING || status == OfflineDownloadStatus.QUEUED
}

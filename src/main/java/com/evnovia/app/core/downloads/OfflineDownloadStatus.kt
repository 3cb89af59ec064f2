/*
 * Lifecycle states of a download; QUEUED and DOWNLOADING count as active.
 */
package com.evnovia.app.core.downloads

enum class OfflineDownloadStatus {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
}

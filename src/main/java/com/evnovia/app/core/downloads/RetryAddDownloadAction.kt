/*
 * Re-adds a download built from a stored request and restarts it.
 */
package com.evnovia.app.core.downloads

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest

internal class RetryAddDownloadAction(
    private val repository: SeemaDownloadRepository,
    private val reqBuilder: DownloadRequest.Builder,
    private val downloadId: String,
) {
    suspend operator fun invoke() {
        repository.downloadManager.addDownload(reqBuilder.build())
        // Clearing the stop reason and then resuming lets the re-added download run instead of
        // staying stopped.
        repository.downloadManager.setStopReason(downloadId, Download.STOP_REASON_NONE)
        repository.downloadManager.resumeDownloads()
    }
}

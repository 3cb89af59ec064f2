/*
 * Keeps the repository's state snapshot current by rebuilding it on each download manager event:
 * initialization, download changes, and removals.
 */
package com.evnovia.app.core.downloads

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager

internal class DownloadStateListener(
    private val repository: SeemaDownloadRepository,
) : DownloadManager.Listener {
    override fun onInitialized(downloadManager: DownloadManager) {
        repository.refreshStateSnapshot()
    }

    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?,
    ) {
        // Runs for every state or progress change, whether or not finalException is set.
        repository.refreshStateSnapshot()
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        repository.refreshStateSnapshot()
    }
}

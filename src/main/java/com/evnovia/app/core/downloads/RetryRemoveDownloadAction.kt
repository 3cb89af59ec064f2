/*
 * Retries removing one download by id through the repository's download manager.
 */
package com.evnovia.app.core.downloads

internal class RetryRemoveDownloadAction(
    private val repository: SeemaDownloadRepository,
    private val downloadId: String,
) {
    suspend operator fun invoke() {
        repository.downloadManager.removeDownload(downloadId)
    }
}

/*
 * Removes one download by id through the repository's download manager when invoked.
 */
package com.evnovia.app.core.downloads

internal class DeleteDownloadAction(
    private val repository: SeemaDownloadRepository,
    private val downloadId: String,
) {
    suspend operator fun invoke() {
        repository.downloadManager.removeDownload(downloadId)
    }
}

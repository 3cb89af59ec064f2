package com.evnovia.app.core.downloads

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RecordsCollector(
    private val repository: SeemaDownloadRepository,
) : kotlinx.coroutines.flow.FlowCollector<List<OfflineDownloadRecord>> {

    /**
     * Cache and headers are updated before the refresh at the end, so the snapshot reflects this
     * emission; an empty list still refreshes.
     */
    override suspend fun emit(records: List<OfflineDownloadRecord>) {
        repository.recordsCache = records
        records.forEach { repository.registerHeaders(it.streamUrl, it.headers) }
        // Ensure DownloadManager is initialized on the main thread when we have records;
        // initialization failures are ignored.
        if (records.isNotEmpty()) {
            withContext(Dispatchers.Main.immediate) {
                runCatching { repository.downloadManager }
            }
        }
        repository.refreshStateSnapshot()
    }
}

/*
 * Syncs one source while holding a permit from the shared semaphore, then counts the result and
 * publishes progress to the manager's sync state. The permit covers both the sync and the state
 * update, so at most as many sources as the semaphore has permits run this section at once.
 */
package com.evnovia.app.core.cs3

import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class Cs3SourceSyncTask(
    private val semaphore: Semaphore,
    private val manager: Cs3PluginSyncManager,
    private val entry: PublicManagedSourceDto,
    private val nextErrors: ConcurrentHashMap<String, String>,
    private val anyLoadedOrUpdated: AtomicInteger,
    private val completedCounter: AtomicInteger,
    private val totalCount: Int
) {
    suspend fun run() {
        semaphore.withPermit {
            // The Boolean result decides whether this source counts toward anyLoadedOrUpdated.
            val loaded = manager.syncSinglePlugin(entry, nextErrors)
            if (loaded) anyLoadedOrUpdated.incrementAndGet()
            val completed = completedCounter.incrementAndGet()
            // Publish progress after each source finishes
            manager._syncState.update { current ->
                current.copy(
                    progressCurrent = maxOf(completed, completedCounter.get()),
                    progressTotal = totalCount,
                    loadedPluginIds = manager.loadedBySourceId.keys.toSet(),
                    errors = nextErrors.toMap(),
                    isLoading = true
                )
            }
        }
    }
}

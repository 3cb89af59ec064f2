/*
 * Runs a batch sync of sources in its own coroutine scope, so the call suspends until every
 * per-source task has finished. It only passes its semaphore, error map, counters and total to the
 * batch, which creates the tasks.
 */
package com.evnovia.app.core.cs3

import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

class Cs3SyncBatchRunner(
    private val toLoad: List<PublicManagedSourceDto>,
    private val semaphore: Semaphore,
    private val manager: Cs3PluginSyncManager,
    private val nextErrors: ConcurrentHashMap<String, String>,
    private val anyLoadedOrUpdated: AtomicInteger,
    private val completedCounter: AtomicInteger,
    private val totalCount: Int
) {
    /**
     * coroutineScope ties the tasks to this call: if one fails, the others are cancelled and the
     * exception reaches the caller.
     */
    suspend fun run() = coroutineScope {
        Cs3SourceSyncBatch(
            toLoad = toLoad,
            semaphore = semaphore,
            manager = manager,
            nextErrors = nextErrors,
            anyLoadedOrUpdated = anyLoadedOrUpdated,
            completedCounter = completedCounter,
            totalCount = totalCount
        ).run(this)
    }
}

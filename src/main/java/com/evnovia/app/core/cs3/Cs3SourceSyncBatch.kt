/*
 * Starts one coroutine per source entry inside a caller-supplied scope and waits for all of them.
 * Every task gets the same semaphore, error map and counters, so the concurrency limit and
 * progress are shared across the whole batch.
 */
package com.evnovia.app.core.cs3

import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

class Cs3SourceSyncBatch(
    private val toLoad: List<PublicManagedSourceDto>,
    private val semaphore: Semaphore,
    private val manager: Cs3PluginSyncManager,
    private val nextErrors: ConcurrentHashMap<String, String>,
    private val anyLoadedOrUpdated: AtomicInteger,
    private val completedCounter: AtomicInteger,
    private val totalCount: Int
) {
    /**
     * Returns one Unit per entry in input order; awaitAll rethrows the first failure, and an empty
     * list finishes at once with an empty result.
     */
    suspend fun run(scope: CoroutineScope): List<Unit> =
        toLoad.map { entry ->
            scope.async {
                // Each task is a new object, and only the injected shared state links the tasks
                // together.
                Cs3SourceSyncTask(
                    semaphore = semaphore,
                    manager = manager,
                    entry = entry,
                    nextErrors = nextErrors,
                    anyLoadedOrUpdated = anyLoadedOrUpdated,
                    completedCounter = completedCounter,
                    totalCount = totalCount
                ).run()
            }
        }.awaitAll()
}

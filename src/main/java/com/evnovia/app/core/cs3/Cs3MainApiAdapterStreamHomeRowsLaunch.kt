/*
 * Fans out home-page section fetches, launching one coroutine per MainPageData on the adapter's IO
 * dispatcher. All of them share the caller's semaphore, success counter, first-error slot and
 * producer scope.
 */
package com.evnovia.app.core.cs3

import com.elvarex.cloudstream3.MainPageData
import com.evnovia.app.core.provider.model.ProviderHomeRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Returns once the coroutines are launched; they are children of the receiver scope, which owns
 * waiting for them or cancelling them.
 */
internal fun CoroutineScope.launchPageFetches(
  pages: List<MainPageData>,
  adapter: Cs3MainApiAdapter,
  sem: Semaphore,
  succeededCount: AtomicInteger,
  scope: ProducerScope<Pair<Int, List<ProviderHomeRow>>>,
  firstError: AtomicReference<Throwable>,
  page: Int,
) {
  // idx is the section's position in pages, and nothing here orders when the fetches finish.
  pages.forEachIndexed { idx, mp ->
    launch(adapter.ioDispatcher) {
      fetchPageWithPermit(
        sem = sem,
        idx = idx,
        data = mp,
        succeededCount = succeededCount,
        adapter = adapter,
        scope = scope,
        firstError = firstError,
        page = page,
      )
    }
  }
}

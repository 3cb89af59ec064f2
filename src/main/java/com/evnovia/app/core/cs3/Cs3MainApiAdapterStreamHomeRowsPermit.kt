/*
 * Gates each section fetch behind a semaphore permit, so the number of concurrent fetchAndEmitPage
 * calls never exceeds the semaphore's permit count.
 */
package com.evnovia.app.core.cs3

import com.evnovia.app.core.provider.model.ProviderHomeRow
import com.elvarex.cloudstream3.MainPageData
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal suspend fun fetchPageWithPermit(
  sem: Semaphore,
  idx: Int,
  data: MainPageData,
  succeededCount: AtomicInteger,
  adapter: Cs3MainApiAdapter,
  scope: ProducerScope<Pair<Int, List<ProviderHomeRow>>>,
  firstError: AtomicReference<Throwable>,
  page: Int,
) {
  // withPermit suspends until a permit is free and releases it when the block ends, even by
  // exception, so a failing fetch does not keep its permit.
  sem.withPermit {
    fetchAndEmitPage(
      adapter = adapter,
      scope = scope,
      firstError = firstError,
      page = page,
      idx = idx,
      data = data,
      succeededCount = succeededCount,
    )
  }
}

/*
 * Runs one page of a plugin search. A blank query or a page below 1 short-circuits to an empty
 * page. Search failures are handled by kind, and the results that remain become provider rows with
 * 1-based fallback positions.
 */
package com.evnovia.app.core.cs3

import com.elvarex.cloudstream3.SearchResponse
import com.evnovia.app.core.provider.model.ProviderException
import com.evnovia.app.core.provider.model.ProviderSearchPage
import java.util.concurrent.CancellationException

internal suspend fun Cs3MainApiAdapter.searchPage(query: String, page: Int): ProviderSearchPage {
  val cleanQuery = query.trim()
  if (cleanQuery.isEmpty() || page < 1) return ProviderSearchPage(emptyList(), hasNextPage = false)
  var hasNext = false
  val rawResults =
      try {
        val paged = mainApi.search(cleanQuery, page)
        // hasNext is set only here, so it stays false on every fallback path.
        hasNext = paged?.hasNext ?: false
        val results = paged?.items.orEmpty()
        // A null or empty first page falls back to `quickSearch` when the plugin has it;
        // a failing `quickSearch` yields no results.
        val effective =
            if (results.isEmpty() && page <= 1 && mainApi.hasQuickSearch) {
              runCatching { mainApi.quickSearch(cleanQuery).orEmpty() }.getOrDefault(emptyList())
            } else {
              results
            }
        effective
      } catch (cancel: CancellationException) {
        // Cancellation is rethrown before the Throwable branch so that it is neither logged nor
        // wrapped.
        throw cancel
      } catch (e: NotImplementedError) {
        // Unlike the empty-result path, a failing quickSearch here propagates, and the Throwable
        // branch does not log it.
        if (page == 1 && mainApi.hasQuickSearch) {
          mainApi.quickSearch(cleanQuery).orEmpty()
        } else if (page > 1) {
          // Later pages of a plugin without search end quietly as empty.
          emptyList<SearchResponse>()
        } else {
          throw ProviderException("Plugin '$displayName' does not implement search.", e)
        }
      } catch (t: Throwable) {
        // Failures are logged with the internal name, query and page, then rethrown unchanged.
        Cs3MainApiAdapter.logCs3Diag("search($internalName, q='$cleanQuery', p=$page) failed", t)
        throw t
      }
  // Use the result-list index as the fallback position for each row.
  val items =
      rawResults.mapIndexed { index, sr: SearchResponse ->
        mapSearchResponse(sr = sr, fallbackPosition = index + 1)
      }
  // Positions start at 1, so the third row gets 3.
  return ProviderSearchPage(items = items, hasNextPage = hasNext)
}

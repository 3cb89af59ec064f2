/*
 * Suspending action that animates a pager to a single page index fixed at construction.
 */
package com.evnovia.app.feature.home

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

/** Animates the pager to the given page. */
internal class HeroCarouselLambda2(
    private val pagerState: PagerState,
    private val idx: Int
): suspend (CoroutineScope) -> Unit {
  /**
   * Suspends until the pager animation finishes; the scope argument is not used.
   */
  override suspend operator fun invoke(scope: CoroutineScope) {
    pagerState.animateScrollToPage(idx)
  }
}

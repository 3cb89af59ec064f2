/*
 * Freezes a full set of carousel arguments, callbacks and two Int flags into an object that takes
 * a composer and an Int, so the same call can be repeated later with identical inputs.
 */
package com.evnovia.app.feature.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.merge.UnifiedMediaCard

/** Recomposition callback that forwards the captured carousel arguments together with the composer. */
class HeroCarouselLambda1(
    private val items: List<HeroCarouselItem>,
    private val lookup: Map<String, UnifiedMediaCard>,
    private val authState: SeemaAuthState,
    private val isActive: Boolean,
    private val firstItemFocus: FocusRequester,
    private val onSearch: () -> Unit,
    private val onOpenDetails: (UnifiedMediaCard) -> Unit,
    private val onToggleWatchlist: (UnifiedMediaCard) -> Unit,
    private val onRemoveContinueWatching: (String) -> Unit,
    private val onProviderSelection: () -> Unit,
    private val onRefresh: () -> Unit,
    private val changed: Int,
    private val defaults: Int
): Function2<Composer?, Int, Unit> {
  /**
   * Captured fields are passed in declaration order, followed by the caller's composer and force
   * value; changed and defaults are set once at construction and never updated.
   */
  override operator fun invoke(composer: Composer?, force: Int) = `$r8$lambda$Bpc_l_bz9VsI_IZBU16LLRsM7Kc`(items, lookup,
      authState, isActive, firstItemFocus, onSearch, onOpenDetails, onToggleWatchlist,
      onRemoveContinueWatching, onProviderSelection, onRefresh, changed, defaults, composer, force)
}

/*
 * Binds scrollTabToTop to a one-argument function taking a SeemaTab. The coroutine scope and the
 * home, library and profile list states are captured once. The tab passed to invoke is the only
 * input that varies between calls.
 */
package com.evnovia.app.core.ui.shell

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlin.Unit
import kotlin.jvm.functions.Function1

private class ScrollTabToTopCallback(
    private val scope: CoroutineScope,
    private val homeListState: LazyListState,
    private val libraryListState: LazyListState,
    private val profileListState: LazyListState,
) : Function1<SeemaTab, Unit> {
  override fun invoke(p1: SeemaTab): Unit = scrollTabToTop(
      scope, 
      homeListState, 
      libraryListState, 
      profileListState, 
      p1
   )
}

/*
 * Turns pushDetails into a one-argument function over DetailsLaunchTarget. The quick-preview,
 * quick-search and details-stack state holders are captured at construction, and each invoke
 * passes them, then the target, to pushDetails. The holders themselves are passed rather than
 * their values, so pushDetails sees the state current at call time.
 */
package com.evnovia.app.core.ui.shell

import androidx.compose.runtime.MutableState
import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.navigation.QuickSearchRequest
import kotlin.Pair
import kotlin.Unit
import kotlin.jvm.functions.Function1

private class PushDetailsCallback(
    private val quickPreviewTarget: MutableState<Pair<UnifiedMediaCard, GuestHistoryItemDto>>,
    private val quickSearchRequest: MutableState<QuickSearchRequest>,
    private val detailsStack: MutableState<List<DetailsLaunchTarget>>,
) : Function1<DetailsLaunchTarget, Unit> {
  override fun invoke(target: DetailsLaunchTarget): Unit = pushDetails(
      quickPreviewTarget, 
      quickSearchRequest, 
      detailsStack, 
      target
   )
}

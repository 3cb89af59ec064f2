/*
 * Captures the home view model, UI and auth states, list and focus handles, five callbacks and two
 * counts, and exposes them as a two-argument function. Each call casts its arguments to a Composer
 * and an Int and forwards them to homeScreenLambda2 after the captured values.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import com.evnovia.app.core.auth.GuestHistoryItemDto
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import com.evnovia.app.feature.home.HomeViewModel

class HomeScreenKtExternalSyntheticLambda2(val model: HomeViewModel, val state: BootstrapUiState, val authState: SeemaAuthState, val guestState: GuestLocalState, val listState: LazyListState, val requester: FocusRequester, val registry: FocusMemoryRegistry, val onAction1: () -> Unit, val onAction2: () -> Unit, val onAction3: () -> Unit, val onItem: (UnifiedMediaCard) -> Unit, val onSection: (UnifiedMediaCard, GuestHistoryItemDto?) -> Unit, val count: Int, val count1: Int) : Function2<Any?, Any?, Any?> {
    /**
     * A first argument that is not a Composer, or a second that is not an Int, throws
     * ClassCastException here.
     */
    public override fun invoke(p0: Any?, p1: Any?): Any? =
        homeScreenLambda2(model, state, authState, guestState, listState, requester, registry, onAction1, onAction2, onAction3, onItem, onSection, count, count1, p0 as Composer, p1 as Int)
}

/*
 * Bundles the home screen's bootstrap and auth state, feed lists and map, feed mode, plugin and
 * sync state, sheet target, focus handles, fourteen callbacks and four counts into a two-argument
 * function. invoke casts its two arguments to a Composer and an Int and forwards them to
 * homeScreenLambda9, placing them after every captured value and keeping the captured order.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.bootstrap.HomeSectionDto
import com.evnovia.app.core.cs3.Cs3SyncState
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import com.evnovia.app.feature.home.HomeFeedMode
import com.evnovia.app.feature.home.HomeSectionSheetTarget
import com.evnovia.app.feature.home.PluginHomeFeedState

/**
 * All fields are vals, so each call sees the same references. list, list1 and map carry no element
 * types here, and onEvent1 is an untyped one-argument function.
 */
class HomeScreenKtExternalSyntheticLambda9(val state: BootstrapUiState, val authState: SeemaAuthState, val guestState: GuestLocalState, val list: List<*>, val map: Map<*, *>, val listState: LazyListState, val requester: FocusRequester, val registry: FocusMemoryRegistry, val onEvent1: Function1<*, *>, val onEvent2: () -> Unit, val onEvent3: () -> Unit, val onEvent4: () -> Unit, val onEvent5: (UnifiedMediaCard) -> Unit, val onEvent6: (HomeSectionDto, Boolean) -> Unit, val onEvent7: (HomeSectionDto) -> Unit, val onEvent8: (UnifiedMediaCard) -> Unit, val onEvent9: (UnifiedMediaCard) -> Unit, val list1: List<*>, val text: String, val mode: HomeFeedMode, val pluginState: PluginHomeFeedState, val syncState: Cs3SyncState, val flag: Boolean, val onEvent10: (UnifiedMediaCard) -> Unit, val onEvent11: (UnifiedMediaCard) -> Unit, val onEvent12: () -> Unit, val target: HomeSectionSheetTarget, val onEvent13: (HomeSectionSheetTarget?) -> Unit, val onEvent14: () -> Unit, val count1: Int, val count2: Int, val count3: Int, val count4: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Arguments that are not a Composer or an Int fail the casts with ClassCastException before
     * anything is forwarded.
     */
    public override fun invoke(p0: Any?, p1: Any?): Any? =
        homeScreenLambda9(state, authState, guestState, list, map, listState, requester, registry, onEvent1, onEvent2, onEvent3, onEvent4, onEvent5, onEvent6, onEvent7, onEvent8, onEvent9, list1, text, mode, pluginState, syncState, flag, onEvent10, onEvent11, onEvent12, target, onEvent13, onEvent14, count1, count2, count3, count4, p0 as Composer, p1 as Int)
}

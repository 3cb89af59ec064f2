/*
 * Captures a full set of shell inputs for calls to seemaAppShellContent30: the selected tab and
 * four view models, plus bootstrap, auth, guest, update, playback-quality, DoH-preset and
 * safe-mode state. It also holds list and map lookups, the three LazyListStates, the focus
 * registry, six callbacks and three integers. Unlike SeemaAppShellLambda18, 20 and 24, which hold
 * models and callbacks, this one also holds plain state values, so each instance forwards whatever
 * values it was built with. The callback types line up with the others here: openPreferredAuth has
 * the shape of OpenPreferredAuthCallback and onTabScroll that of ScrollTabToTopCallback.
 */
package com.evnovia.app.core.ui.shell

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import com.evnovia.app.SeemaAppViewModel
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.GuestSyncState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.SafeModeState
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import com.evnovia.app.core.updater.AppUpdateUiState
import com.evnovia.app.core.updater.AppUpdateViewModel
import com.evnovia.app.feature.home.HomeViewModel
import com.evnovia.app.feature.search.SearchViewModel
import kotlin.jvm.functions.Function2

/**
 * railUnlocked, profileUnlocked and profileLockRequired are star-projected lists, and
 * quickFavoriteLoading and profileLockAttemptedAt are star-projected maps, so their element types
 * are not checked here. selectedTab is a plain SeemaTab rather than a state holder, so every
 * invoke passes the same tab.
 */
internal class SeemaAppShellLambda30(
    private val selectedTab: SeemaTab,
    private val seemaModel: SeemaAppViewModel,
    private val updateModel: AppUpdateViewModel,
    private val homeModel: HomeViewModel,
    private val searchModel: SearchViewModel,
    private val bootstrapState: BootstrapUiState,
    private val authState: SeemaAuthState,
    private val guestLocalState: GuestLocalState,
    private val guestSyncState: GuestSyncState,
    private val railUnlocked: List<*>,
    private val updateUiState: AppUpdateUiState,
    private val playbackQuality: PreferredPlaybackQuality,
    private val dohPreset: DohPreset,
    private val safeModeState: SafeModeState,
    private val profileUnlocked: List<*>,
    private val quickFavoriteLoading: Map<*, *>,
    private val profileLockRequired: List<*>,
    private val isWideShell: Boolean,
    private val homeListState: LazyListState,
    private val libraryListState: LazyListState,
    private val profileListState: LazyListState,
    private val profileLockAttemptedAt: Map<*, *>,
    private val focusRegistry: FocusMemoryRegistry,
    private val requestWatchRecommendations: () -> Unit,
    private val onGuestBrowse: () -> Unit,
    private val openPreferredAuth: () -> Unit,
    private val onTabScroll: (SeemaTab) -> Unit,
    private val playHook: (DetailsLaunchTarget, String) -> Unit,
    private val openCastPicker: (DetailsLaunchTarget) -> Unit,
    private val dirty: Int,
    private val dirty1: Int,
    private val changed: Int,
) : Function2<Any?, Any?, Any> {
  // Forwards all thirty-two stored values in declaration order, then p1 cast to Composer and p2
  // cast to Int. Either cast throws on a wrong type or on null.
  override fun invoke(p1: Any?, p2: Any?): Any = seemaAppShellContent30(
      selectedTab, 
      seemaModel, 
      updateModel, 
      homeModel, 
      searchModel, 
      bootstrapState, 
      authState, 
      guestLocalState, 
      guestSyncState, 
      railUnlocked, 
      updateUiState, 
      playbackQuality, 
      dohPreset, 
      safeModeState, 
      profileUnlocked, 
      quickFavoriteLoading, 
      profileLockRequired, 
      isWideShell, 
      homeListState, 
      libraryListState, 
      profileListState, 
      profileLockAttemptedAt, 
      focusRegistry, 
      requestWatchRecommendations, 
      onGuestBrowse, 
      openPreferredAuth, 
      onTabScroll, 
      playHook, 
      openCastPicker, 
      dirty, 
      dirty1, 
      changed, 
      p1 as Composer, 
      p2 as Int
   )
}

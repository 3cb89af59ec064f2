/*
 * Packages everything seemaAppShellContent18 needs into one object that can be called with two
 * arguments. The eight models and controllers, the two callbacks, the player launch hook and the
 * integers dirty, dirty1 and changed are stored at construction. They are forwarded in that order,
 * followed by the two call arguments. The integers are fixed per instance, so different values
 * need a new instance.
 */
package com.evnovia.app.core.ui.shell

import androidx.compose.runtime.Composer
import com.evnovia.app.SeemaAppViewModel
import com.evnovia.app.core.navigation.SeemaPlayerLaunchHook
import com.evnovia.app.core.player.service.SeemaPipController
import com.evnovia.app.core.updater.AppUpdateViewModel
import com.evnovia.app.feature.auth.AuthViewModel
import com.evnovia.app.feature.details.DetailsViewModel
import com.evnovia.app.feature.home.HomeViewModel
import com.evnovia.app.feature.player.PlayerViewModel
import com.evnovia.app.feature.search.SearchViewModel
import kotlin.jvm.functions.Function2

internal class SeemaAppShellLambda18(
    private val seemaModel: SeemaAppViewModel,
    private val authModel: AuthViewModel,
    private val updateModel: AppUpdateViewModel,
    private val homeModel: HomeViewModel,
    private val searchModel: SearchViewModel,
    private val detailsModel: DetailsViewModel,
    private val playerModel: PlayerViewModel,
    private val pipController: SeemaPipController,
    private val onOpenAds: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val playHook: SeemaPlayerLaunchHook,
    private val dirty: Int,
    private val dirty1: Int,
    private val changed: Int,
) : Function2<Any?, Any?, Any> {
  /**
   * Both arguments arrive untyped. p1 must be a Composer and p2 an Int; anything else, null
   * included, makes the cast throw before seemaAppShellContent18 runs, and that function's result
   * is returned unchanged.
   */
  override fun invoke(p1: Any?, p2: Any?): Any = seemaAppShellContent18(
      seemaModel, 
      authModel, 
      updateModel, 
      homeModel, 
      searchModel, 
      detailsModel, 
      playerModel, 
      pipController, 
      onOpenAds, 
      onOpenSettings, 
      playHook, 
      dirty, 
      dirty1, 
      changed, 
      p1 as Composer, 
      p2 as Int
   )
}

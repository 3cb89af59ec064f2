/*
 * Binds returnFocusToRail to a no-argument function. The device context, the map of per-tab
 * FocusRequesters and the selected-tab state holder are fixed at construction. Because the holder
 * itself is passed, the tab current at invoke time is available.
 */
package com.evnovia.app.core.ui.shell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import kotlin.Unit
import kotlin.jvm.functions.Function0

private class ReturnFocusToRailCallback(
    private val device: SeemaDeviceContext,
    private val railFocusRequesters: Map<SeemaTab, FocusRequester>,
    private val selectedTab: MutableState<SeemaTab>,
) : Function0<Unit> {
  operator override fun invoke(): Unit {
      returnFocusToRail(device, railFocusRequesters, selectedTab)
   }
}

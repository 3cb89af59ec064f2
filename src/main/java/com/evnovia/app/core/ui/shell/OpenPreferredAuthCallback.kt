/*
 * Adapts openPreferredAuth into a no-argument function: the device context and the overlay-mode
 * state holder are captured once, and each invoke forwards both unchanged.
 */
package com.evnovia.app.core.ui.shell

import androidx.compose.runtime.MutableState
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import kotlin.Unit
import kotlin.jvm.functions.Function0

private class OpenPreferredAuthCallback(
    private val device: SeemaDeviceContext,
    private val authOverlay: MutableState<AuthOverlayMode>,
) : Function0<Unit> {
  operator override fun invoke(): Unit {
      openPreferredAuth(device, authOverlay)
   }
}

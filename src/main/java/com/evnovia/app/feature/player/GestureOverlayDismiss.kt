/*
 * Removes the active gesture overlay 600 ms later by setting it to null; cancellation first keeps
 * it visible.
 */
package com.evnovia.app.feature.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun gestureOverlayDismiss(activeGestureOverlay: MutableState<ActiveGestureOverlay?>) {
    delay(600)
    activeGestureOverlay.value = null
}

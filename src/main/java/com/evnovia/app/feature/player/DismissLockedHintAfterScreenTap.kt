/*
 * Clears the same hint flag 3000 ms after a screen tap; cancellation first keeps it set.
 */
package com.evnovia.app.feature.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun dismissLockedHintAfterScreenTap(showLockedUnlockHint: MutableState<Boolean>) {
    delay(3000)
    showLockedUnlockHint.value = false
}

/*
 * Hides the locked-unlock hint 2200 ms after a badge tap; cancellation during the delay leaves it
 * shown.
 */
package com.evnovia.app.feature.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun dismissLockedHintAfterBadgeTap(showLockedUnlockHint: MutableState<Boolean>) {
    delay(2200)
    showLockedUnlockHint.value = false
}

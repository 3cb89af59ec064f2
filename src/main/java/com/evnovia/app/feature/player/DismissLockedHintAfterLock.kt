/*
 * Clears the locked hint flag after 3000 ms; cancelling the coroutine first leaves it set.
 */
package com.evnovia.app.feature.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun dismissLockedHintAfterLock(showLockedUnlockHint: MutableState<Boolean>) {
    delay(3000)
    showLockedUnlockHint.value = false
}

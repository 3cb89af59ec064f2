/*
 * Waits 140 ms, then brings the email field into view; cancelling during the wait skips the
 * scroll.
 */
package com.evnovia.app.feature.auth

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

internal suspend fun scrollEmailIntoView(emailBringIntoView: BringIntoViewRequester) {
    delay(140)
    emailBringIntoView.bringIntoView()
}

/*
 * Waits 160 ms, then brings the submit control into view; cancelling during the wait skips the
 * scroll.
 */
package com.evnovia.app.feature.auth

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

internal suspend fun scrollSubmitIntoViewFromPassword(submitBringIntoView: BringIntoViewRequester) {
    delay(160)
    submitBringIntoView.bringIntoView()
}

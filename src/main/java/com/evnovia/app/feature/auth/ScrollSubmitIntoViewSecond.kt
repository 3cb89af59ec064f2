package com.evnovia.app.feature.auth

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

internal suspend fun scrollSubmitIntoViewSecond(submitBringIntoView: BringIntoViewRequester) {
    // Uses the same 160 ms wait as scrollSubmitIntoViewFirst.
    delay(160)
    submitBringIntoView.bringIntoView()
}

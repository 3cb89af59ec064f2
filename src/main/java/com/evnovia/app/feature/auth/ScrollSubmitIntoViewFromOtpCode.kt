package com.evnovia.app.feature.auth

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

internal suspend fun scrollSubmitIntoViewFromOtpCode(submitBringIntoView: BringIntoViewRequester) {
    // Uses the same 160 ms wait as scrollSubmitIntoViewFromPassword.
    delay(160)
    submitBringIntoView.bringIntoView()
}

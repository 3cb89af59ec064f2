/*
 * Compose effect cleanup that stops the view model's TV QR session when disposed.
 */
package com.evnovia.app.feature.auth

import androidx.compose.runtime.DisposableEffectResult

private class TvQrSessionDisposable(private val viewModel: AuthViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopTvQrSession()
    }
}

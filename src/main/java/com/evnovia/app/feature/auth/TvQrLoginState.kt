/*
 * Immutable snapshot of a TV QR sign-in screen, which starts out loading with empty codes.
 */
package com.evnovia.app.feature.auth

data class TvQrLoginState(
    val rawCode: String = "",
    val formattedCode: String = "",
    val qrUrl: String = "",
    val remainingSeconds: Int = DEFAULT_QR_TTL_SECONDS,
    val isExpired: Boolean = false,
    val isLoading: Boolean = true
) {
    companion object {
        /**
         * 300 seconds is five minutes, and remainingSeconds starts from this value.
         */
        const val DEFAULT_QR_TTL_SECONDS = 300
    }
}

/*
 * Immutable auth screen state: chosen mode, typed credentials, OTP progress, a loading flag and
 * optional error or info text.
 */
package com.evnovia.app.feature.auth

data class AuthUiState(
    val mode: AuthMode = AuthMode.SignIn,
    val email: String = "",
    val password: String = "",
    val otpCode: String = "",
    val isOtpSent: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    val info: String? = null,
)

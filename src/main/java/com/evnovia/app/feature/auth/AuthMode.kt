package com.evnovia.app.feature.auth

/**
 * SignIn is the default mode held by AuthUiState; EmailOtp uses otpCode and otpSent.
 */
enum class AuthMode { SignIn, SignUp, EmailOtp }

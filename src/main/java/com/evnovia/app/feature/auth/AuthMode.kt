package com.evnovia.app.feature.auth

/**
 * SignIn is the default mode held by AuthUiState; EmailOtp uses otpCode and isOtpSent.
 */
enum class AuthMode { SignIn, SignUp, EmailOtp }

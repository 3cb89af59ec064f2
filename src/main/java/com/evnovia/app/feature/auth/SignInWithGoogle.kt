package com.evnovia.app.feature.auth

import android.content.Context
import com.evnovia.app.core.auth.GoogleSignInHelper

internal suspend fun signInWithGoogle(
    context: Context,
    model: AuthViewModel,
    isArabic: Boolean,
) {
    // Every failure, whatever its cause, switches to browser OAuth. On success, the ID token and
    // raw nonce go to the model together.
    GoogleSignInHelper.requestGoogleIdToken(context)
        .onSuccess { payload ->
            model.completeGoogleSignIn(payload.idToken, payload.rawNonce, isArabic)
        }
        .onFailure {
            // Fall back to the browser-based OAuth flow when the credential request fails.
            model.startGoogleOAuthSignIn(isArabic)
        }
}

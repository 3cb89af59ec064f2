/*
 * Holds a Google ID token with the unhashed nonce used to request it.
 */
package com.evnovia.app.core.auth

data class GoogleSignInPayload(
    val idToken: String,
    val rawNonce: String,
)

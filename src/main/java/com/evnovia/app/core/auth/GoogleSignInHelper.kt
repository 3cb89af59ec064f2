/*
 * Gets a Google ID token from Credential Manager together with a fresh nonce. requestGoogleIdToken
 * reads the trimmed web client ID and stops with google_unconfigured when it is blank. Otherwise
 * it hashes a random UUID with SHA-256 and gives Google the hex digest. It returns the raw UUID,
 * so a server can hash it again and compare it with the nonce in the token. Errors raised while
 * building or running the credential request come back as a failed Result.
 */
package com.evnovia.app.core.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.CustomCredential
import com.evnovia.app.BuildConfig
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.UUID

/**
 * Helpers for Android Google Sign-In via Credential Manager.
 *
 * While the build leaves the web client ID empty, sign-in reports "google_unconfigured" and
 * [isConfigured] is false.
 */
object GoogleSignInHelper {
    /**
     * Trims first, so a client ID made only of whitespace counts as unconfigured, matching the
     * check in requestGoogleIdToken.
     */
    fun isConfigured(): Boolean = BuildConfig.GOOGLE_WEB_CLIENT_ID.trim().isNotEmpty()

    suspend fun requestGoogleIdToken(
        activityContext: Context,
    ): Result<GoogleSignInPayload> {
        val webClientId = BuildConfig.GOOGLE_WEB_CLIENT_ID.trim()
        if (webClientId.isEmpty()) return Result.failure(IllegalStateException("google_unconfigured"))

        val rawNonce = UUID.randomUUID().toString()
        // Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 result is a
        // 64-character string.
        val hashedNonce = MessageDigest.getInstance("SHA-256")
            .digest(rawNonce.toByteArray())
            .joinToString("") { "%02x".format(it) }

        return runCatching {
            // With filtering off, the picker also offers accounts that have not yet signed in to
            // this app.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(webClientId)
                .setNonce(hashedNonce)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()
            val credentialManager = CredentialManager.create(activityContext)
            val result = credentialManager.getCredential(activityContext, request)
            val customCredential = result.credential as? CustomCredential
            // Any other credential type throws here inside runCatching, so the caller gets a
            // failed Result.
            if (customCredential == null || customCredential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                error("Unsupported credential response from Google Sign-In.")
            }
            val googleCredential = GoogleIdTokenCredential.createFrom(customCredential.data)
            GoogleSignInPayload(
                idToken = googleCredential.idToken,
                rawNonce = rawNonce,
            )
        }
    }
}

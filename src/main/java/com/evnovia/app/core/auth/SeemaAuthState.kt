/*
 * Represents auth state as loading, a guest keyed by device id, or a signed-in user with optional
 * email and active profile.
 */
package com.evnovia.app.core.auth

sealed interface SeemaAuthState {
    data object Loading : SeemaAuthState

    data class Guest(
        val guestDeviceId: String,
    ) : SeemaAuthState

    data class Authenticated(
        val userId: String,
        val email: String?,
        val activeProfileId: String?,
        val activeProfileName: String?,
    ) : SeemaAuthState
}

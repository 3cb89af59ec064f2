/*
 * Turns each Supabase session status into the repository's shared auth state and drives account
 * sync from it. Authenticated statuses may start a full account sync. NotAuthenticated clears sync
 * bookkeeping, cancels any pending auto-push and falls back to a guest on this device. Other
 * statuses only move Loading to Guest.
 */
package com.evnovia.app.core.auth

import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.FlowCollector

private class AuthStatusCollector(
    private val repository: AuthRepository,
    private val deviceId: String,
) : FlowCollector<SessionStatus> {

    override suspend fun emit(value: SessionStatus) {
        when (value) {
            is SessionStatus.Authenticated -> {
                val user = value.session.user
                val userId = user?.id.orEmpty()
                val email = user?.email
                val prevAuth = repository._authState.value as? SeemaAuthState.Authenticated
                // The active profile carries over only when the user id is unchanged; a switch
                // from user "a" to user "b" sets both profile fields to null.
                repository._authState.value = SeemaAuthState.Authenticated(
                    userId = userId,
                    email = email,
                    activeProfileId = prevAuth?.activeProfileId.takeIf { prevAuth?.userId == userId },
                    activeProfileName = prevAuth?.activeProfileName.takeIf { prevAuth?.userId == userId },
                )
                // A full sync runs for a new user, and again for the same user while syncState is
                // not Synced, so a later Authenticated emission retries a sync that has not
                // reached Synced.
                if (userId != repository.lastSyncedUserId || repository.syncState.value !is GuestSyncState.Synced) {
                    repository.triggerFullAccountSync(userId, email)
                }
            }

            is SessionStatus.NotAuthenticated -> {
                // Clearing this makes the next sign-in, even by the same user, trigger a full
                // sync.
                repository.lastSyncedUserId = null
                repository.autoPushJob?.cancel()
                repository.syncCoordinator.resetState()
                repository._authState.value = SeemaAuthState.Guest(deviceId)
            }

            is SessionStatus.Initializing -> {
                // Leave the loading state as a guest while the session initializes.
                if (repository._authState.value is SeemaAuthState.Loading) {
                    repository._authState.value = SeemaAuthState.Guest(deviceId)
                }
            }
            else -> {
                // Any other status leaves an already resolved state untouched.
                if (repository._authState.value is SeemaAuthState.Loading) {
                    repository._authState.value = SeemaAuthState.Guest(deviceId)
                }
            }
        }
    }
}

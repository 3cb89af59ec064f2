package com.evnovia.app.core.auth

import com.evnovia.app.core.bootstrap.BootstrapRepository

private class TriggerFullAccountSyncResult(
    private val repository: AuthRepository,
    private val userId: String,
    private val email: String
) : suspend (UserProfileDto) -> Unit {
    override suspend fun invoke(profile: UserProfileDto) {
        repository.lastSyncedUserId = userId
        // Combines the constructor's user id and email with the profile's id and name.
        repository._authState.value = SeemaAuthState.Authenticated(
            supabaseUserId = userId,
            email = email,
            appUserId = profile.id,
            name = profile.name
        )
        // Refresh runs only after lastSyncedUserId and the Authenticated state are both set.
        repository.bootstrapRepository.refresh()
    }
}

package com.evnovia.app.core.auth

private class CloudProfileRefresh(
    private val repository: AuthRepository,
    private val current: SeemaAuthState.Authenticated,
) {
    suspend operator fun invoke(profile: UserProfileDto) {
        // Auth state is updated before the bootstrap refresh, so it holds the new profile even if
        // the refresh throws.
        repository._authState.value = current.copy(
            activeProfileId = profile.id,
            activeProfileName = profile.name,
        )
        repository.bootstrapRepository.refresh()
    }
}

package com.evnovia.app.core.auth

import kotlinx.coroutines.flow.FlowCollector

private class CloudHistoryDeleteCollector(
    private val repository: AuthRepository,
) : FlowCollector<String> {

    override suspend fun emit(uniqueKey: String) {
        val currentAuth = repository._authState.value as? SeemaAuthState.Authenticated ?: return
        val profileId = currentAuth.activeProfileId ?: return
        // Key format is contentId::season::episode, e.g. "abc::2::5". Any other part count is
        // ignored; non-numeric season or episode becomes 0.
        val parts = uniqueKey.split("::")
        if (parts.size != 3) return
        repository.syncCoordinator.deleteCloudHistoryEntry(
            activeProfileId = profileId,
            contentId = parts[0],
            season = parts[1].toIntOrNull() ?: 0,
            episode = parts[2].toIntOrNull() ?: 0,
        )
    }
}

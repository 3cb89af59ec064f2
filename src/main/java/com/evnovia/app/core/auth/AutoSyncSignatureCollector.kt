/*
 * Debounces auto-sync signatures into live cloud pushes. Each emission cancels the pending push
 * job and launches a new one on the repository scope. That job waits 1.5 seconds, then pushes
 * searches, quality and audio language for the active profile.
 */
package com.evnovia.app.core.auth

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private class AutoSyncSignatureCollector(
    private val repository: AuthRepository,
) : FlowCollector<AuthRepository.AutoSyncSignature> {

    override suspend fun emit(sig: AuthRepository.AutoSyncSignature) {
        if (repository.isApplyingCloudPull) return
        // Nothing is scheduled while a cloud pull is being applied, for a guest, or when no
        // profile is active.
        val currentAuth = repository._authState.value as? SeemaAuthState.Authenticated ?: return
        val profileId = currentAuth.activeProfileId ?: return

        repository.autoPushJob?.cancel()
        repository.autoPushJob = repository.scope.launch {
            delay(1_500L) // debounce rapid watch/library coalescing
            // Skip if a cloud pull started during the debounce.
            if (repository.isApplyingCloudPull) return@launch
            // profileId was captured at emission, so switching profiles during the delay still
            // pushes to the earlier profile.
            repository.syncCoordinator.pushLiveChanges(
                activeProfileId = profileId,
                searches = sig.searches,
                preferredQuality = AuthRepository.toCloudQualityWire(sig.quality),
                preferredAudio = sig.language.code,
            )
        }
    }
}

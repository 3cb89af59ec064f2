package com.evnovia.app.core.auth

import com.evnovia.app.core.preferences.PreferredPlaybackQuality

private class FullAccountSnapshotApplier(
    private val repository: AuthRepository,
    private val localQuality: PreferredPlaybackQuality,
) {
    suspend operator fun invoke(snapshot: CloudAccountSnapshotDto) {
        // Set so auto-sync ignores local changes made while the snapshot is applied; reset in
        // finally even on failure.
        repository.isApplyingCloudPull = true
        try {
            if (snapshot.searchHistory.isNotEmpty()) {
                repository.searchHistoryStore.mergeFromCloud(snapshot.searchHistory)
            }
            // An unparseable cloud value is ignored. localQuality is read when this applier is
            // built, so later local changes are not seen.
            snapshot.preferences?.preferredQuality?.let { cloudQ ->
                AuthRepository.fromCloudQualityWire(cloudQ)?.let { parsed ->
                    // Only overwrite device prefs if local is still AUTO.
                    // Otherwise local wins.
                    if (localQuality == PreferredPlaybackQuality.AUTO &&
                        parsed != PreferredPlaybackQuality.AUTO
                    ) {
                        repository.playbackQualityStorage.setPreferredQuality(parsed)
                    }
                }
            }
        } finally {
            repository.isApplyingCloudPull = false
        }
    }
}

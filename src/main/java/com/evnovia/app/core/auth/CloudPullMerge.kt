/*
 * Merges a cloud snapshot's search history into local storage while isApplyingCloudPull is set, so
 * auto-sync pushes are skipped. The finally block clears the flag even if the merge throws.
 */
package com.evnovia.app.core.auth

private class CloudPullMerge(
    private val repository: AuthRepository,
) {
    suspend operator fun invoke(snapshot: CloudAccountSnapshotDto) {
        repository.isApplyingCloudPull = true
        try {
            if (snapshot.searchHistory.isNotEmpty()) {
                repository.searchHistoryStore.mergeFromCloud(snapshot.searchHistory)
            }
        } finally {
            repository.isApplyingCloudPull = false
        }
    }
}

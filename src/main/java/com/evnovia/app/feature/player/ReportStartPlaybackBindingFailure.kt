package com.evnovia.app.feature.player

/**
 * Forwards this (canonicalId, sourceId) binding failure to bindingCacheRepository unchanged.
 */
internal suspend fun PlayerViewModel.reportStartPlaybackBindingFailure(canonicalId: String, sourceId: String) {
    bindingCacheRepository.reportBindingFailure(canonicalId, sourceId)
}

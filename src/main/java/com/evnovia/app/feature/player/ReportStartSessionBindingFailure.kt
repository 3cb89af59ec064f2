package com.evnovia.app.feature.player

/**
 * Forwards this (cid, sid) binding failure to bindingCacheRepository unchanged.
 */
internal suspend fun PlayerViewModel.reportStartSessionBindingFailure(cid: String, sid: String) {
    bindingCacheRepository.reportBindingFailure(cid, sid)
}

/*
 * Builds an AutoSyncSignature from local history and library counts, the updatedAt of each list's
 * first item, recent searches, playback quality and language.
 */
package com.evnovia.app.core.auth

import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.preferences.PreferredPlaybackQuality

private class AutoSyncSignatureBuilder {
    /**
     * Only the first items' timestamps are read, so editing a later item without changing a list's
     * size leaves both counts and timestamps as they were.
     */
    operator fun invoke(
        local: GuestLocalState,
        searches: List<String>,
        quality: PreferredPlaybackQuality,
        lang: SeemaLanguage,
    ): AuthRepository.AutoSyncSignature = AuthRepository.AutoSyncSignature(
        historyCount = local.watchHistory.size,
        newestHistoryAt = local.watchHistory.firstOrNull()?.updatedAt.orEmpty(),
        libraryCount = local.libraryItems.size,
        newestLibraryAt = local.libraryItems.firstOrNull()?.updatedAt.orEmpty(),
        searches = searches,
        quality = quality,
        language = lang,
    )
}

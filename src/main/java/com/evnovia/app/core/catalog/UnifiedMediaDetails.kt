/*
 * Bundles a merged media card with its episodes, recommendations, airing and production status,
 * bound source names, and counts of sources that loaded or failed, plus an optional partial-error
 * message.
 */
package com.evnovia.app.core.catalog

import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.ProviderNextEpisode

data class UnifiedMediaDetails(
    val card: UnifiedMediaCard,
    val episodes: List<UnifiedEpisode> = emptyList(),
    val recommendations: List<UnifiedMediaCard> = emptyList(),
    val nextAiringEpochMs: Long? = null,
    val seriesStatus: String? = null,
    val inProduction: Boolean = false,
    val nextEpisodeToAir: ProviderNextEpisode? = null,
    val boundSourceNames: List<String> = emptyList(),
    val loadedSourceCount: Int = 0,
    val failedSourceCount: Int = 0,
    val partialErrorMessage: String? = null,
) {
    /**
     * Recomputed on each access: episodes in seasons 2, 1, 2 give [1, 2], and no episodes give an
     * empty list.
     */
    val seasons: List<Int>
        get() = episodes.map { it.seasonNumber }.distinct().sorted()
}

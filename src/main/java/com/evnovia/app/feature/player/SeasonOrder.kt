package com.evnovia.app.feature.player

import com.evnovia.app.core.merge.UnifiedEpisode
import kotlin.comparisons.compareValues

// Season 0 sorts after all other seasons.
private class SeasonOrder : Comparator<UnifiedEpisode> {
    /**
     * Compares seasons only, so same-season episodes tie here and ThenByEpisode must order them.
     */
    override fun compare(a: UnifiedEpisode, b: UnifiedEpisode): Int = compareValues(
        if (a.seasonNumber == 0) Int.MAX_VALUE else a.seasonNumber,
        if (b.seasonNumber == 0) Int.MAX_VALUE else b.seasonNumber
    )
}

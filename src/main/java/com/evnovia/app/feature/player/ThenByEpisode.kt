package com.evnovia.app.feature.player

import com.evnovia.app.core.merge.UnifiedEpisode
import kotlin.comparisons.compareValues

private class ThenByEpisode(
	private val thisBy: Comparator<UnifiedEpisode>
) : Comparator<UnifiedEpisode> {
	override fun compare(a: UnifiedEpisode, b: UnifiedEpisode): Int {
		val first = thisBy.compare(a, b)
		// Episode number only breaks ties; any nonzero result from thisBy decides.
		return if (first != 0) first else compareValues(a.episodeNumber, b.episodeNumber)
	}
}

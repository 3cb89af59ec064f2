/*
 * Passes an episode and the flag it receives to toggleEpisodeWatched as currentlyWatched.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.merge.UnifiedEpisode

internal class ToggleWatchedRef(private val viewModel: DetailsViewModel) : (UnifiedEpisode, Boolean) -> Unit {
    override fun invoke(episode: UnifiedEpisode, watched: Boolean) {
        viewModel.toggleEpisodeWatched(episode = episode, currentlyWatched = watched)
    }
}

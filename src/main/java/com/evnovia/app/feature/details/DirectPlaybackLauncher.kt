/*
 * Turns an episode selection into a direct player launch through the view model.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.navigation.StreamPlaybackRequest

internal class DirectPlaybackLauncher(private val viewModel: DetailsViewModel, private val onLaunchPlayer: (StreamPlaybackRequest) -> Unit) : (UnifiedEpisode) -> Unit {
    override fun invoke(ep: UnifiedEpisode) {
        // When the view model returns a null request, onLaunchPlayer is not called at all.
        viewModel.buildDirectPlaybackRequest(episode = ep)?.let(onLaunchPlayer)
    }
}

/*
 * Forwards an episode, or null, to the view model's openStreamResolver as a reusable function
 * object.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.merge.UnifiedEpisode

internal class OpenStreamResolverRef(private val viewModel: DetailsViewModel) : (UnifiedEpisode?) -> Unit {
    override fun invoke(episode: UnifiedEpisode?) {
        viewModel.openStreamResolver(episode = episode)
    }
}

/*
 * Adapts DetailsViewModel.setAudioFilter into an (EpisodeAudioFilter) -> Unit callback.
 */
package com.evnovia.app.feature.details

internal class SetAudioFilterFunction(
    private val receiver: DetailsViewModel,
) : (EpisodeAudioFilter) -> Unit {
    override fun invoke(p1: EpisodeAudioFilter) {
        receiver.setAudioFilter(p1)
    }
}

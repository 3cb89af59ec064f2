/*
 * Adapts DetailsViewModel.setSortMode into an (EpisodeSortMode) -> Unit callback.
 */
package com.evnovia.app.feature.details

internal class SetSortModeFunction(
    private val receiver: DetailsViewModel,
) : (EpisodeSortMode) -> Unit {
    override fun invoke(p1: EpisodeSortMode) {
        receiver.setSortMode(p1)
    }
}

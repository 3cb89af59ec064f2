/*
 * Adapts DetailsViewModel.selectSeason into an (Int) -> Unit callback.
 */
package com.evnovia.app.feature.details

internal class SelectSeasonFunction(
    private val receiver: DetailsViewModel,
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        receiver.selectSeason(p1)
    }
}

/*
 * Adapts DetailsViewModel.selectChunk into an (Int) -> Unit callback.
 */
package com.evnovia.app.feature.details

internal class SelectChunkFunction(
    private val receiver: DetailsViewModel,
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        receiver.selectChunk(p1)
    }
}

/*
 * On disposal, reports the player as inactive to the picture-in-picture controller through
 * setPlayerActive(false).
 */
package com.evnovia.app.feature.player

import androidx.compose.runtime.DisposableEffectResult

import com.evnovia.app.core.player.service.SeemaPipController

internal class PlayerActiveDisposable(
    private val pipController: SeemaPipController,
) : DisposableEffectResult {
    override fun dispose() {
        pipController.setPlayerActive(false)
    }
}

/*
 * Compose effect result that, on disposal, clears the auto picture-in-picture eligibility
 * registration by passing null.
 */
package com.evnovia.app.feature.player

import androidx.compose.runtime.DisposableEffectResult

import com.evnovia.app.core.player.service.SeemaPipController

internal class AutoPipEligibilityDisposable(
    private val pipController: SeemaPipController,
) : DisposableEffectResult {
    override fun dispose() {
        pipController.registerAutoPipEligibility(null)
    }
}

/*
 * Effect result that undoes a player screen's window and activity changes, using orientation and
 * brightness values captured before they were applied, then closes the view model's session.
 */
package com.evnovia.app.feature.player

import android.app.Activity
import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.evnovia.app.core.ui.focus.SeemaDeviceContext

internal class PlayerScreenDisposable(
    private val device: SeemaDeviceContext,
    private val activity: Activity?,
    private val prevOrientation: Int,
    private val window: Window?,
    private val prevBrightness: Float,
    private val playerViewModel: PlayerViewModel,
) : DisposableEffectResult {
    // Restores orientation, screen-on flag, brightness and system bars, then ends the session.
    override fun dispose() {
        // Orientation is left unchanged on TV devices or when there is no activity.
        if (!device.isTv && activity != null) {
            activity.requestedOrientation = prevOrientation
        }
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The attributes object is edited and then set back, because edits take effect only
            // after reassignment.
            val lp = window.attributes
            lp.screenBrightness = prevBrightness
            window.attributes = lp
            WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        }
        // Runs even when both activity and window are null.
        playerViewModel.closeSession()
    }
}

/*
 * Cycles the player through four resize modes and maps each to a Media3 AspectRatioFrameLayout
 * mode; a pinch picks FILL or FIT directly.
 */
package com.evnovia.app.core.player.state

import androidx.media3.ui.AspectRatioFrameLayout

enum class PlayerAspectRatioMode {
    FIT,
    FILL,
    STRETCH,
    FIXED_WIDTH;

    fun next(): PlayerAspectRatioMode = when (this) {
        FIT -> FILL
        FILL -> STRETCH
        STRETCH -> FIXED_WIDTH
        FIXED_WIDTH -> FIT
    }

    fun toMedia3ResizeMode(): Int = when (this) {
        FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        // FILL keeps the aspect ratio and crops (ZOOM), while STRETCH uses Media3's FILL, which
        // ignores the aspect ratio.
        FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        FIXED_WIDTH -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
    }

    companion object {
        const val PINCH_FILL_THRESHOLD = 1.15f
        const val PINCH_FIT_THRESHOLD = 0.88f

        fun resolvePinchAspectMode(
            scaleFactor: Float,
            current: PlayerAspectRatioMode,
        ): PlayerAspectRatioMode = when {
            // Between the two thresholds the mode stays as it is, so a small pinch changes
            // nothing.
            scaleFactor >= PINCH_FILL_THRESHOLD -> FILL
            scaleFactor <= PINCH_FIT_THRESHOLD -> FIT
            else -> current
        }
    }
}

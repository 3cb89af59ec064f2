/*
 * Describes which gesture feedback the player shows and the values it displays, with one data
 * class per gesture kind: double tap seeking, horizontal scrubbing, pinch aspect change,
 * brightness and volume.
 */
package com.evnovia.app.feature.player

import com.evnovia.app.core.player.state.PlayerAspectRatioMode

sealed interface ActiveGestureOverlay {
    data class DoubleTapSeek(
        val isForward: Boolean,
        val cumulativeDeltaMs: Long,
    ) : ActiveGestureOverlay

    data class HorizontalScrub(
        val targetPositionMs: Long,
        val deltaMs: Long,
    ) : ActiveGestureOverlay

    data class PinchAspect(
        val mode: PlayerAspectRatioMode,
    ) : ActiveGestureOverlay

    data class Brightness(
        val fraction: Float,
    ) : ActiveGestureOverlay

    data class Volume(
        val combinedLevel: Float,
    ) : ActiveGestureOverlay
}

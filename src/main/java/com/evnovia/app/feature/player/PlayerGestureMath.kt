/*
 * Turns raw gesture input into player values. Brightness and a combined volume level are clamped
 * to fixed ranges. The combined level is clamped separately to the system volume fraction and to
 * the boost controller's range. Horizontal drags become seek targets and taps map to screen
 * thirds. Boost gain and pinch aspect changes are passed on to the boost controller and the aspect
 * mode type.
 */
package com.evnovia.app.feature.player

import com.evnovia.app.core.player.engine.PlayerAudioBoostController
import com.evnovia.app.core.player.state.PlayerAspectRatioMode
import kotlin.math.roundToLong

internal object PlayerGestureMath {
    /**
     * The 0.01 floor keeps a drag from driving brightness all the way to zero.
     */
    const val MIN_BRIGHTNESS: Float = 0.01f
    const val MAX_BRIGHTNESS: Float = 1f
    const val MIN_COMBINED_VOLUME: Float = 0f
    /**
     * Range 0..2 lets one level span system volume, which is read as 0..1, and values beyond it.
     */
    const val MAX_COMBINED_VOLUME: Float = 2f
    const val DOUBLE_TAP_SEEK_STEP_MS: Long = 10_000L
    const val DEFAULT_MAX_SCRUB_WINDOW_MS: Long = 120_000L

    fun clampBrightness(current: Float, deltaFraction: Float): Float {
        return (current + deltaFraction).coerceIn(MIN_BRIGHTNESS, MAX_BRIGHTNESS)
    }

    fun clampVolumeAndBoost(currentCombined: Float, deltaFraction: Float): Float {
        return (currentCombined + deltaFraction).coerceIn(MIN_COMBINED_VOLUME, MAX_COMBINED_VOLUME)
    }

    fun extractSystemVolumeFraction(combinedLevel: Float): Float {
        return combinedLevel.coerceIn(0f, 1f)
    }

    fun extractAudioBoostLevel(combinedLevel: Float): Float {
        return combinedLevel.coerceIn(PlayerAudioBoostController.MIN_BOOST_LEVEL, PlayerAudioBoostController.MAX_BOOST_LEVEL)
    }

    fun audioBoostToMillibels(boostLevel: Float): Int {
        return PlayerAudioBoostController.computeGainMillibels(boostLevel)
    }

    fun canHorizontalScrub(durationMs: Long): Boolean {
        return durationMs > 0L
    }

    fun computeHorizontalScrubTargetMs(
        startPositionMs: Long,
        durationMs: Long,
        dragFractionOfWidth: Float,
        maxScrubWindowMs: Long = DEFAULT_MAX_SCRUB_WINDOW_MS
    ): Long {
        // With zero or negative duration no seek happens: the start position is returned, floored
        // at 0.
        if (!canHorizontalScrub(durationMs)) {
            return startPositionMs.coerceAtLeast(0L)
        }

        // A full-width drag covers the shorter of the duration and the max window, but at least 15 s.
        val effectiveWindowMs = minOf(durationMs, maxScrubWindowMs).coerceAtLeast(15_000L)
        // Example: duration 600000, window 120000, drag 0.25 gives delta 30000, so start 100000
        // gives 130000. With duration 10000 the window becomes 15000, and a full drag is clamped
        // to 10000.
        val deltaMs = (effectiveWindowMs * dragFractionOfWidth).roundToLong()
        return (startPositionMs + deltaMs).coerceIn(0L, durationMs)
    }

    fun resolvePinchAspectMode(
        scaleFactor: Float,
        current: PlayerAspectRatioMode
    ): PlayerAspectRatioMode {
        return PlayerAspectRatioMode.resolvePinchAspectMode(scaleFactor, current)
    }

    fun classifyTapZone(x: Float, width: Float): PlayerTapZone {
        // A zero or negative width would make the fraction meaningless, so taps fall back to
        // CENTER.
        if (width <= 0f) return PlayerTapZone.CENTER
        // Split the width into left, center and right thirds.
        val fraction = (x / width).coerceIn(0f, 1f)
        return when {
            // Example: x 100 on width 1000 gives 0.1, which is LEFT. Fractions of exactly 0.33 or
            // 0.67 count as CENTER.
            fraction < 0.33f -> PlayerTapZone.LEFT
            fraction > 0.67f -> PlayerTapZone.RIGHT
            else -> PlayerTapZone.CENTER
        }
    }
}

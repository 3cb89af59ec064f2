/*
 * Turns touches on the player surface into player commands: taps, double-tap seeks, a long-press
 * speed boost, vertical brightness and volume drags, horizontal scrubbing and a two-finger pinch
 * that changes the aspect mode. Each gesture runs from the first down until the tracked finger
 * lifts. The first movement past touch slop locks the gesture to one axis for the rest of it. Tap
 * history is declared outside awaitEachGesture, so it carries from one gesture to the next, while
 * per-gesture state is rebuilt at each down. Current values come in through the getter lambdas and
 * changes go out through the callbacks.
 */
package com.evnovia.app.feature.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import com.evnovia.app.core.player.state.PlayerAspectRatioMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

fun Modifier.seemaPlayerGestures(
    enabled: Boolean,
    scope: CoroutineScope,
    getPositionMs: () -> Long,
    getDurationMs: () -> Long,
    getBrightness: () -> Float,
    getCombinedVolume: () -> Float,
    getAspectRatioMode: () -> PlayerAspectRatioMode,
    onSingleTap: () -> Unit,
    onDoubleTapSeek: (deltaMs: Long, cumulativeDeltaMs: Long) -> Unit,
    onSpeedBoostChanged: (active: Boolean) -> Unit,
    onBrightnessChanged: (Float) -> Unit,
    onCombinedVolumeChanged: (Float) -> Unit,
    onHorizontalScrubPreview: (targetMs: Long, deltaMs: Long) -> Unit,
    onHorizontalScrubCommit: (targetMs: Long) -> Unit,
    onPinchAspectChanged: (PlayerAspectRatioMode) -> Unit,
    onGestureEnded: () -> Unit,
): Modifier {
    // When disabled, no pointerInput is attached, so no callback can fire.
    if (!enabled) return this
    return this.pointerInput(enabled) {
            // These four variables outlive single gestures and hold the tap chain used for
            // double-tap detection and accumulated seeking.
            var lastTapAtMs = 0L
            var lastTapZone: PlayerTapZone? = null
            var accumulatedSeekMs = 0L
            var singleTapJob: Job? = null
            awaitEachGesture {
                // requireUnconsumed = false lets a down already consumed by another handler still
                // start a gesture here.
                val firstDown = awaitFirstDown(requireUnconsumed = false)
                // The floor of 1 keeps the later divisions by w and h away from zero before the
                // layout has a size.
                val w = size.width.toFloat().coerceAtLeast(1f)
                val h = size.height.toFloat().coerceAtLeast(1f)
                val downPos = firstDown.position
                val downAtMs = System.currentTimeMillis()
                var axis = DragGestureAxis.NONE
                var dragAccum = Offset.Zero
                var speedBoostActive = false
                var pinchScaleAccum = 1f
                // This is a first snapshot; it is read again at the moment the gesture locks to
                // SCRUB.
                var scrubStartPositionMs = getPositionMs()
                var scrubPendingTargetMs = scrubStartPositionMs
                var brightness = getBrightness()
                var combinedVolume = getCombinedVolume()
                val touchSlop = viewConfiguration.touchSlop
                // Holding still long enough engages the speed boost until the finger lifts.
                val longPressJob =
                    scope.launch {
                        // The axis check means a drag or pinch that began before 420 ms never
                        // turns on the boost. Cancelling the pending side single tap stops an
                        // earlier tap from firing during the boost.
                        delay(420L)
                        if (axis == DragGestureAxis.NONE) {
                            speedBoostActive = true
                            singleTapJob?.cancel()
                            onSpeedBoostChanged(true)
                        }
                    }
                try {
                    do {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        val pressed = event.changes.filter { it.pressed }
                        // Once a second finger is down, the gesture stays PINCH. A later
                        // single-finger lift then reaches the onGestureEnded branch.
                        if (pressed.size >= 2) {
                            longPressJob.cancel()
                            if (speedBoostActive) {
                                speedBoostActive = false
                                onSpeedBoostChanged(false)
                            }
                            axis = DragGestureAxis.PINCH
                            val zoom = event.calculateZoom()
                            // Non-finite or non-positive zoom values are skipped, so the
                            // accumulator stays finite and positive.
                            if (!zoom.isInfinite() && !zoom.isNaN() && zoom > 0f) {
                                // Zoom factors multiply, for example 1.1 then 1.2 gives 1.32. The
                                // reset after a mode change means the next change needs a fresh
                                // pinch measured from the new mode.
                                pinchScaleAccum *= zoom
                                val current = getAspectRatioMode()
                                val next = PlayerGestureMath.resolvePinchAspectMode(pinchScaleAccum, current)
                                if (next != current) {
                                    onPinchAspectChanged(next)
                                    pinchScaleAccum = 1f
                                }
                            }
                            // All changes are consumed so other pointer handlers do not act on a
                            // pinch.
                            event.changes.forEach { it.consume() }
                            continue
                        }
                        // The first finger is followed; if it is absent, the first change is used
                        // instead, and an event with no changes ends the gesture.
                        val change = event.changes.find { it.id == firstDown.id } ?: event.changes.firstOrNull() ?: break
                        if (!change.pressed) {
                            longPressJob.cancel()
                            val elapsed = System.currentTimeMillis() - downAtMs
                            // Lifting after a boost ends the gesture with no tap, scrub commit or
                            // onGestureEnded.
                            if (speedBoostActive) {
                                speedBoostActive = false
                                onSpeedBoostChanged(false)
                                break
                            }
                            when {
                                // The seek is committed only on lift; during movement only
                                // previews were sent.
                                axis == DragGestureAxis.SCRUB -> {
                                    onHorizontalScrubCommit(scrubPendingTargetMs)
                                    onGestureEnded()
                                }
                                // A horizontal drag that was not allowed to scrub ends silently.
                                axis == DragGestureAxis.IGNORED -> Unit
                                axis != DragGestureAxis.NONE -> {
                                    onGestureEnded()
                                }
                                // Only a still press shorter than 350 ms counts as a tap. A still
                                // press from 350 ms until the boost starts at 420 ms does nothing.
                                elapsed < 350L -> {
                                    val zone = PlayerGestureMath.classifyTapZone(downPos.x, w)
                                    val now = System.currentTimeMillis()
                                    // The zone comes from the down position. A center tap never
                                    // forms a double, and a second side tap must land in the same
                                    // zone within 320 ms.
                                    val isDouble = now - lastTapAtMs <= 320L && lastTapZone == zone && zone != PlayerTapZone.CENTER
                                    if (isDouble) {
                                        singleTapJob?.cancel()
                                        // Refreshing the time lets a third quick tap extend the
                                        // chain; the zone is already equal.
                                        lastTapAtMs = now
                                        // RIGHT seeks forward and the other side zone seeks
                                        // backward.
                                        val step = if (zone == PlayerTapZone.RIGHT) PlayerGestureMath.DOUBLE_TAP_SEEK_STEP_MS else -PlayerGestureMath.DOUBLE_TAP_SEEK_STEP_MS
                                        // Consecutive seeks in the same direction add up; a reversal starts over.
                                        accumulatedSeekMs =
                                            if (accumulatedSeekMs == 0L || step > 0L == accumulatedSeekMs > 0L) {
                                                // The first tap reset the total to 0, so the second
                                                // tap gives one step and a third quick tap on the
                                                // same side gives two steps.
                                                accumulatedSeekMs + step
                                            } else {
                                                step
                                            }
                                        // Both the single step and the running total are reported.
                                        onDoubleTapSeek(step, accumulatedSeekMs)
                                    } else {
                                        lastTapAtMs = now
                                        lastTapZone = zone
                                        // A tap that is not a double restarts the chain, so the
                                        // next double begins again at one step.
                                        accumulatedSeekMs = 0L
                                        if (zone == PlayerTapZone.CENTER) {
                                            onSingleTap()
                                        } else {
                                            // Cancelling the earlier pending job keeps at most one
                                            // delayed onSingleTap waiting.
                                            singleTapJob?.cancel()
                                            singleTapJob =
                                                scope.launch {
                                                    // A side single tap waits 320 ms so that a second
                                                    // tap can cancel it and seek instead.
                                                    delay(320L)
                                                    onSingleTap()
                                                }
                                        }
                                    }
                                }
                            }
                            // Every lift of the tracked finger ends the gesture, whichever branch
                            // ran.
                            break
                        }
                        val delta = change.positionChange()
                        // Events in which the finger did not move are skipped and do not count
                        // toward slop.
                        if (delta == Offset.Zero) continue
                        dragAccum += delta
                        // The axis is chosen once, when the accumulated movement on either axis
                        // exceeds touchSlop.
                        if (axis == DragGestureAxis.NONE && (abs(dragAccum.x) > touchSlop || abs(dragAccum.y) > touchSlop)) {
                            longPressJob.cancel()
                            if (speedBoostActive) {
                                speedBoostActive = false
                                onSpeedBoostChanged(false)
                            }
                            axis =
                                if (abs(dragAccum.x) > abs(dragAccum.y) * 1.15f) {
                                    // If scrubbing is refused for this duration, the gesture
                                    // becomes IGNORED and sends nothing until lift.
                                    if (PlayerGestureMath.canHorizontalScrub(getDurationMs())) {
                                        scrubStartPositionMs = getPositionMs()
                                        scrubPendingTargetMs = scrubStartPositionMs
                                        DragGestureAxis.SCRUB
                                    } else {
                                        DragGestureAxis.IGNORED
                                    }
                                } else {
                                    // The half where the finger went down decides the axis: the
                                    // left half controls brightness and the right half controls
                                    // volume. Each value is read again at lock time.
                                    if (downPos.x < 0.5f * w) {
                                        brightness = getBrightness()
                                        DragGestureAxis.BRIGHTNESS
                                    } else {
                                        combinedVolume = getCombinedVolume()
                                        DragGestureAxis.VOLUME
                                    }
                                }
                        }
                        when (axis) {
                            DragGestureAxis.BRIGHTNESS -> {
                                // Dragging up is negative y and raises brightness. A drag of 0.65
                                // of the height changes it by 1.0 before clamping; with h = 1000,
                                // 65 px up adds 0.1.
                                val brightnessDelta = -delta.y / (0.65f * h)
                                brightness =
                                    PlayerGestureMath.clampBrightness(brightness, brightnessDelta)
                                onBrightnessChanged(brightness)
                                change.consume()
                            }
                            DragGestureAxis.VOLUME -> {
                                // Volume is more sensitive than brightness: with h = 1000, 45 px
                                // up adds 0.1 before clampVolumeAndBoost.
                                val volumeDelta = -delta.y / (0.45f * h)
                                combinedVolume =
                                    PlayerGestureMath.clampVolumeAndBoost(combinedVolume, volumeDelta)
                                onCombinedVolumeChanged(combinedVolume)
                                change.consume()
                            }
                            DragGestureAxis.SCRUB -> {
                                val duration = getDurationMs()
                                // The target is recomputed from the start position using the total
                                // drag since down, slop included. For example, 250 px on a 1000 px
                                // width gives 0.25.
                                val dragFraction = dragAccum.x / w
                                scrubPendingTargetMs =
                                    PlayerGestureMath.computeHorizontalScrubTargetMs(
                                        scrubStartPositionMs,
                                        duration,
                                        dragFraction,
                                    )
                                // The second argument is the offset from the start position and is
                                // negative when scrubbing backward.
                                onHorizontalScrubPreview(scrubPendingTargetMs, scrubPendingTargetMs - scrubStartPositionMs)
                                change.consume()
                            }
                            else -> {}
                        }
                    } while (true)
                } finally {
                    // The finally block also runs when the gesture coroutine is cancelled. Normal
                    // paths clear the flag before this point, so the boost is reported off only
                    // once.
                    longPressJob.cancel()
                    if (speedBoostActive) {
                        onSpeedBoostChanged(false)
                    }
                }
            }
        }
}

package com.evnovia.app.core.ui.focus

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaMotion
import com.evnovia.app.core.designsystem.LocalSeemaShapes

/**
 * The single focus treatment for interactive elements. The same code path is used for D-pad,
 * mouse, click, and tap activation.
 *
 * - Focus ring: a strong accent outer ring plus an `onAccent` inner halo (visible on any poster).
 * - Scale: a gentle 1.0 -> ~1.04 growth (disabled when motion is off).
 * - zIndex +1: the focused card sits above neighbours so the ring isn't clipped.
 * - `onFocused` runs only on the false->true focus transition.
 *
 * Provide a [shape] matching the element; defaults to the theme's button shape.
 */
fun Modifier.seemaFocusable(
    enabled: Boolean = true,
    shape: Shape? = null,
    focusScale: Float = 1.04f,
    ringWidth: Dp = 2.5.dp,
    onFocused: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = composed {
    // composed gives each call site its own remembered focus state and interaction source, and
    // reads the theme at that site.
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val motion = LocalSeemaMotion.current
    val resolvedShape = shape ?: shapes.buttonShape

    // Mirrors the last onFocusChanged result; used both for the visuals and to detect a focus
    // gain.
    var focused by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    // With motion off the target stays 1f and the duration is 0, so the scale never animates.
    val scale by animateFloatAsState(
        targetValue = if (focused && motion.enabled) focusScale else 1f,
        animationSpec = tween(durationMillis = if (motion.enabled) 140 else 0),
        label = "seema_focus_scale",
    )

    // Transparent rather than dropped, so the modifier chain is the same whether or not focused.
    val ringColor = if (focused) colors.accent else Color.Transparent
    val innerHalo = if (focused) colors.onAccent.copy(alpha = 0.42f) else Color.Transparent

    // scale comes before the borders so the ring grows with the element.
    this
        .zIndex(if (focused) 1f else 0f)
        .scale(scale)
        .border(ringWidth, ringColor, resolvedShape)
        .border(1.dp, innerHalo, resolvedShape)
        .onFocusChanged { state ->
            val nowFocused = state.isFocused
            // Compared before the update, so repeated callbacks while already focused don't call
            // onFocused again.
            if (nowFocused && !focused) onFocused?.invoke()
            focused = nowFocused
        }
        .combinedClickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
            onLongClick = onLongClick,
            onClick = onClick,
        )
}

/** Convenience: a remembered [FocusMemoryRegistry] for a screen/session. */
@Composable
fun rememberFocusMemoryRegistry(): FocusMemoryRegistry = remember { FocusMemoryRegistry() }

/*
 * Translates horizontal D-pad presses into moves between a navigation rail and its content,
 * mirroring the direction in right-to-left layouts. Compose keys are first narrowed by
 * mapComposeKey, then passed to fromRail or fromContentStartEdge, depending on where focus sits.
 */
package com.evnovia.app.core.ui.focus

import androidx.compose.ui.input.key.Key

object RailNavigationDirection {
    /** LTR: Right enters content. RTL: Left enters content. */
    fun fromRail(key: DpadHorizontalKey, isRtl: Boolean): RailBridgeAction = when {
        isRtl && key == DpadHorizontalKey.Left -> RailBridgeAction.EnterContent
        !isRtl && key == DpadHorizontalKey.Right -> RailBridgeAction.EnterContent
        else -> RailBridgeAction.None
    }

    /** LTR: Left returns to rail. RTL: Right returns to rail. */
    fun fromContentStartEdge(key: DpadHorizontalKey, isRtl: Boolean): RailBridgeAction = when {
        isRtl && key == DpadHorizontalKey.Right -> RailBridgeAction.ReturnToRail
        !isRtl && key == DpadHorizontalKey.Left -> RailBridgeAction.ReturnToRail
        else -> RailBridgeAction.None
    }

    /**
     * Any key that is not a horizontal direction yields null, so callers can skip it.
     */
    fun mapComposeKey(key: Key): DpadHorizontalKey? = when (key) {
        Key.DirectionLeft -> DpadHorizontalKey.Left
        Key.DirectionRight -> DpadHorizontalKey.Right
        else -> null
    }
}

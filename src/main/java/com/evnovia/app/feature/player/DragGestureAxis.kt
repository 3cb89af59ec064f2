/*
 * Names which setting a drag controls, or none or ignored.
 */
package com.evnovia.app.feature.player

internal enum class DragGestureAxis {
    NONE,
    BRIGHTNESS,
    VOLUME,
    SCRUB,
    PINCH,
    IGNORED
}

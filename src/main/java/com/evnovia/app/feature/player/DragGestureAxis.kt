package com.evnovia.app.feature.player

/**
 * The control a drag gesture is classified into.
 */
private enum class DragGestureAxis {
    NONE,
    BRIGHTNESS,
    VOLUME,
    SCRUB,
    PINCH,
    IGNORED
}

/*
 * Names three horizontal tap zones: left, center and right.
 */
package com.evnovia.app.feature.player

enum class PlayerTapZone {
    LEFT,
    CENTER,
    RIGHT,
}

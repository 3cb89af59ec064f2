/*
 * Describes one video track by group and track index, pixel size and selection.
 */
package com.evnovia.app.feature.player

data class DiscoveredVideoTrack(
    val groupIndex: Int,
    val trackIndex: Int,
    val widthPx: Int,
    val heightPx: Int,
    val isSelected: Boolean,
)

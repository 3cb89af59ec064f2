/*
 * One audio track option for the player; language may be null and isSelected defaults to false.
 */
package com.evnovia.app.feature.player

data class AudioTrackOption(
    val id: String,
    val label: String,
    val language: String?,
    val groupIndex: Int,
    val trackIndex: Int,
    val isSelected: Boolean = false,
)

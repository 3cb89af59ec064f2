/*
 * Holds one selectable video quality choice, either automatic or a specific track located by group
 * and track indices (both -1 unless given), with an optional target stream link.
 */
package com.evnovia.app.feature.player

import com.evnovia.app.core.provider.model.ProviderStreamLink

data class VideoQualityTrackOption(
    val id: String,
    val label: String,
    val heightPx: Int,
    val groupIndex: Int = -1,
    val trackIndex: Int = -1,
    val targetLink: ProviderStreamLink? = null,
    val isAuto: Boolean = false,
    val isSelected: Boolean = false,
)

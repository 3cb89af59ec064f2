/*
 * Immutable subtitle choice where externalTrack, groupIndex and trackIndex default to null and
 * isSelected to false; data class equality compares every field.
 */
package com.evnovia.app.feature.player

import com.evnovia.app.core.provider.model.ProviderSubtitleTrack

data class SubtitleTrackOption(
    val id: String,
    val label: String,
    val language: String?,
    val source: SubtitleTrackSource,
    val externalTrack: ProviderSubtitleTrack? = null,
    val groupIndex: Int? = null,
    val trackIndex: Int? = null,
    val isSelected: Boolean = false,
)

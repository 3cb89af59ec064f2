/*
 * Describes the subtitles to attach: provider tracks with the chosen track's URL, and an optional
 * local shifted file with its MIME type, language and label.
 */
package com.evnovia.app.core.player.engine

import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import java.io.File

data class ActiveSubtitleMediaSpec(
    val externalTracks: List<ProviderSubtitleTrack> = emptyList(),
    val selectedExternalTrackUrl: String? = null,
    val localShiftedFile: File? = null,
    val localShiftedMimeType: String? = null,
    val localShiftedLanguage: String? = null,
    val localShiftedLabel: String? = null
)

/*
 * Serializable bundle of stream links and subtitle tracks, each list empty when omitted.
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

@Serializable
data class ProviderStreamBundle(
    val links: List<ProviderStreamLink> = emptyList(),
    val subtitles: List<ProviderSubtitleTrack> = emptyList()
)

/*
 * Describes one playable stream URL, with optional source, server, quality, type, header, dub,
 * subtitle and ranking details that all have defaults, so only url must be supplied.
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer here, so when decoding, any missing key except url
 * takes its default, and the quality, streamType and subtitles types need serializers of their
 * own.
 */
@Serializable
data class ProviderStreamLink(
    val url: String,
    val sourceId: String = "",
    val sourceKey: String = "",
    val sourceDisplayName: String = "",
    val serverName: String = "",
    val quality: ProviderStreamQuality = ProviderStreamQuality.UNKNOWN,
    val streamType: ProviderStreamType = ProviderStreamType.UNKNOWN,
    val headers: Map<String, String> = emptyMap(),
    val isDubbed: Boolean = false,
    val subtitles: List<ProviderSubtitleTrack> = emptyList(),
    val sourcePriorityWeight: Double = 1.0,
    val isOriginLanguageMatch: Boolean = false,
    val qualityLabel: String? = null
)

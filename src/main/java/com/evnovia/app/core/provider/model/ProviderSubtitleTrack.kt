/*
 * Serializable record of one subtitle track; format is "vtt" unless given.
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

@Serializable
data class ProviderSubtitleTrack(
    val url: String,
    val language: String,
    val label: String,
    val format: String = "vtt",
)

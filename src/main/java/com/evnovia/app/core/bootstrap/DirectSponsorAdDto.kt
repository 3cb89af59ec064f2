package com.evnovia.app.core.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A published direct-sponsor video ad. Only id, title and video_url are
 * required; the remaining fields fall back to their defaults when absent.
 */
@Serializable
data class DirectSponsorAdDto(
    val id: String,
    val title: String,
    @SerialName("video_url") val videoUrl: String,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("click_url") val clickUrl: String? = null,
    @SerialName("duration_seconds") val durationSeconds: Int = 15,
    @SerialName("skip_after_seconds") val skipAfterSeconds: Int = 5,
    @SerialName("target_platforms") val targetPlatforms: List<String> = emptyList(),
    val weight: Int = 1,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
)

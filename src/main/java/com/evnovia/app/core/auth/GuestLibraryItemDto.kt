/*
 * Describes one guest library entry as stored on the device and sent as JSON with snake_case keys,
 * including favorite, subscription and episode-count flags.
 */
package com.evnovia.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only canonicalId, mediaType and updatedAt lack defaults, so JSON without them cannot be decoded.
 */
@Serializable
data class GuestLibraryItemDto(
    @SerialName("canonical_id")
    val canonicalId: String,
    @SerialName("media_type")
    val mediaType: String,
    @SerialName("title_snapshot")
    val titleSnapshot: String? = null,
    @SerialName("poster_snapshot")
    val posterSnapshot: String? = null,
    @SerialName("watch_type")
    val watchType: String = "none",
    @SerialName("is_favorite")
    val isFavorite: Boolean = false,
    @SerialName("is_subscribed")
    val isSubscribed: Boolean = false,
    @SerialName("last_seen_episode_count")
    val lastSeenEpisodeCount: Int = 0,
    @SerialName("updated_at")
    val updatedAt: String
) {
    /**
     * Keys entries by canonicalId alone.
     */
    fun uniqueKey(): String = canonicalId
}

package com.evnovia.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One watch-progress entry, per title and episode (season and episode are 0 for a movie).
 * Progress fields have no defaults, so they are always sent to merge_guest_state.
 */
@Serializable
data class GuestHistoryItemDto(
    @SerialName("canonical_id")
    val canonicalId: String,
    @SerialName("media_type")
    val mediaType: String,
    @SerialName("title_snapshot")
    val titleSnapshot: String? = null,
    @SerialName("poster_snapshot")
    val posterSnapshot: String? = null,
    @SerialName("season_number")
    val seasonNumber: Int,
    @SerialName("episode_number")
    val episodeNumber: Int,
    @SerialName("position_ms")
    val positionMs: Long,
    @SerialName("duration_ms")
    val durationMs: Long,
    @SerialName("is_watched")
    val isWatched: Boolean,
    @SerialName("last_source_id")
    val lastSourceId: String? = null,
    @SerialName("updated_at")
    val updatedAt: String
) {
    /**
     * "canonicalId::season::episode", the key removeHistoryItem and the cloud delete parse.
     */
    fun uniqueKey(): String = "$canonicalId::$seasonNumber::$episodeNumber"
}

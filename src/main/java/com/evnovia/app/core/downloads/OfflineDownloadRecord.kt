package com.evnovia.app.core.downloads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Persistable metadata for an in-app offline download.
 * [headers] holds the request headers used when fetching [streamUrl].
 */
@Serializable
data class OfflineDownloadRecord(
    @SerialName("download_id") val downloadId: String,
    @SerialName("canonical_id") val canonicalId: String,
    @SerialName("media_type") val mediaType: String = "movie",
    @SerialName("title_ar") val titleAr: String,
    @SerialName("title_en") val titleEn: String,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("backdrop_url") val backdropUrl: String? = null,
    @SerialName("season_number") val seasonNumber: Int = 0,
    @SerialName("episode_number") val episodeNumber: Int = 0,
    @SerialName("episode_title") val episodeTitle: String? = null,
    @SerialName("stream_url") val streamUrl: String,
    @SerialName("stream_type") val streamTypeWire: String = "MP4",
    @SerialName("quality_label") val qualityLabel: String = "HD",
    @SerialName("headers") val headers: Map<String, String> = emptyMap(),
    @SerialName("local_subtitle_path") val localSubtitlePath: String? = null,
    @SerialName("subtitle_label") val subtitleLabel: String? = null,
    @SerialName("created_at_ms") val createdAtEpochMs: Long = 0L,
)

/*
 * Maps loose media-type strings from providers onto four categories, while SerialName fixes each
 * category's serialized form to match its wireValue.
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SeemaMediaType(val wireValue: String) {
    @SerialName("movie") MOVIE("movie"),
    @SerialName("tv") TV("tv"),
    @SerialName("anime") ANIME("anime"),
    @SerialName("live") LIVE("live");

    companion object {
        /**
         * Input is trimmed and lowercased, so " Series " gives TV; null, blank or unlisted values
         * return fallback, which defaults to MOVIE.
         */
        fun fromWire(raw: String?, fallback: SeemaMediaType = MOVIE): SeemaMediaType {
            return when (raw?.trim()?.lowercase()) {
                "movie", "film", "films" -> MOVIE
                "tv", "tvseries", "series", "show", "drama", "turkish", "ramadan" -> TV
                "anime", "ova", "cartoon" -> ANIME
                "live", "livetv", "channel", "channels", "iptv" -> LIVE
                else -> fallback
            }
        }

        /**
         * Accepts fewer aliases than fromWire: "turkish", "ramadan" and "cartoon" yield null here
         * instead of TV or ANIME.
         */
        fun fromWireOrNull(raw: String?): SeemaMediaType? =
            when (raw?.trim()?.lowercase()) {
                "movie", "film", "films" -> MOVIE
                "tv", "tvseries", "series", "show", "drama" -> TV
                "anime", "ova" -> ANIME
                "live", "livetv", "channel", "channels", "iptv" -> LIVE
                else -> null
            }
    }
}

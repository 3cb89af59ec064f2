/*
 * Classifies a stream as HLS, DASH, MP4, MKV or UNKNOWN, first from an explicit format or MIME
 * hint and otherwise from the URL path; sortRank then ranks HLS highest.
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

@Serializable
enum class ProviderStreamType(val sortRank: Int) {
    HLS(40),
    DASH(30),
    MP4(20),
    MKV(15),
    UNKNOWN(10);

    companion object {

        fun detect(url: String, explicitHint: String? = null): ProviderStreamType {
            val hint = explicitHint?.trim()?.lowercase()
            // An unrecognised or null hint falls through to URL inspection rather than returning
            // UNKNOWN.
            when (hint) {
                "hls", "m3u8", "application/x-mpegurl", "application/vnd.apple.mpegurl" -> return HLS
                "dash", "mpd", "application/dash+xml" -> return DASH
                "mp4", "video/mp4" -> return MP4
                "mkv", "video/x-matroska" -> return MKV
            }

            // Query and fragment are cut first, so "a.MP4?x=1#t" becomes "a.mp4" and still matches
            // MP4.
            val path = url.substringBefore('?').substringBefore('#').lowercase()
            return when {
                path.endsWith(".m3u8") || path.endsWith(".m3u") || path.contains("/hls/") -> HLS
                path.endsWith(".mpd") || path.contains("/dash/") -> DASH
                path.endsWith(".mp4") -> MP4
                path.endsWith(".mkv") -> MKV
                else -> UNKNOWN
            }
        }
    }
}

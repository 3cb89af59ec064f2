/*
 * build picks the URI, the data source factory and the subtitle configurations, then hands one
 * MediaItem to Media3's DefaultMediaSourceFactory. The factory chooses the source type from the
 * MIME hint or the URI, and it loads the side-loaded subtitles through the same data source
 * factory. subtitleMimeType and the stream MIME mapping hold no state.
 */
package com.evnovia.app.core.player.engine

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderStreamType
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Builds the player's media source for one link: the stream through the hardened data sources of
 * [SeemaPlayerHttpFactory] with the link's headers (or the offline cache), and the external and
 * local shifted subtitle tracks of an [ActiveSubtitleMediaSpec] as side-loaded tracks.
 */
@Singleton
class SeemaMediaSourceBuilder @Inject constructor(
    private val playerHttpFactory: SeemaPlayerHttpFactory,
) {
    /**
     * When an offline factory is given, it serves both the stream and the subtitle files, and
     * link.headers are not used.
     */
    fun build(
        context: Context,
        link: ProviderStreamLink,
        subtitles: ActiveSubtitleMediaSpec = ActiveSubtitleMediaSpec(),
        offlineDataSourceFactory: DataSource.Factory? = null,
    ): MediaSource {
        // Offline links are cache keys, not network URLs, so only online ones go through the policy.
        val uri = if (offlineDataSourceFactory != null) link.url else playerHttpFactory.validateStreamUrl(link.url).toString()
        val dataSourceFactory = offlineDataSourceFactory
            ?: playerHttpFactory.createDataSourceFactory(context, link.headers)
        // External tracks come first and the local shifted file last. Each track's id is its URL,
        // so a selection can be matched back to the track it came from.
        val configurations = buildList {
            subtitles.externalTracks.forEach { track ->
                add(
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.url))
                        .setId(track.url)
                        .setMimeType(subtitleMimeType(track.format))
                        .setLanguage(track.language)
                        .setLabel(track.label)
                        .setSelectionFlags(if (track.url == subtitles.selectedExternalTrackUrl) C.SELECTION_FLAG_DEFAULT else 0)
                        .build(),
                )
            }
            // The local shifted file replaces the selected track, so it is the default one.
            subtitles.localShiftedFile?.let { file ->
                add(
                    MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(file))
                        .setId(Uri.fromFile(file).toString())
                        .setMimeType(subtitles.localShiftedMimeType ?: subtitleMimeType(file.extension))
                        .setLanguage(subtitles.localShiftedLanguage)
                        .setLabel(subtitles.localShiftedLabel)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build(),
                )
            }
        }
        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .setMimeType(streamMimeType(link))
            .setSubtitleConfigurations(configurations)
            .build()
        return DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem)
    }

    companion object {
        /**
         * Case and surrounding spaces are ignored. Unknown or null formats fall back to WebVTT,
         * e.g. " SRT " gives SubRip and "vtt" or null gives VTT.
         */
        fun subtitleMimeType(format: String?): String = when (format?.trim()?.lowercase()) {
            "srt", "subrip" -> MimeTypes.APPLICATION_SUBRIP
            "ass", "ssa" -> MimeTypes.TEXT_SSA
            "ttml", "dfxp" -> MimeTypes.APPLICATION_TTML
            else -> MimeTypes.TEXT_VTT
        }

        /**
         * The link's stated type is used unless it is UNKNOWN, in which case the type is detected
         * from the URL. Anything other than HLS or DASH gets no MIME, so Media3 infers the format
         * from the URI.
         */
        private fun streamMimeType(link: ProviderStreamLink): String? = when (link.streamType.takeIf { it != ProviderStreamType.UNKNOWN } ?: ProviderStreamType.detect(link.url)) {
            ProviderStreamType.HLS -> MimeTypes.APPLICATION_M3U8
            ProviderStreamType.DASH -> MimeTypes.APPLICATION_MPD
            else -> null
        }
    }
}

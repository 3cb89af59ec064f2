package com.evnovia.app.feature.player

import com.evnovia.app.core.player.subtitles.SanitizedSubtitleResult
import com.evnovia.app.core.player.subtitles.SubtitleOffsetEngine
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import java.io.File

private class LocalSubtitleFileLoader(
    private val viewModel: PlayerViewModel,
    private val track: ProviderSubtitleTrack,
    private val result: SanitizedSubtitleResult,
) {
    /**
     * Writes the sanitized content with zero offset. Any write failure yields null instead of
     * throwing, so callers must handle no file.
     */
    suspend fun load(): File? = runCatching {
        SubtitleOffsetEngine.writeShiftedSubtitleFile(
            viewModel.appContext.cacheDir,
            track.url,
            result.cleanContent,
            0L,
            result.format
        )
    }.getOrNull()
}

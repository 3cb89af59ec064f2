package com.evnovia.app.feature.player

import com.evnovia.app.core.player.subtitles.SubtitleFormat
import com.evnovia.app.core.player.subtitles.SubtitleOffsetEngine
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import java.io.File

private class SubtitleFileWriter(
    private val viewModel: PlayerViewModel,
    private val activeTrack: ProviderSubtitleTrack,
    private val shifted: String,
    private val targetOffsetMs: Long,
    private val format: SubtitleFormat,
) {
    /**
     * Writes the shifted text with its offset under the app cache directory. Write exceptions
     * propagate, unlike LocalSubtitleFileLoader, which returns null.
     */
    suspend fun load(): File = viewModel.appContext.let { context ->
        SubtitleOffsetEngine.writeShiftedSubtitleFile(
            context.cacheDir,
            activeTrack.url,
            shifted,
            targetOffsetMs,
            format
        )
    }
}

package com.evnovia.app.core.player.subtitles

import com.evnovia.app.core.provider.net.ProviderHttpResponse

// Response bodies are capped at 2 MiB.
internal suspend fun OnlineSubtitleRepository.fetchSeemaSubtitlesEdgeResponse(
    requestUrl: String,
): ProviderHttpResponse = httpClient.getText(
    requestUrl,
    maxBytes = 2 * 1024 * 1024,
)

package com.evnovia.app.core.downloads

import android.net.Uri

/**
 * Adapter that exposes [SeemaDownloadRepository.resolveHeadersForUri] as a
 * `(Uri) -> Map<String, String>` function.
 */
internal class UriHeadersResolver(
    private val repository: SeemaDownloadRepository,
) : (Uri) -> Map<String, String> {
    /**
     * Looks up on every call rather than capturing a header map up front.
     */
    override fun invoke(uri: Uri): Map<String, String> = repository.resolveHeadersForUri(uri)
}

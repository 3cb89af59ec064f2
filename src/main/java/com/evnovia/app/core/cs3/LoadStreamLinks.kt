/*
 * Turns the wrapped API's callback-based link loading into items sent on a channel, mapping each
 * extractor link and subtitle as it arrives. Subtitles are de-duplicated by URL and collected.
 * Links are de-duplicated by URL plus Referer and are sent with the subtitles collected so far.
 * When a new subtitle arrives after a link has gone out, the last link is sent again with the
 * larger list. The caller owns all the shared state, so it can read the counters and the last link
 * after loading ends.
 */
package com.evnovia.app.core.cs3

import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import kotlinx.coroutines.channels.SendChannel
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal suspend fun Cs3MainApiAdapter.loadStreamLinks(
    episodeRef: ProviderEpisodeRef,
    seenSubUrls: MutableSet<String>,
    collectedSubtitles: MutableList<ProviderSubtitleTrack>,
    lastEmittedLink: AtomicReference<ProviderStreamLink?>,
    emittedSubsCount: AtomicInteger,
    sendChannel: SendChannel<ProviderStreamLink>,
    seenLinkKeys: MutableSet<Pair<String, String>>,
    emittedCount: AtomicInteger
): Boolean {
    val data = episodeRef.externalUrl
    // A subtitle that maps to null is dropped, and seenSubUrls.add returns false for a URL already
    // seen, so repeats are skipped.
    val safeSubCallback: (SubtitleFile) -> Unit = { sub ->
        val mapped = mapSingleSubtitle(sub)
        if (mapped != null && seenSubUrls.add(mapped.url)) {
            // The add and the copy share one lock, so the snapshot cannot interleave with a link
            // callback reading the same list.
            val latestSubs = synchronized(collectedSubtitles) {
                collectedSubtitles.add(mapped)
                collectedSubtitles.toList()
            }
            // A link may already have been emitted before this subtitle arrived.
            // Re-emit that link with the updated subtitle list.
            val last = lastEmittedLink.get()
            // emittedSubsCount is the number of subtitles the last sent link carried. If a link
            // went out with 2 and a third arrives, 3 > 2, so the link is resent with 3 and the
            // count becomes 3.
            if (last != null && latestSubs.size > emittedSubsCount.get()) {
                emittedSubsCount.set(latestSubs.size)
                // trySend does not suspend, and its result is ignored, so an item the channel
                // refuses is silently lost.
                sendChannel.trySend(last.copy(subtitles = latestSubs))
            }
        }
    }
    val safeLinkCallback: (ExtractorLink) -> Unit = { link ->
        val subSnapshot = synchronized(collectedSubtitles) { collectedSubtitles.toList() }
        val providerLink = mapSingleExtractorLink(link, subSnapshot)
        
        if (providerLink != null) {
            // Only deduplicate by URL and the actual Referer value provided by the CS3 extension.
            val effectiveReferer = providerLink.headers.entries
                .firstOrNull { it.key.equals("Referer", ignoreCase = true) }
                ?.value
                .orEmpty()
            // The header name is matched without regard to case, so the same URL with two
            // different Referer values counts as two links.
            val key = providerLink.url to effectiveReferer
            
            if (seenLinkKeys.add(key)) {
                emittedCount.incrementAndGet()
                lastEmittedLink.set(providerLink)
                // Recording the snapshot size here makes a later subtitle trigger a resend only
                // when the list has grown past what this link already carries.
                emittedSubsCount.set(subSnapshot.size)
                sendChannel.trySend(providerLink)
            }
        }
    }

    // Both callbacks may run during this call, and the wrapped API's Boolean is returned
    // unchanged.
    return mainApi.loadLinks(
        data = data,
        isCasting = false,
        subtitleCallback = safeSubCallback,
        callback = safeLinkCallback
    )
}

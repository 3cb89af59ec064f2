/*
 * Exposes link loading as a cold Flow. Each collection creates fresh de-dup sets, a subtitle list
 * and counters, then runs loadStreamLinks under a time limit with the flow's own channel.
 * Cancellation is always rethrown. Other failures are logged, and rethrown only if no link was
 * sent. After loading ends or times out, the last link is resent if later subtitles are missing
 * from it, and a run with no links is logged.
 */
package com.evnovia.app.core.cs3

import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withTimeoutOrNull
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal suspend fun Cs3MainApiAdapter.streamLinks(
    timeoutMs: Long,
    episodeRef: ProviderEpisodeRef,
): Flow<ProviderStreamLink> = channelFlow {
    // Thread-safe state shared by the link and subtitle callbacks, which may run concurrently
    val emittedCount = AtomicInteger(0)
    val seenLinkKeys = Collections.synchronizedSet<Pair<String, String>>(HashSet())
    val collectedSubtitles = Collections.synchronizedList<ProviderSubtitleTrack>(ArrayList())
    val seenSubUrls = Collections.synchronizedSet<String>(HashSet())
    
    // Last emitted link and its subtitle count, used for subtitle backfill
    val lastEmittedLink = AtomicReference<ProviderStreamLink?>(null)
    val emittedSubsCount = AtomicInteger(0)

    try {
        // On timeout this yields null instead of throwing, so a slow load simply ends with
        // whatever was already sent. The Boolean result is discarded.
        withTimeoutOrNull(timeoutMs) {
            loadStreamLinks(episodeRef, seenSubUrls, collectedSubtitles, lastEmittedLink, emittedSubsCount, this@channelFlow, seenLinkKeys, emittedCount)
        }
    } catch (error: CancellationException) {
        // Rethrowing keeps cancellation of the collector working instead of letting the catch-all
        // below swallow it.
        throw error
    } catch (error: Throwable) {
        Cs3MainApiAdapter.logCs3Diag("streamLinks(${internalName}) failed for ${episodeRef.externalUrl.take(120)}", error)
        // If at least one link was sent, the error is only logged and the collector keeps the
        // partial result.
        if (emittedCount.get() == 0) {
            throw error
        }
    }
    
    // Final subtitle backfill in case subtitles were extracted after all links
    val latestSubs = synchronized(collectedSubtitles) { collectedSubtitles.toList() }
    val finalLastLink = lastEmittedLink.get()
    // For example, if the last link went out with 1 subtitle and 2 more arrived afterwards, 3 > 1,
    // so it is sent once more with all 3.
    if (finalLastLink != null && latestSubs.size > emittedSubsCount.get()) {
        trySend(finalLastLink.copy(subtitles = latestSubs))
    }

    if (emittedCount.get() == 0) {
        Cs3MainApiAdapter.logCs3Diag("streamLinks(${internalName}) returned 0 links for ${episodeRef.externalUrl.take(120)}", null)
    }
}

/*
 * Both passes send colliding links through mergeDuplicatePair, which keeps the better-ranked link
 * and folds the loser's subtitles and blank labels into it, so one survivor can carry data from
 * several inputs. Failed URLs go through the same key function as the links, so a failed URL
 * blocks a link even when the two are written differently. The comparator chain below is built
 * once and shared. Only its last step is used directly, as the tie-breaker when the rank
 * comparator calls two links equal.
 */
package com.evnovia.app.feature.player

import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderStreamQuality
import com.evnovia.app.core.provider.model.ProviderStreamType
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import java.net.URI
import java.util.Locale

/**
 * Deduplicates stream links, first by normalized URL and then by host/quality/type signature,
 * and returns the survivors ranked for the preferred playback quality.
 */
object PlayerStreamDeduplicator {
    private data class HostQualitySignature(
        val host: String,
        val quality: ProviderStreamQuality,
        val streamType: ProviderStreamType,
    )

    /**
     * Each comparator extends the one before it, so tieWinnerComparator checks in this order:
     * higher source weight, richer labels, more subtitles, more headers, then server name and URL
     * ascending.
     */
    private val weightComparator =
        compareByDescending<ProviderStreamLink> { it.sourcePriorityWeight }

    private val richnessComparator =
        weightComparator
            .then(compareByDescending { labelRichnessScore(it) })

    private val subtitleCountComparator =
        richnessComparator
            .then(compareByDescending { it.subtitles.size })

    private val headerCountComparator =
        subtitleCountComparator
            .then(compareByDescending { it.headers.size })

    private val serverNameComparator =
        headerCountComparator
            .then(compareBy { it.serverName })

    // Decides the winner when the rank comparator considers two duplicates equal.
    private val tieWinnerComparator =
        serverNameComparator
            .then(compareBy { it.url })

    fun deduplicateAndRank(
        links: Collection<ProviderStreamLink>,
        failedUrls: Set<String> = emptySet(),
        preferredQuality: PreferredPlaybackQuality = PreferredPlaybackQuality.AUTO,
    ): List<ProviderStreamLink> {
        if (links.isEmpty()) return emptyList()
        // Links that compare lower rank better: the final ascending sort puts them first, and
        // mergeDuplicatePair treats a negative result as a win for its first argument.
        val rankComparator = UnifiedCatalogClient.streamRankComparator(preferredQuality)
        val blocked =
            if (failedUrls.isEmpty()) {
                emptySet()
            } else {
                // A capacity of twice the input size keeps the set below the default load factor,
                // so it does not resize while filling.
                failedUrls.mapTo(HashSet(failedUrls.size * 2)) { url ->
                    UnifiedCatalogClient.normalizeStreamUrlKey(url)
                }
            }
        val byUrl = LinkedHashMap<String, ProviderStreamLink>(links.size)
        for (link in links) {
            val key = UnifiedCatalogClient.normalizeStreamUrlKey(link.url)
            // A link whose URL normalizes to an empty key is dropped, as is any link that matches
            // a failed URL.
            if (key.isEmpty() || key in blocked) continue
            val existing = byUrl[key]
            // On a full tie the entry already in the map is passed first and kept, so input order
            // decides only exact ties.
            byUrl[key] =
                if (existing == null) {
                    link
                } else {
                    mergeDuplicatePair(existing, link, rankComparator)
                }
        }
        if (byUrl.isEmpty()) return emptyList()
        // This pass groups links that already have unique URLs but share host, quality and stream
        // type.
        val bySignature = LinkedHashMap<HostQualitySignature, ProviderStreamLink>(byUrl.size)
        for (link in byUrl.values) {
            val sig =
                HostQualitySignature(
                    host = extractNormalizedHost(link.url),
                    quality = link.quality,
                    streamType = link.streamType,
                )
            val existing = bySignature[sig]
            bySignature[sig] =
                if (existing == null) {
                    link
                } else {
                    mergeDuplicatePair(existing, link, rankComparator)
                }
        }
        return bySignature.values
            .asSequence()
            .sortedWith(rankComparator)
            .toList()
    }

    internal fun extractNormalizedHost(rawUrl: String): String {
        val trimmed = rawUrl.trim()
        val parsed = runCatching { URI(trimmed).host }.getOrNull()?.takeIf { it.isNotBlank() }
        val host =
            parsed
                ?: trimmed
                    .substringAfter("://", "")
                    .substringBefore('/')
                    .substringBefore('?')
                    .substringBefore('#')
                    .substringBefore(':')
        return host
            .trim()
            .lowercase(Locale.US)
            .removePrefix("www.")
            .ifEmpty { trimmed.lowercase(Locale.US) }
    }

    /**
     * Returns a copy of the winner, and headers and all other fields come from the winner alone.
     * Subtitles are joined winner first and deduplicated by URL, so the winner's entry wins a
     * clash. Blank server or source names fall back to the loser's.
     */
    private fun mergeDuplicatePair(
        a: ProviderStreamLink,
        b: ProviderStreamLink,
        rankComparator: Comparator<ProviderStreamLink> =
            UnifiedCatalogClient.STREAM_RANK_COMPARATOR,
    ): ProviderStreamLink {
        val winner =
            when {
                rankComparator.compare(a, b) < 0 -> a
                rankComparator.compare(a, b) > 0 -> b
                // When both comparators report a tie, a is kept.
                tieWinnerComparator.compare(a, b) <= 0 -> a
                else -> b
            }
        val loser = if (winner === a) b else a
        val mergedSubtitles =
            (winner.subtitles + loser.subtitles).distinctBy { it.url }
        val mergedServerName =
            winner.serverName.ifBlank { loser.serverName }
        val mergedSourceDisplayName =
            winner.sourceDisplayName.ifBlank { loser.sourceDisplayName }
        return winner.copy(
            sourceDisplayName = mergedSourceDisplayName,
            serverName = mergedServerName,
            subtitles = mergedSubtitles,
        )
    }

    /**
     * Scores 0 to 4. A server name that is neither blank nor "unknown" earns 2, plus 1 more if it
     * contains a bullet or has at least six characters, and a non-blank source name earns 1. For
     * example, server "Mirror 1" with a source gives 2+1+1 = 4, and server "unknown" with a source
     * gives 1.
     */
    private fun labelRichnessScore(link: ProviderStreamLink): Int {
        val server = link.serverName.trim()
        val source = link.sourceDisplayName.trim()
        var score = 0
        if (server.isNotEmpty() && !server.equals("unknown", ignoreCase = true)) {
            score += 2
            if (server.contains("•") || server.length >= 6) {
                score += 1
            }
        }
        if (source.isNotEmpty()) {
            score += 1
        }
        return score
    }
}

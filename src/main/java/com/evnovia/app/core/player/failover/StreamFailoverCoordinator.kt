/*
 * Keeps a ranked queue of stream links for one title and decides which link plays next when
 * playback fails, stalls, gets promoted or is picked by hand. The constructor ranks the initial
 * link together with every candidate. Each selection method then reads the same queue, the current
 * link and a map of failed URL keys. A playback failure records its reason and may feed the
 * circuit breaker. It can also report a source whose links have all failed, then returns either a
 * switch that resumes at the last valid position or an exhausted result. Late candidates, quality
 * changes and manual picks change the same queue and current link in place.
 */
package com.evnovia.app.core.player.failover

import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient

class StreamFailoverCoordinator(
    private val canonicalId: String,
    initialSelectedLink: ProviderStreamLink,
    allCandidates: List<ProviderStreamLink>,
    private val circuitBreaker: SourceCircuitBreaker? = null,
    private val onAllSourceLinksFailed: ((canonicalId: String, failedSourceId: String) -> Unit)? = null,
    initialPreferredQuality: PreferredPlaybackQuality = PreferredPlaybackQuality.AUTO
) {
    companion object {
        /**
         * Stalls shorter than this are ignored by onStallDetected: 11999 ms returns null, while
         * 12000 ms is treated as a playback failure.
         */
        const val STALL_FAILOVER_THRESHOLD_MS = 12_000L
    }

    /**
     * After construction the initial link sits first even if it ranks lower, but any later re-sort
     * can move it.
     */
    private val orderedCandidates: MutableList<ProviderStreamLink> = mutableListOf()
    /**
     * Keys are normalized URL keys and values are failure reasons; the linked map keeps the order
     * in which failures were recorded, so the failedUrls snapshot shows that order.
     */
    private val _failedUrls = LinkedHashMap<String, String>()
    /**
     * Source ids already passed to onAllSourceLinksFailed, so each source is reported at most once
     * per coordinator.
     */
    private val reportedFailedSources = HashSet<String>()
    var preferredQuality: PreferredPlaybackQuality = initialPreferredQuality
        private set
    var currentLink: ProviderStreamLink = initialSelectedLink
        private set
    /**
     * Starts at 1 for the initial link and grows by one on every switch; Exhausted reports this
     * count.
     */
    var attemptCount: Int = 1
        private set
    var lastValidPositionMs: Long = 0L
        private set

    init {
        // The initial link is ranked with the candidates so that entries sharing its URL key
        // collapse into one, and the ranked entry for that key replaces the given object when
        // present.
        val initialRanked = UnifiedCatalogClient.deduplicateAndRankStreams(
            buildList {
                add(initialSelectedLink)
                addAll(allCandidates)
            },
            preferredQuality
        )
        val initialKey = normalizeUrlKey(initialSelectedLink.url)
        val firstCandidate =
            initialRanked.firstOrNull { normalizeUrlKey(it.url) == initialKey } ?: initialSelectedLink
        currentLink = firstCandidate
        // The initial link goes first whatever its rank, and every other key follows in ranked
        // order.
        orderedCandidates += firstCandidate
        initialRanked
            .filter { normalizeUrlKey(it.url) != initialKey }
            .forEach { orderedCandidates += it }
    }

    /**
     * Returns a copy, so callers cannot change the queue.
     */
    val candidates: List<ProviderStreamLink>
        get() = orderedCandidates.toList()

    val failedUrls: Map<String, String>
        get() = _failedUrls.toMap()

    fun updatePreferredQuality(quality: PreferredPlaybackQuality) {
        preferredQuality = quality
        // Re-sorts the whole queue, failed links included, and leaves currentLink unchanged.
        orderedCandidates.sortWith(UnifiedCatalogClient.streamRankComparator(quality))
    }

    fun updateLastValidPosition(positionMs: Long) {
        // Zero and negative positions are ignored, so the resume point is never reset to the
        // start.
        if (positionMs > 0L) {
            lastValidPositionMs = positionMs
        }
    }

    fun isUrlFailed(url: String): Boolean {
        return _failedUrls.containsKey(normalizeUrlKey(url))
    }

    /**
     * True when at least one candidate remains that is neither the current stream nor already
     * recorded in [_failedUrls].
     */
    fun hasUntriedCandidates(): Boolean {
        val currentKey = normalizeUrlKey(currentLink.url)
        return orderedCandidates.any { candidate ->
            val key = normalizeUrlKey(candidate.url)
            key != currentKey && key !in _failedUrls
        }
    }

    /**
     * Add late-arriving candidates received while playback is active. New URLs are appended and
     * the queue is re-ranked; an existing candidate with the same URL is patched in place when the
     * new copy brings additional subtitle tracks (the current link is updated as well).
     */
    fun addLateCandidates(newLinks: List<ProviderStreamLink>) {
        if (newLinks.isEmpty()) return
        // Maps each URL key to its queue index so incoming links can be matched without rescanning
        // the queue.
        val indexByKey = HashMap<String, Int>(orderedCandidates.size * 2)
        orderedCandidates.forEachIndexed { index, existing ->
            indexByKey[normalizeUrlKey(existing.url)] = index
        }
        val appended = mutableListOf<ProviderStreamLink>()
        // The new links are deduplicated and ranked among themselves first, and each one is then
        // either appended or merged into its existing entry.
        UnifiedCatalogClient.deduplicateAndRankStreams(newLinks, preferredQuality).forEach { candidate ->
            val candidateKey = normalizeUrlKey(candidate.url)
            val existingIndex = indexByKey[candidateKey]
            when (existingIndex) {
                null -> {
                    // Stores the position the link will have once appended, so its key counts as
                    // known for the rest of the batch; the index holds only until the sort below.
                    indexByKey[candidateKey] = orderedCandidates.size + appended.size
                    appended += candidate
                }
                else -> {
                    if (candidate.subtitles.isNotEmpty()) {
                        val existing = orderedCandidates[existingIndex]
                        val mergedSubtitles = (existing.subtitles + candidate.subtitles).distinctBy { it.url }
                        // Replaces the entry only when the merge adds a subtitle URL: existing [a,
                        // b] plus new [b, c] gives [a, b, c], and 3 > 2 triggers the copy.
                        if (mergedSubtitles.size > existing.subtitles.size) {
                            val updated = existing.copy(subtitles = mergedSubtitles)
                            orderedCandidates[existingIndex] = updated
                            // Keeps currentLink matching the queue entry when its subtitles grow.
                            if (normalizeUrlKey(currentLink.url) == candidateKey) {
                                currentLink = updated
                            }
                        }
                    }
                }
            }
        }
        if (appended.isNotEmpty()) {
            orderedCandidates.addAll(appended)
            // Sorts only when links were appended, so subtitle merges alone keep the order.
            orderedCandidates.sortWith(UnifiedCatalogClient.streamRankComparator(preferredQuality))
        }
    }

    /**
     * Same as [addLateCandidates].
     */
    fun appendCandidates(newLinks: List<ProviderStreamLink>) {
        addLateCandidates(newLinks)
    }

    /**
     * Switch to [target], adding it to the ranked candidate queue if it is not yet tracked.
     * Only succeeds when [target] is not already known-failed and is not the current stream.
     * Returns null if promotion was not possible.
     */
    fun promoteHigherPriorityCandidate(target: ProviderStreamLink): FailoverDecision.SwitchTo? {
        val targetKey = normalizeUrlKey(target.url)
        if (targetKey in _failedUrls) return null
        if (normalizeUrlKey(currentLink.url) == targetKey) return null
        // The display name falls back from server name to source display name to source key.
        val previousServer = currentLink.serverName.ifBlank {
            currentLink.sourceDisplayName.ifBlank { currentLink.sourceKey }
        }
        // Uses the tracked entry for the URL key when there is one; an untracked target is added
        // and the queue re-sorted.
        val resolved = orderedCandidates.firstOrNull { normalizeUrlKey(it.url) == targetKey }
            ?: target.also {
                orderedCandidates += it
                orderedCandidates.sortWith(UnifiedCatalogClient.streamRankComparator(preferredQuality))
            }
        currentLink = resolved
        attemptCount += 1
        return FailoverDecision.SwitchTo(
            nextLink = resolved,
            resumePositionMs = lastValidPositionMs,
            previousServerName = previousServer,
            isManual = false,
        )
    }

    /**
     * When the current link is already marked failed, switch to the best-ranked candidate that
     * has not failed, without recording the current URL as failed again.
     */
    fun tryPromoteUntriedCandidate(): FailoverDecision.SwitchTo? {
        val currentKey = normalizeUrlKey(currentLink.url)
        // Does nothing unless the current link's key is already in the failure map.
        if (currentKey !in _failedUrls) return null
        val failedServer = currentLink.serverName.ifBlank {
            currentLink.sourceDisplayName.ifBlank { currentLink.sourceKey }
        }
        // Sorts afresh because the queue head or a manually added link can be out of rank order.
        val next = orderedCandidates
            .filter { normalizeUrlKey(it.url) !in _failedUrls }
            .sortedWith(UnifiedCatalogClient.streamRankComparator(preferredQuality))
            .firstOrNull() ?: return null
        currentLink = next
        attemptCount += 1
        return FailoverDecision.SwitchTo(
            nextLink = next,
            resumePositionMs = lastValidPositionMs,
            previousServerName = failedServer,
            isManual = false,
        )
    }

    fun onPlaybackFailure(
        reason: String,
        latencyMs: Long? = null,
        httpStatusCode: Int? = null
    ): FailoverDecision {
        // A blank reason becomes a default text, so the failure map and Exhausted always carry a
        // message.
        val cleanReason = reason.trim().ifBlank { "Stream playback failed" }
        val failedLink = currentLink
        val failedKey = normalizeUrlKey(failedLink.url)
        val failedSourceId = failedLink.sourceId.trim()
        val failedServer = failedLink.serverName.ifBlank {
            failedLink.sourceDisplayName.ifBlank { failedLink.sourceKey }
        }

        // Recorded before choosing the next link so the failed one is excluded below; a repeated
        // failure overwrites the earlier reason.
        _failedUrls[failedKey] = cleanReason
        // Links with a blank source id skip the circuit breaker and the exhaustion report.
        if (failedSourceId.isNotEmpty()) {
            circuitBreaker?.recordFailure(
                sourceId = failedSourceId,
                errorMessage = cleanReason,
                latencyMs = latencyMs
            )
            val sourceLinks = orderedCandidates.filter { it.sourceId.trim() == failedSourceId }
            // Example: source S has links A and B in the queue; when A fails S is not exhausted,
            // and when B later fails both are recorded, so the callback fires once for S.
            val sourceFullyExhausted = sourceLinks.isNotEmpty() &&
                sourceLinks.all { normalizeUrlKey(it.url) in _failedUrls }
            if (sourceFullyExhausted && reportedFailedSources.add(failedSourceId)) {
                onAllSourceLinksFailed?.invoke(canonicalId, failedSourceId)
            }
        }

        val candidates = orderedCandidates
            .filter { normalizeUrlKey(it.url) !in _failedUrls }
        if (candidates.isEmpty()) {
            return FailoverDecision.Exhausted(
                attempts = attemptCount,
                lastError = cleanReason
            )
        }

        // Explicit sort, since queue order is not guaranteed to match rank.
        val sortedCandidates = candidates.sortedWith(
            UnifiedCatalogClient.streamRankComparator(preferredQuality)
        )

        // Prefers a link from another source: with S failed and the remaining links [S-link ranked
        // 1, T-link ranked 2], the T-link is chosen; the same source is used only when nothing
        // else remains.
        val preferredNext = if (failedSourceId.isNotEmpty()) {
            sortedCandidates.firstOrNull { it.sourceId.trim() != failedSourceId }
                ?: sortedCandidates.first()
        } else {
            sortedCandidates.first()
        }

        currentLink = preferredNext
        attemptCount += 1
        return FailoverDecision.SwitchTo(
            nextLink = preferredNext,
            resumePositionMs = lastValidPositionMs,
            previousServerName = failedServer,
            isManual = false
        )
    }

    fun onStallDetected(stalledDurationMs: Long, playWhenReady: Boolean = true): FailoverDecision? {
        // Stalls while paused are ignored; the stall duration is passed on as latency for the
        // circuit breaker.
        if (!playWhenReady || stalledDurationMs < STALL_FAILOVER_THRESHOLD_MS) return null
        return onPlaybackFailure(
            reason = "Buffering stalled for ${stalledDurationMs}ms",
            latencyMs = stalledDurationMs
        )
    }

    fun selectManualLink(link: ProviderStreamLink): FailoverDecision.SwitchTo {
        val previousServer = currentLink.serverName.ifBlank {
            currentLink.sourceDisplayName.ifBlank { currentLink.sourceKey }
        }
        val linkKey = normalizeUrlKey(link.url)
        // A manual pick clears that URL's failure so it can be chosen again.
        _failedUrls.remove(linkKey)
        if (orderedCandidates.none { normalizeUrlKey(it.url) == linkKey }) {
            // Appended without re-sorting, so it stays at the end until the next sort.
            orderedCandidates += link
        }
        currentLink = link
        attemptCount += 1
        return FailoverDecision.SwitchTo(
            nextLink = link,
            resumePositionMs = lastValidPositionMs,
            previousServerName = previousServer,
            isManual = true
        )
    }

    /**
     * Every key comparison goes through this, so URLs that normalize to the same key count as one
     * candidate.
     */
    private fun normalizeUrlKey(url: String): String = UnifiedCatalogClient.normalizeStreamUrlKey(url)
}

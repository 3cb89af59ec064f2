package com.evnovia.app.core.player.failover

import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import com.evnovia.app.feature.details.EpisodeGridEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Auto-play preloader.
 *
 * When the user is watching the episode that **comes immediately before** the
 * one they will autoplay next, we silently resolve the next episode's stream
 * list in the background.
 *
 * The collected links are ranked with
 * [UnifiedCatalogClient.deduplicateAndRankStreams]. Multiple consumers can
 * watch the [preloaded] StateFlow.
 *
 * The preload work runs on a caller-supplied [CoroutineScope].
 */
class NextEpisodePreloader(
    private val streamResolver: (
        card: com.evnovia.app.core.merge.UnifiedMediaCard,
        episodeRef: ProviderEpisodeRef,
    ) -> Flow<ProviderStreamLink>,
) {

    private val _preloaded = MutableStateFlow<PreloadedEpisodeStreams?>(null)
    val preloaded: StateFlow<PreloadedEpisodeStreams?> = _preloaded.asStateFlow()

    private var preloadJob: Job? = null
    @Volatile private var triggeredForEpisodeKey: String? = null

    /** Drop any in-flight or completed preload. */
    fun reset() {
        preloadJob?.cancel()
        preloadJob = null
        triggeredForEpisodeKey = null
        _preloaded.value = null
    }

    fun hasTriggeredFor(currentSeason: Int?, currentEpisode: Int?): Boolean =
        triggeredForEpisodeKey == episodeKey(currentSeason, currentEpisode)

    /**
     * Called with the current playback progress.
     * When the user has crossed [PRELOAD_PROGRESS_RATIO] of the current
     * episode AND there is a successor in [episodes], kick off the preload.
     * No-op if the preload was already triggered for the current episode.
     */
    fun maybeTriggerPreload(
        scope: CoroutineScope,
        card: com.evnovia.app.core.merge.UnifiedMediaCard,
        episodes: List<UnifiedEpisode>,
        currentSeason: Int?,
        currentEpisode: Int?,
        positionMs: Long,
        durationMs: Long,
    ): Boolean {
        // Movies and live channels have no "next episode".
        if (card.mediaType == SeemaMediaType.MOVIE || card.mediaType == SeemaMediaType.LIVE) {
            return false
        }

        val nextEp = findNextEpisode(episodes, currentSeason, currentEpisode) ?: return false
        val currentKey = episodeKey(currentSeason, currentEpisode)
        val alreadyTriggered = triggeredForEpisodeKey == currentKey

        // hasNextEpisode is true because a successor was found above.
        if (!shouldTriggerPreload(positionMs, durationMs, hasNextEpisode = true, alreadyTriggered)) {
            return false
        }

        // Recorded before launching, so later progress ticks for the same episode return false. It
        // stays set even if the fetch fails, so there is no retry until reset().
        triggeredForEpisodeKey = currentKey
        // Stops an older preload from publishing further results.
        preloadJob?.cancel()
        val ref = EpisodeGridEngine.buildEpisodeRef(card, nextEp)
        preloadJob = scope.launch {
            val links = mutableListOf<ProviderStreamLink>()
            try {
                streamResolver(card, ref).collect { link ->
                    links += link
                    // Progressive emit — each new link republishes the ranked list.
                    val ranked = UnifiedCatalogClient.deduplicateAndRankStreams(links)
                    _preloaded.value = PreloadedEpisodeStreams(
                        episode = nextEp,
                        episodeRef = ref,
                        links = ranked,
                    )
                }
            } catch (cancel: kotlinx.coroutines.CancellationException) {
                // Rethrown so that cancel() from reset() or a newer trigger really stops
                // collection instead of being swallowed below.
                throw cancel
            } catch (_: Throwable) {
                // best-effort; failures are ignored.
            }
        }
        return true
    }

    /**
     * Consume a completed preload for [episode] if it matches; otherwise null.
     */
    fun consumePreloadedFor(episode: UnifiedEpisode): PreloadedEpisodeStreams? {
        val current = _preloaded.value ?: return null
        // Matched by season and episode number only. A preload with no links is left in place and
        // yields null.
        if (current.episode.seasonNumber == episode.seasonNumber &&
            current.episode.episodeNumber == episode.episodeNumber &&
            current.links.isNotEmpty()
        ) {
            // Cleared so a preload is handed out at most once.
            _preloaded.value = null
            return current
        }
        return null
    }

    /**
     * Null parts become -1, so (1, null) gives "1:-1".
     */
    private fun episodeKey(season: Int?, episode: Int?): String =
        "${season ?: -1}:${episode ?: -1}"

    companion object {
        /** Progress (0..1) at which the preloader fires for the given episode. */
        const val PRELOAD_PROGRESS_RATIO: Double = 0.8

        /** Below this duration preloads are skipped. */
        const val MIN_PRELOAD_DURATION_MS: Long = 60_000L

        /**
         * Find the episode that comes right after `(currentSeason, currentEpisode)`
         * in [episodes]. Orders by `(season, episode)`; specials (season 0)
         * sort last. Returns null if there is no successor.
         */
        fun findNextEpisode(
            episodes: List<UnifiedEpisode>,
            currentSeason: Int?,
            currentEpisode: Int?,
        ): UnifiedEpisode? {
            if (episodes.isEmpty() || currentSeason == null || currentEpisode == null) return null
            val ordered = episodes.sortedWith(
                compareBy<UnifiedEpisode> {
                    // Specials (season 0) map to Int.MAX_VALUE so they sort after every regular
                    // season; seasons 0, 1, 2 order as 1, 2, 0.
                    if (it.seasonNumber == 0) Int.MAX_VALUE else it.seasonNumber
                }.thenBy { it.episodeNumber },
            )
            val idx = ordered.indexOfFirst {
                it.seasonNumber == currentSeason && it.episodeNumber == currentEpisode
            }
            // A negative idx means the current episode is not listed, and the last episode has no
            // successor.
            if (idx < 0 || idx + 1 >= ordered.size) return null
            return ordered[idx + 1]
        }

        /** Pure decision for the threshold + already-triggered guard. */
        fun shouldTriggerPreload(
            positionMs: Long,
            durationMs: Long,
            hasNextEpisode: Boolean,
            alreadyTriggered: Boolean,
        ): Boolean {
            if (alreadyTriggered) return false
            if (!hasNextEpisode) return false
            if (durationMs < MIN_PRELOAD_DURATION_MS) return false
            // A negative position never triggers.
            if (positionMs < 0) return false
            // For a 45-minute episode (2_700_000 ms) this fires from 2_160_000 ms on. Duration is
            // at least MIN_PRELOAD_DURATION_MS here, so there is no division by zero.
            val ratio = positionMs.toDouble() / durationMs.toDouble()
            return ratio >= PRELOAD_PROGRESS_RATIO
        }
    }
}

/*
 * Routes the provider stream links of one playback session according to whether playback has
 * started. Before it starts, links collect in the shared rawCollected list, and one coalescing job
 * is launched to promote a link after a short wait; an origin-language match can cut that wait
 * short. After it starts, each link is appended to the failover coordinator and subtitle lists are
 * rebuilt when the link carries subtitles. The link may also replace the current stream when
 * candidates were exhausted or a strictly better one appears. The Ref holders are shared with the
 * promotion helpers, so the started flag and the pending job stay visible across emissions.
 */
package com.evnovia.app.feature.player

import android.util.Log
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

internal class SessionLinkCollector(
    private val scope: CoroutineScope,
    private val viewModel: PlayerViewModel,
    private val signature: String,
    private val rawCollected: MutableList<ProviderStreamLink>,
    private val playbackStarted: Ref.BooleanRef,
    private val coalesceJob: Ref.ObjectRef<Job?>,
    private val waitingForArabicOrigin: Ref.BooleanRef,
    private val isArabicOrigin: Boolean,
    private val request: StreamPlaybackRequest,
    private val resumeMs: Long,
    private val currentEpisode: UnifiedEpisode,
) : FlowCollector<ProviderStreamLink> {
    override suspend fun emit(link: ProviderStreamLink) {
        // Drops links that arrive after the scope is cancelled, the session signature has changed
        // or the session has ended, so a stale producer cannot alter a newer session's state.
        if (!scope.isActive ||
            viewModel.activeSessionSignature != signature ||
            !viewModel._uiState.value.isSessionActive
        ) {
            return
        }
        rawCollected.add(link)
        if (!playbackStarted.element) {
            // Publishes a snapshot copy so UI state never aliases the mutable list that keeps
            // growing.
            viewModel._uiState.update { it.copy(candidateLinks = rawCollected.toList()) }
            // Only the first link before start launches a coalescing job; later links just join
            // rawCollected, which that job reads when it fires.
            if (coalesceJob.element == null) {
                // Wait longer when an origin-language link may still arrive
                waitingForArabicOrigin.element = isArabicOrigin && !link.isOriginLanguageMatch
                // For example, an Arabic-origin title whose first link is not an origin match
                // waits 1800 ms; any other case waits 250 ms.
                val delayMs = if (waitingForArabicOrigin.element) 1_800L else 250L
                coalesceJob.element = scope.launch {
                    awaitCoalescedPromotion(delayMs, playbackStarted, scope, viewModel, signature, rawCollected, coalesceJob, request, resumeMs, currentEpisode)
                }
            } else if (waitingForArabicOrigin.element && link.isOriginLanguageMatch) {
                // An origin match arriving during the long wait clears the flag and replaces the
                // pending job, so promotion need not wait out the 1800 ms.
                waitingForArabicOrigin.element = false
                coalesceJob.element?.cancel()
                coalesceJob.element = scope.launch {
                    promoteOnOriginMatch(playbackStarted, scope, viewModel, signature, rawCollected, coalesceJob, request, resumeMs, currentEpisode)
                }
            }
            return
        }
        // When the coordinator is null, subtitles aggregate from rawCollected and no promotion
        // below is attempted.
        val coordinator = viewModel.failoverCoordinator
        coordinator?.appendCandidates(listOf(link))
        if (link.subtitles.isNotEmpty()) {
            // Provider subtitles are re-aggregated over all candidates, then online subtitles with
            // the same URL are dropped so the option list rebuilt next has no duplicates.
            viewModel.providerSubtitles = viewModel.onlineSubtitleRepository.aggregateProviderSubtitles(coordinator?.candidates ?: rawCollected, true)
            val seen = viewModel.providerSubtitles.mapTo(HashSet()) { it.url }
            viewModel.onlineSubtitles = viewModel.onlineSubtitles.filterNot { it.url in seen }
            viewModel.rebuildSubtitleOptionList(viewModel._exoPlayerFlow.value?.currentTracks)
            viewModel.refreshDiscoveredTracks(viewModel._exoPlayerFlow.value?.currentTracks ?: Tracks.EMPTY)
            viewModel.maybeAutoSelectFirstArabicSubtitle()
        }
        viewModel._uiState.update { state ->
            state.copy(candidateLinks = coordinator?.candidates ?: state.candidateLinks)
        }
        viewModel.refreshDiscoveredTracks(viewModel._exoPlayerFlow.value?.currentTracks ?: Tracks.EMPTY)
        // An exhausted error means earlier candidates failed; the new link gives a chance to
        // promote an untried candidate, clear the error and resume.
        if (viewModel._uiState.value.exhaustedErrorMessage != null) {
            val promoted = coordinator?.tryPromoteUntriedCandidate()
            if (promoted != null) {
                viewModel._uiState.update { it.copy(currentLink = promoted.nextLink, candidateLinks = coordinator!!.candidates, failedLinkUrls = coordinator.failedUrls, exhaustedErrorMessage = null, isBuffering = true) }
                viewModel.prepareLinkOnPlayer(promoted.nextLink, promoted.resumePositionMs, true)
            }
        } else if (coordinator != null && !viewModel.isCurrentLinkManualSelection) {
            // A manually selected link is never replaced; otherwise ranking skips failed URLs, and
            // the top candidate is compared with the current link by normalized URL.
            val pref = viewModel._uiState.value.preferredPlaybackQuality
            val topCandidate = PlayerStreamDeduplicator.deduplicateAndRank(coordinator.candidates, coordinator.failedUrls.keys, pref).firstOrNull()
            val current = coordinator.currentLink
            if (topCandidate != null && UnifiedCatalogClient.normalizeStreamUrlKey(topCandidate.url) != UnifiedCatalogClient.normalizeStreamUrlKey(current.url)) {
                val exoSnapshot = viewModel._exoPlayerFlow.value
                // Uses the player's position when positive, else the position held in UI state.
                val livePositionMs = exoSnapshot?.currentPosition?.takeIf { it > 0L } ?: viewModel._uiState.value.positionMs
                // Counts as still starting when there is no player, it is not READY, or less than
                // 6000 ms has played.
                val isStillStarting = exoSnapshot?.let { it.playbackState != Player.STATE_READY || livePositionMs < 6_000L } ?: true
                // An origin rescue switches to an origin-language link within the first 25 s and
                // does not set the one-time upgrade flag, so it can still happen after that
                // upgrade.
                val isOriginRescue = !current.isOriginLanguageMatch &&
                    topCandidate.isOriginLanguageMatch &&
                    livePositionMs < 25_000L
                val topQualPenalty = pref.streamQualityPenalty(topCandidate.quality)
                val curQualPenalty = pref.streamQualityPenalty(current.quality)
                // With an explicit preference a lower penalty wins; under AUTO a higher source
                // weight or quality rank wins, for example weight 3 over 2 even at equal quality.
                val isBetterPreferredQuality = pref != PreferredPlaybackQuality.AUTO && topQualPenalty < curQualPenalty
                val isBetterAutoPriority = pref == PreferredPlaybackQuality.AUTO && (topCandidate.sourcePriorityWeight > current.sourcePriorityWeight || topCandidate.quality.sortRank > current.quality.sortRank)
                // Non-rescue upgrades need the flag unset and playback still starting, so they
                // happen once until that flag is reset.
                val isStrictPriorityUpgrade = isOriginRescue || (!viewModel.hasPerformedStartupPriorityUpgrade && isStillStarting && (isBetterPreferredQuality || isBetterAutoPriority))
                if (isStrictPriorityUpgrade) {
                    val promoted = coordinator.promoteHigherPriorityCandidate(topCandidate)
                    if (promoted != null) {
                        if (!isOriginRescue) {
                            viewModel.hasPerformedStartupPriorityUpgrade = true
                        }
                        Log.i("SeemaVerify", "Auto-promoted #1 priority server (originRescue=$isOriginRescue, pref=${pref.wireKey}): ${promoted.nextLink.quality} (${promoted.nextLink.sourceKey})")
                        viewModel._uiState.update { it.copy(currentLink = promoted.nextLink, candidateLinks = coordinator.candidates, failedLinkUrls = coordinator.failedUrls, isBuffering = true) }
                        // Resumes at the later of the live position and the coordinator's resume
                        // position, so switching never jumps playback backwards.
                        viewModel.prepareLinkOnPlayer(promoted.nextLink, livePositionMs.coerceAtLeast(promoted.resumePositionMs), true)
                    }
                }
            }
        }
    }
}

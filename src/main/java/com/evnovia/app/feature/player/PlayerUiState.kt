/*
 * Holds one immutable snapshot of everything the player screen shows: the session and episode, the
 * stream links, playback progress, controls, tracks, subtitles, skip segments and notices. The
 * constructor fields are stored, and two properties are computed from them on each read. One
 * returns the chosen external subtitle track. The other ranks the candidate stream links.
 */
package com.evnovia.app.feature.player

import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.player.state.PlayerAspectRatioMode
import com.evnovia.app.core.player.state.SkipSegment
import com.evnovia.app.core.player.subtitles.SubtitleStyleState
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack

/**
 * Every field has a default, so the no-argument constructor describes an idle player with no
 * session. In that state it is still buffering, set to play when ready, at 1x speed, and has
 * subtitles off.
 */
data class PlayerUiState(
    val isSessionActive: Boolean = false,
    val card: UnifiedMediaCard? = null,
    val episodes: List<UnifiedEpisode> = emptyList(),
    val currentEpisodeRef: ProviderEpisodeRef? = null,
    val currentEpisode: UnifiedEpisode? = null,
    val nextEpisode: UnifiedEpisode? = null,
    val isNextEpisodePreloaded: Boolean = false,

    val currentLink: ProviderStreamLink? = null,
    val candidateLinks: List<ProviderStreamLink> = emptyList(),
    val failedLinkUrls: Map<String, String> = emptyMap(),

    val isPlaying: Boolean = false,
    val playWhenReady: Boolean = true,
    val isBuffering: Boolean = true,
    val isResolvingStreams: Boolean = false,
    val isSwitchingEpisode: Boolean = false,
    val isLiveStream: Boolean = false,
    val bufferingStallMs: Long = 0,
    val positionMs: Long = 0,
    val bufferedPositionMs: Long = 0,
    val durationMs: Long = 0,

    val playbackSpeed: Float = 1.0f,
    val isSpeedBoostActive: Boolean = false,
    val aspectRatioMode: PlayerAspectRatioMode = PlayerAspectRatioMode.FIT,
    val audioBoostLevel: Float = 1.0f,
    val isLocked: Boolean = false,
    val isHudVisible: Boolean = true,
    val isBackgroundAudioEnabled: Boolean = false,

    val activeSheet: PlayerSheetType = PlayerSheetType.NONE,

    val videoQualityOptions: List<VideoQualityTrackOption> = emptyList(),
    val preferredPlaybackQuality: PreferredPlaybackQuality = PreferredPlaybackQuality.AUTO,

    val audioTrackOptions: List<AudioTrackOption> = emptyList(),

    val subtitleTrackOptions: List<SubtitleTrackOption> = emptyList(),
    val selectedSubtitleOptionId: String = SUBTITLE_OFF_ID,
    val subtitleStyle: SubtitleStyleState = SubtitleStyleState(),
    val subtitleOffsetMs: Long = 0L,
    val isApplyingSubtitleOffset: Boolean = false,
    val isSearchingOnlineSubtitles: Boolean = false,
    val onlineSubtitleSearchCompleted: Boolean = false,

    val skipSegments: List<SkipSegment> = emptyList(),
    val activeSkipSegment: SkipSegment? = null,
    val showQuickIntroSkip: Boolean = false,

    val autoNextState: AutoNextUiState? = null,
    val failoverBannerServerName: String? = null,
    val resumeNoticeMs: Long? = null,
    val exhaustedErrorMessage: String? = null,
) {
    // Returns the external track of the first option whose id equals the selected id. It is null
    // when no option matches or when the matching option has no external track.
    val activeExternalSubtitleTrack: ProviderSubtitleTrack?
        get() = subtitleTrackOptions
            .firstOrNull { it.id == selectedSubtitleOptionId }
            ?.externalTrack

    // Has no backing field, so each read reruns the ranking. The ranking gets only the failed link
    // URLs (the map keys, not their values) together with the preferred quality.
    val visibleWorkingLinks: List<ProviderStreamLink>
        get() = PlayerStreamDeduplicator.deduplicateAndRank(
            candidateLinks,
            failedLinkUrls.keys,
            preferredPlaybackQuality,
        )

    companion object {
        // Used as the default selected subtitle id, so a fresh state starts with this id selected.
        const val SUBTITLE_OFF_ID = "sub_off"
        // Seven speeds from 0.5 to 2.0 in steps of 0.25, including the default 1.0.
        val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
    }
}

package com.evnovia.app.feature.player

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evnovia.app.core.catalog.UserLibraryRepository
import com.evnovia.app.core.downloads.SeemaDownloadRepository
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.player.engine.ActiveSubtitleMediaSpec
import com.evnovia.app.core.player.engine.PlayerAudioBoostController
import com.evnovia.app.core.player.engine.SeemaMediaSourceBuilder
import com.evnovia.app.core.player.engine.SeemaPlayerHttpFactory
import com.evnovia.app.core.player.failover.FailoverDecision
import com.evnovia.app.core.player.failover.NextEpisodePreloader
import com.evnovia.app.core.player.failover.StreamFailoverCoordinator
import com.evnovia.app.core.player.service.SeemaBackgroundAudioBridge
import com.evnovia.app.core.player.state.PlaybackProgressTracker
import com.evnovia.app.core.player.state.PlayerAspectRatioMode
import com.evnovia.app.core.player.state.SkipSegmentEngine
import com.evnovia.app.core.player.state.SkipSegmentRepository
import com.evnovia.app.core.player.state.SkipSegmentType
import com.evnovia.app.core.player.subtitles.OnlineSubtitleRepository
import com.evnovia.app.core.player.subtitles.SanitizedSubtitleResult
import com.evnovia.app.core.player.subtitles.SubtitleOffsetEngine
import com.evnovia.app.core.player.subtitles.SubtitleStyleState
import com.evnovia.app.core.player.subtitles.SubtitleStyleStorage
import com.evnovia.app.core.preferences.PlaybackQualityStorage
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import com.evnovia.app.core.provider.registry.BindingCacheRepository
import com.evnovia.app.core.provider.registry.ProviderRegistry
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import com.evnovia.app.feature.details.EpisodeGridEngine
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives one playback session: the ExoPlayer, its stream links with failover, the track and
 * subtitle choices, skip segments, the next episode's preload and the saved progress.
 */
@HiltViewModel
class PlayerViewModel @Inject constructor(
    @ApplicationContext internal val appContext: Context,
    private val playerHttpFactory: SeemaPlayerHttpFactory,
    private val mediaSourceBuilder: SeemaMediaSourceBuilder,
    private val unifiedCatalogClient: UnifiedCatalogClient,
    internal val bindingCacheRepository: BindingCacheRepository,
    private val circuitBreaker: SourceCircuitBreaker,
    private val userLibraryRepository: UserLibraryRepository,
    private val subtitleStyleStorage: SubtitleStyleStorage,
    private val playbackQualityStorage: PlaybackQualityStorage,
    internal val onlineSubtitleRepository: OnlineSubtitleRepository,
    private val skipSegmentRepository: SkipSegmentRepository,
    private val providerRegistry: ProviderRegistry,
    private val backgroundAudioBridge: SeemaBackgroundAudioBridge,
    private val downloadRepository: SeemaDownloadRepository,
) : ViewModel() {
    /**
     * Every write is done through update with a copy. The listener, the tick loop and launched
     * coroutines each change only their own fields without overwriting the others'.
     */
    internal val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    /**
     * Null until the first prepareLinkOnPlayer creates the player, and null again after
     * closeSession releases it. In between, the same player serves every episode and failover.
     */
    internal val _exoPlayerFlow = MutableStateFlow<ExoPlayer?>(null)
    /** The player the screen shows, while a session has one. */
    val exoPlayer: StateFlow<ExoPlayer?> = _exoPlayerFlow.asStateFlow()

    /**
     * A new coordinator is built by each startPlayback and cleared by endSessionWork. While it is
     * null, failure, server and stall handling do nothing.
     */
    internal var failoverCoordinator: StreamFailoverCoordinator? = null
    /**
     * Unique for each startSession and cleared by endSessionWork. Async work captures it and
     * compares it before changing state, so results from a replaced session are ignored.
     */
    internal var activeSessionSignature: String? = null
    /**
     * Subtitles taken from the candidate links. onlineSubtitles holds only search results whose
     * URL is not already in this list.
     */
    internal var providerSubtitles: List<ProviderSubtitleTrack> = emptyList()
    internal var onlineSubtitles: List<ProviderSubtitleTrack> = emptyList()
    /**
     * Follows decision.isManual on each switch and goes back to false on each startPlayback. The
     * startup upgrade flag is also reset there.
     */
    internal var isCurrentLinkManualSelection: Boolean = false
    internal var hasPerformedStartupPriorityUpgrade: Boolean = false

    private val progressTracker = PlaybackProgressTracker(userLibraryRepository)
    /**
     * The preloader resolves the next episode with the same catalog call that startSession uses
     * for the current one.
     */
    private val nextEpisodePreloader = NextEpisodePreloader(unifiedCatalogClient::resolveAndLoadStreams)
    private val audioBoostController = PlayerAudioBoostController()
    private var sessionJob: Job? = null
    private var sessionRequest: StreamPlaybackRequest? = null
    /**
     * The side-loaded subtitle setup that every media source build receives. A change only shows
     * after the media is prepared again.
     */
    private var subtitleSpec = ActiveSubtitleMediaSpec()
    /**
     * True only while the user has pinned a video track. It is passed to PlayerQualityMerger when
     * the quality options are built.
     */
    private var hasExplicitVideoOverride = false
    /**
     * Once set, no automatic subtitle choice replaces the user's until endSessionWork clears it.
     */
    private var isSubtitleChosenByUser = false
    /**
     * The elapsed-realtime start of the current buffering spell, or null. It is cleared on each
     * prepare and on each state that is not buffering, so every link's stall is timed from zero.
     */
    private var bufferingSinceMs: Long? = null

    /**
     * Attached when the player is created and removed just before it is released in closeSession.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Any state other than buffering ends the spell, so a later stall starts a new
            // measurement instead of adding to the old one.
            if (playbackState != Player.STATE_BUFFERING) bufferingSinceMs = null
            _uiState.update { it.copy(isBuffering = playbackState == Player.STATE_BUFFERING) }
            // The end of an episode starts the next one, when there is one.
            if (playbackState == Player.STATE_ENDED && _uiState.value.nextEpisode != null) playNextEpisode()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _uiState.update { it.copy(isPlaying = isPlaying) }
        }

        override fun onPlayerError(error: PlaybackException) {
            // The coordinator gets the Media3 error code name and the message as the reason, for
            // example "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED: …".
            onPlaybackFailure("${error.errorCodeName}: ${error.message.orEmpty()}")
        }

        override fun onTracksChanged(tracks: Tracks) {
            // The video and audio options and the embedded subtitle options are rebuilt from the
            // same Tracks, so all of them match what the player exposes.
            refreshDiscoveredTracks(tracks)
            rebuildSubtitleOptionList(tracks)
        }

        override fun onAudioSessionIdChanged(audioSessionId: Int) {
            // The boost is attached again whenever the session id changes, because the new id
            // means a new audio session.
            audioBoostController.attachToAudioSession(audioSessionId)
        }
    }

    /**
     * These four collectors run for the ViewModel's whole lifetime, whether or not a session is
     * active.
     */
    init {
        viewModelScope.launch {
            // Each emission replaces only subtitleStyle.
            subtitleStyleStorage.styleFlow.collect { value -> _uiState.update { it.copy(subtitleStyle = value) } }
        }
        viewModelScope.launch {
            // A quality change re-ranks the live candidates at once. The same value is also used
            // by the next startPlayback and by link ranking.
            playbackQualityStorage.preferredQualityFlow.collect { value ->
                // The coordinator is updated first so the candidates read below reflect the new
                // quality; with no coordinator, existing links stay.
                failoverCoordinator?.updatePreferredQuality(value)
                _uiState.update {
                    it.copy(preferredPlaybackQuality = value, candidateLinks = failoverCoordinator?.candidates ?: it.candidateLinks)
                }
            }
        }
        viewModelScope.launch {
            // The preload is checked again against whatever nextEpisode is at the moment it
            // arrives. A preload of any other episode, or one without links, counts as not ready.
            nextEpisodePreloader.preloaded.collect { value ->
                _uiState.update { state ->
                    // The preload only counts when it matches the upcoming episode and has links.
                    val ready = value != null && state.nextEpisode != null &&
                        value.episode.seasonNumber == state.nextEpisode.seasonNumber &&
                        value.episode.episodeNumber == state.nextEpisode.episodeNumber &&
                        value.links.isNotEmpty()
                    // autoNextState is only updated when it exists; the tick builds it and passes
                    // isNextEpisodePreloaded on.
                    state.copy(isNextEpisodePreloaded = ready, autoNextState = state.autoNextState?.copy(isPreloaded = ready))
                }
            }
        }
        // isActive ends the loop when viewModelScope is cancelled. onTick itself returns early
        // when there is no player, card or active session.
        viewModelScope.launch {
            while (isActive) {
                delay(TICK_INTERVAL_MS)
                onTick()
            }
        }
    }

    /** Starts a session for [request]: its links, or the links the sources resolve for its episode. */
    fun startSession(request: StreamPlaybackRequest) {
        // The previous session's job and coordinator are dropped first, so links still arriving
        // for the old episode cannot start playback in this one. The player is kept.
        endSessionWork()
        val card = request.card
        // The sort puts season 0 last, so next-episode lookup moves from the last regular season
        // into the specials.
        val episodes = request.episodes.sortedWith(EPISODE_ORDER)
        // If the reference is not in the list, a placeholder is used, with null numbers becoming
        // 0. For example, a movie with no season or episode becomes UnifiedEpisode(0, 0).
        val currentEpisode = episodes.firstOrNull {
            it.seasonNumber == request.episodeRef.seasonNumber && it.episodeNumber == request.episodeRef.episodeNumber
        } ?: UnifiedEpisode(request.episodeRef.seasonNumber ?: 0, request.episodeRef.episodeNumber ?: 0)
        // nanoTime makes the signature differ even when the same episode restarts, as in
        // "id::1::3::<nanos>".
        val signature = "${card.canonicalId}::${currentEpisode.seasonNumber}::${currentEpisode.episodeNumber}::${System.nanoTime()}"
        activeSessionSignature = signature
        sessionRequest = request
        // An offline subtitle path becomes a local file marked with the language "ar". Otherwise
        // the spec starts empty.
        subtitleSpec = request.offlineLocalSubtitlePath?.let { path ->
            ActiveSubtitleMediaSpec(localShiftedFile = File(path), localShiftedLanguage = "ar", localShiftedLabel = request.offlineLocalSubtitleLabel)
        } ?: ActiveSubtitleMediaSpec()
        _uiState.update {
            // A fresh state drops everything from the last episode. Only the switching flag and
            // the user's listed playback preferences carry over.
            PlayerUiState(
                isSessionActive = true,
                card = card,
                episodes = episodes,
                currentEpisodeRef = request.episodeRef,
                currentEpisode = currentEpisode,
                nextEpisode = NextEpisodePreloader.findNextEpisode(episodes, currentEpisode.seasonNumber, currentEpisode.episodeNumber),
                isResolvingStreams = request.isResolvingStreams,
                isSwitchingEpisode = it.isSwitchingEpisode,
                isLiveStream = card.mediaType == SeemaMediaType.LIVE,
                audioBoostLevel = it.audioBoostLevel,
                preferredPlaybackQuality = it.preferredPlaybackQuality,
                subtitleStyle = it.subtitleStyle,
                playbackSpeed = it.playbackSpeed,
                aspectRatioMode = it.aspectRatioMode,
                isBackgroundAudioEnabled = it.isBackgroundAudioEnabled,
            )
        }
        sessionJob = viewModelScope.launch {
            // The resume point comes from the first history entry for this card, season and
            // episode.
            val saved = userLibraryRepository.stateFlow.first().watchHistory.firstOrNull {
                it.canonicalId == card.canonicalId &&
                    it.seasonNumber == currentEpisode.seasonNumber && it.episodeNumber == currentEpisode.episodeNumber
            }
            val resumeMs = PlaybackProgressTracker.resolveInitialResumePositionMs(saved, 0L)
            // Skip segments are fetched in a child coroutine so they don't delay playback, and
            // they are cancelled with the session. Runtime is converted to seconds, for example 24
            // minutes becomes 1440.
            launch {
                val segments = skipSegmentRepository.fetchSkipSegments(
                    card, currentEpisode.episodeNumber, currentEpisode.runtimeMinutes?.let { it * 60 }, currentEpisode.seasonNumber,
                )
                _uiState.update { it.copy(skipSegments = segments) }
            }
            // selectedLink comes first, so it is the link that starts. The resolved links follow
            // it as failover candidates.
            val given = listOfNotNull(request.selectedLink) + request.allResolvedLinks
            if (given.isNotEmpty()) {
                // Links the request already carries skip resolution altogether.
                startPlayback(given.first(), given, resumeMs) { cid, sid -> reportStartSessionBindingFailure(cid, sid) }
                return@launch
            }
            // The collected list, the started flag and the pending coalescing job are shared refs.
            // The collector and the promotion helpers all read and set the same state.
            val rawCollected = ArrayList<ProviderStreamLink>()
            val playbackStarted = Ref.BooleanRef()
            val coalesceJob = Ref.ObjectRef<Job?>()
            // collect suspends until the resolve flow completes or the session job is cancelled.
            unifiedCatalogClient.resolveAndLoadStreams(card, request.episodeRef).collect(
                SessionLinkCollector(
                    this, this@PlayerViewModel, signature, rawCollected, playbackStarted, coalesceJob, Ref.BooleanRef(),
                    UnifiedCatalogClient.isArabicOriginCard(card), request, resumeMs, currentEpisode,
                ),
            )
            // The no-links message appears only if nothing at all was collected and this is still
            // the active session.
            if (rawCollected.isEmpty() && activeSessionSignature == signature) {
                _uiState.update { it.copy(isResolvingStreams = false, isBuffering = false, exhaustedErrorMessage = NO_LINKS_MESSAGE) }
            }
        }
    }

    /** Starts playback from the links gathered so far, once per session. */
    internal fun startPlaybackFromCollected(
        playbackStarted: Ref.BooleanRef,
        scope: CoroutineScope,
        sig: String,
        rawCollected: ArrayList<ProviderStreamLink>,
        coalesceJob: Ref.ObjectRef<Job?>,
        request: StreamPlaybackRequest,
        resumeMs: Long,
        currentEp: UnifiedEpisode,
    ) {
        // Ignored once playback has started, after the session was replaced, when nothing has been
        // collected, or when the collecting scope is cancelled.
        if (playbackStarted.element || activeSessionSignature != sig || rawCollected.isEmpty() || !scope.isActive) return
        // The card and episode must also still match the UI state, so a collector from an earlier
        // request cannot start on a different episode.
        if (request.card.canonicalId != _uiState.value.card?.canonicalId || currentEp != _uiState.value.currentEpisode) return
        // The flag is set before ranking, so any later call for this session stops at the first
        // check. The pending coalescing job is no longer tracked.
        playbackStarted.element = true
        coalesceJob.element = null
        // Duplicates are removed and the links are ranked by the preferred quality. The top link
        // plays and the others become failover candidates.
        val ranked = UnifiedCatalogClient.deduplicateAndRankStreams(rawCollected, _uiState.value.preferredPlaybackQuality)
        startPlayback(ranked.first(), ranked, resumeMs) { cid, sid -> reportStartPlaybackBindingFailure(cid, sid) }
    }

    private fun startPlayback(
        first: ProviderStreamLink,
        candidates: List<ProviderStreamLink>,
        resumeMs: Long,
        reportBindingFailure: suspend (String, String) -> Unit,
    ) {
        // Without a card, for example after closeSession has reset the state, nothing starts.
        val state = _uiState.value
        val card = state.card ?: return
        // The binding-failure report runs in its own coroutine inside runCatching, so a failing
        // report cannot break failover.
        val coordinator = StreamFailoverCoordinator(
            card.canonicalId, first, candidates, circuitBreaker,
            { cid, sid -> viewModelScope.launch { runCatching { reportBindingFailure(cid, sid) } } },
            state.preferredPlaybackQuality,
        )
        failoverCoordinator = coordinator
        isCurrentLinkManualSelection = false
        hasPerformedStartupPriorityUpgrade = false
        // Provider subtitles are gathered from every candidate link, not only from the link that
        // plays.
        providerSubtitles = onlineSubtitleRepository.aggregateProviderSubtitles(coordinator.candidates, true)
        _uiState.update {
            it.copy(
                currentLink = coordinator.currentLink,
                candidateLinks = coordinator.candidates,
                isResolvingStreams = false,
                isSwitchingEpisode = false,
                resumeNoticeMs = resumeMs.takeIf { ms -> ms > 0L },
            )
        }
        // With no tracks yet, the list holds only Off and the side-loaded provider and online
        // options. Embedded tracks join it when onTracksChanged fires.
        rebuildSubtitleOptionList(null)
        // An Arabic option can be turned on automatically before playback starts.
        maybeAutoSelectFirstArabicSubtitle()
        prepareLinkOnPlayer(coordinator.currentLink, resumeMs, true)
        // The online search runs only when no provider gave subtitles, and never for offline
        // playback.
        if (providerSubtitles.isEmpty() && sessionRequest?.isOfflinePlayback != true) searchOnlineSubtitles()
    }

    internal fun prepareLinkOnPlayer(link: ProviderStreamLink, positionMs: Long, playWhenReady: Boolean) {
        // The player is created on the first prepare of the ViewModel's life, or of the first
        // session after closeSession.
        val player = _exoPlayerFlow.value ?: createPlayer()
        // Offline links are read from the download cache; files (the saved subtitle) from disk.
        val offlineFactory = if (sessionRequest?.isOfflinePlayback == true) {
            DefaultDataSource.Factory(appContext, downloadRepository.createOfflineCacheDataSourceFactory())
        } else null
        // If the builder throws, the player is left untouched and a failure is reported, which
        // triggers failover to the next candidate.
        val source = try {
            mediaSourceBuilder.build(appContext, link, subtitleSpec, offlineFactory)
        } catch (error: Exception) {
            // A link the URL policy refuses fails like one that does not play.
            viewModelScope.launch { onPlaybackFailure(error.message ?: "Blocked stream URL") }
            return
        }
        // A new source restarts the stall clock.
        bufferingSinceMs = null
        // A negative position is clamped to 0.
        player.setMediaSource(source, positionMs.coerceAtLeast(0L))
        player.playWhenReady = playWhenReady
        player.prepare()
    }

    private fun createPlayer(): ExoPlayer {
        // Audio focus is handled by the player, because the second argument of setAudioAttributes
        // is true. Playback pauses when the audio output becomes noisy, for example when
        // headphones are unplugged.
        val player = ExoPlayer.Builder(appContext)
            .setLoadControl(playerHttpFactory.createLoadControl())
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        player.addListener(playerListener)
        _exoPlayerFlow.value = player
        // If the background audio service is already running, it switches to the new player.
        backgroundAudioBridge.updateActivePlayerIfRunning(player)
        return player
    }

    private fun onPlaybackFailure(reason: String) {
        // Failures before playback has started, or after the session has ended, are ignored.
        val coordinator = failoverCoordinator ?: return
        // The last position is recorded first, so the coordinator can resume the next link near
        // the point of failure.
        _exoPlayerFlow.value?.let { coordinator.updateLastValidPosition(it.currentPosition) }
        applyFailoverDecision(coordinator, coordinator.onPlaybackFailure(reason))
    }

    private fun applyFailoverDecision(coordinator: StreamFailoverCoordinator, decision: FailoverDecision) {
        when (decision) {
            is FailoverDecision.SwitchTo -> {
                isCurrentLinkManualSelection = decision.isManual
                _uiState.update {
                    it.copy(
                        currentLink = decision.nextLink,
                        candidateLinks = coordinator.candidates,
                        failedLinkUrls = coordinator.failedUrls,
                        failoverBannerServerName = decision.previousServerName.takeIf { !decision.isManual },
                        exhaustedErrorMessage = null,
                        isBuffering = true,
                    )
                }
                prepareLinkOnPlayer(decision.nextLink, decision.resumePositionMs, true)
            }
            is FailoverDecision.Exhausted -> {
                // Stopping keeps the player for a later manual server pick, which prepares it
                // again.
                _exoPlayerFlow.value?.stop()
                _uiState.update {
                    it.copy(failedLinkUrls = coordinator.failedUrls, exhaustedErrorMessage = decision.lastError, isBuffering = false, isPlaying = false)
                }
            }
        }
    }

    /** Plays [link] from the servers list, at the current position. */
    fun selectServer(link: ProviderStreamLink) {
        // With no coordinator, a server pick does nothing.
        val coordinator = failoverCoordinator ?: return
        _exoPlayerFlow.value?.let { coordinator.updateLastValidPosition(it.currentPosition) }
        applyFailoverDecision(coordinator, coordinator.selectManualLink(link))
    }

    fun togglePlayPause() {
        val player = _exoPlayerFlow.value ?: return
        if (player.isPlaying) {
            player.pause()
        } else {
            // Play after the end restarts the media from 0 instead of staying at the end.
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
            player.play()
        }
    }

    fun seekBy(deltaMs: Long) {
        val player = _exoPlayerFlow.value ?: return
        // A negative delta seeks backwards. seekTo clamps the result.
        seekTo(player.currentPosition + deltaMs)
    }

    private fun seekTo(positionMs: Long) {
        val player = _exoPlayerFlow.value ?: return
        // An unknown duration means there is no upper bound. For example, with a duration of
        // 600000, seeking +30000 from 590000 lands on 600000.
        val duration = player.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: Long.MAX_VALUE
        val target = positionMs.coerceIn(0L, duration)
        player.seekTo(target)
        // The position in state changes at once, without waiting for the next tick.
        _uiState.update { it.copy(positionMs = target) }
    }

    /** Skips the active intro/recap/outro segment, or jumps 85 s where no intro segment is known. */
    fun skipActiveSegment() {
        val state = _uiState.value
        val segment = state.activeSkipSegment
        // A known segment takes priority over the quick skip. If neither is shown, nothing
        // happens.
        when {
            segment != null -> seekTo(segment.endMs)
            state.showQuickIntroSkip -> seekBy(SkipSegmentEngine.QUICK_SKIP_DELTA_MS)
        }
    }

    /** The quality chips: the default quality that ranks links from now on. */
    fun selectDefaultQuality(quality: PreferredPlaybackQuality) {
        // This only saves the choice. The quality collector in init applies it to the coordinator
        // and to the state.
        viewModelScope.launch { playbackQualityStorage.setPreferredQuality(quality) }
    }

    fun selectVideoQuality(optionId: String) {
        val option = _uiState.value.videoQualityOptions.firstOrNull { it.id == optionId } ?: return
        val player = _exoPlayerFlow.value ?: return
        val target = option.targetLink
        // An option that points to another link switches server, the auto option clears the video
        // override, and any other option pins a track by its group and track index.
        when {
            target != null -> selectServer(target)
            option.isAuto -> {
                hasExplicitVideoOverride = false
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()
            }
            else -> {
                // If the tracks have changed since the options were built, a missing group index
                // makes the pick do nothing.
                val group = player.currentTracks.groups.getOrNull(option.groupIndex) ?: return
                hasExplicitVideoOverride = true
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, option.trackIndex))
                    .build()
            }
        }
        // The tracks may not change (the pick is the one playing), so the options follow the choice here.
        refreshDiscoveredTracks(player.currentTracks)
    }

    fun selectAudioTrack(optionId: String) {
        val option = _uiState.value.audioTrackOptions.firstOrNull { it.id == optionId } ?: return
        val player = _exoPlayerFlow.value ?: return
        // An option that no longer matches a current group is ignored.
        val group = player.currentTracks.groups.getOrNull(option.groupIndex) ?: return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, option.trackIndex))
            .build()
    }

    internal fun refreshDiscoveredTracks(tracks: Tracks) {
        val discovered = ArrayList<DiscoveredVideoTrack>()
        val audio = ArrayList<AudioTrackOption>()
        // Only supported tracks are listed. g and t are positions in tracks.groups and inside the
        // group, and the select methods use them to build overrides.
        tracks.groups.forEachIndexed { g, group ->
            for (t in 0 until group.length) {
                if (!group.isTrackSupported(t)) continue
                val format = group.getTrackFormat(t)
                when (group.type) {
                    C.TRACK_TYPE_VIDEO -> discovered += DiscoveredVideoTrack(g, t, format.width, format.height, group.isTrackSelected(t))
                    C.TRACK_TYPE_AUDIO -> audio += AudioTrackOption(
                        id = "audio_${g}_$t",
                        label = format.label ?: format.language ?: "${audio.size + 1}",
                        language = format.language,
                        groupIndex = g,
                        trackIndex = t,
                        isSelected = group.isTrackSelected(t),
                    )
                }
            }
        }
        _uiState.update {
            it.copy(
                videoQualityOptions = PlayerQualityMerger.buildVideoQualityOptions(discovered, hasExplicitVideoOverride, it.visibleWorkingLinks, it.currentLink),
                audioTrackOptions = audio,
            )
        }
    }

    internal fun rebuildSubtitleOptionList(tracks: Tracks?) {
        // Holds the URLs of the provider tracks in the spec and the file URI of the local shifted
        // file, so their copies among the player's text tracks can be recognised.
        val sideLoaded = buildSet {
            subtitleSpec.externalTracks.forEach { add(it.url) }
            subtitleSpec.localShiftedFile?.let { add(android.net.Uri.fromFile(it).toString()) }
        }
        val options = buildList {
            // Off is always first. When tracks are null, no embedded entries are added.
            add(SubtitleTrackOption(PlayerUiState.SUBTITLE_OFF_ID, "Off", null, SubtitleTrackSource.OFF))
            tracks?.groups?.forEachIndexed { g, group ->
                if (group.type != C.TRACK_TYPE_TEXT) return@forEachIndexed
                for (t in 0 until group.length) {
                    val format = group.getTrackFormat(t)
                    // Side-loaded tracks (their ids carry the merged source's prefix) are listed below
                    // as the external or online track they show.
                    if (sideLoaded.any { format.id?.endsWith(it) == true }) continue
                    // An unnamed track gets the list size at that point. For example, the first
                    // one after Off gets "1".
                    add(SubtitleTrackOption("embedded_${g}_$t", format.label ?: format.language ?: "${size}", format.language, SubtitleTrackSource.EMBEDDED, groupIndex = g, trackIndex = t))
                }
            }
            // Provider and online ids both come from the track URL, so a URL found by both keeps
            // two distinct ids.
            providerSubtitles.forEach { add(SubtitleTrackOption("external_${it.url}", it.label, it.language, SubtitleTrackSource.EXTERNAL, it)) }
            onlineSubtitles.forEach { add(SubtitleTrackOption("online_${it.url}", it.label, it.language, SubtitleTrackSource.ONLINE, it)) }
        }
        _uiState.update { state ->
            val selected = state.selectedSubtitleOptionId.takeIf { id -> options.any { it.id == id } } ?: PlayerUiState.SUBTITLE_OFF_ID
            state.copy(subtitleTrackOptions = options.map { it.copy(isSelected = it.id == selected) }, selectedSubtitleOptionId = selected)
        }
    }

    /** Turns on the first Arabic subtitle while the user has chosen none. */
    internal fun maybeAutoSelectFirstArabicSubtitle() {
        val state = _uiState.value
        // Returns if the user has chosen or any option is already on.
        if (isSubtitleChosenByUser || state.selectedSubtitleOptionId != PlayerUiState.SUBTITLE_OFF_ID) return
        // The first Arabic option in list order wins: embedded, then provider, then online.
        val option = state.subtitleTrackOptions.firstOrNull {
            it.source != SubtitleTrackSource.OFF && OnlineSubtitleRepository.isArabicLanguage(it.language)
        } ?: return
        applySubtitleOption(option)
    }

    fun selectSubtitleOption(optionId: String) {
        val option = _uiState.value.subtitleTrackOptions.firstOrNull { it.id == optionId } ?: return
        // Marked before applying, even for Off, so no later automatic pick replaces the user's
        // choice.
        isSubtitleChosenByUser = true
        applySubtitleOption(option)
    }

    private fun applySubtitleOption(option: SubtitleTrackOption, cleaned: SanitizedSubtitleResult? = null) {
        val player = _exoPlayerFlow.value
        // Every selection resets the offset to 0, because a newly chosen track is not shifted.
        _uiState.update { it.copy(selectedSubtitleOptionId = option.id, subtitleOffsetMs = 0L) }
        val track = option.externalTrack
        when {
            // Off disables the whole text track type but leaves the spec as it is.
            option.source == SubtitleTrackSource.OFF -> player?.let {
                it.trackSelectionParameters = it.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            }
            option.source == SubtitleTrackSource.EMBEDDED -> player?.let {
                // A missing group index becomes -1 and finds no group, so only the state changes.
                val group = it.currentTracks.groups.getOrNull(option.groupIndex ?: -1) ?: return@let
                it.trackSelectionParameters = it.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, option.trackIndex ?: 0))
                    .build()
            }
            // The search result is reused as cleaned when it is given. Otherwise the file is
            // downloaded and sanitized again. Any failure leaves the current subtitle showing.
            track != null && option.source == SubtitleTrackSource.ONLINE -> viewModelScope.launch {
                // Online files are cleaned and written to the subtitle cache, and played from there.
                val result = cleaned ?: onlineSubtitleRepository.downloadAndSanitizeArabicSubtitle(track.url, _uiState.value.durationMs)
                val file = result?.let { loadLocalSubtitleFile(track, it) } ?: return@launch
                showSideLoadedSubtitle(ActiveSubtitleMediaSpec(selectedExternalTrackUrl = track.url, localShiftedFile = file, localShiftedLanguage = track.language, localShiftedLabel = track.label))
            }
            // Other provider tracks are side-loaded directly by URL.
            track != null -> showSideLoadedSubtitle(ActiveSubtitleMediaSpec(externalTracks = listOf(track), selectedExternalTrackUrl = track.url))
        }
    }

    /** Writes the cleaned content with zero offset; a write failure gives no file. */
    private fun loadLocalSubtitleFile(track: ProviderSubtitleTrack, result: SanitizedSubtitleResult): File? = runCatching {
        // The file is written unshifted; a later offset writes a new file from the downloaded
        // text.
        SubtitleOffsetEngine.writeShiftedSubtitleFile(appContext.cacheDir, track.url, result.cleanContent, 0L, result.format)
    }.getOrNull()

    /** Side-loaded tracks need the media prepared again, at the position reached. */
    private fun showSideLoadedSubtitle(spec: ActiveSubtitleMediaSpec) {
        // The spec is stored even without a player or link, so the next prepare picks it up.
        subtitleSpec = spec
        val player = _exoPlayerFlow.value ?: return
        val link = failoverCoordinator?.currentLink ?: return
        // Text is enabled again and any embedded override is cleared, so a previous Off or
        // embedded choice does not stay in force over the side-loaded track.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .build()
        // The media is prepared again only when something is loaded, keeping the position and the
        // play/pause state.
        if (player.currentMediaItem != null) prepareLinkOnPlayer(link, player.currentPosition, player.playWhenReady)
    }

    /** Looks up Arabic subtitles online for the current title and shows the best cleaned one. */
    fun searchOnlineSubtitles() {
        val state = _uiState.value
        val card = state.card ?: return
        // Movies search without season and episode.
        val episode = state.currentEpisode.takeIf { card.mediaType != SeemaMediaType.MOVIE }
        _uiState.update { it.copy(isSearchingOnlineSubtitles = true) }
        // Captured before the search. It is checked again after each suspension, so results for a
        // replaced session are thrown away.
        val signature = activeSessionSignature
        viewModelScope.launch {
            val found = onlineSubtitleRepository.searchOnlineSubtitles(
                card.mediaType, card.imdbId, episode?.seasonNumber, episode?.episodeNumber, arabicOnly = true, tmdbId = card.tmdbId,
            )
            if (activeSessionSignature != signature) return@launch
            // Results already offered by a provider are dropped by URL.
            val seen = providerSubtitles.mapTo(HashSet()) { it.url }
            onlineSubtitles = found.filterNot { it.url in seen }
            rebuildSubtitleOptionList(_exoPlayerFlow.value?.currentTracks)
            _uiState.update { it.copy(isSearchingOnlineSubtitles = false, onlineSubtitleSearchCompleted = true) }
            if (isSubtitleChosenByUser || _uiState.value.selectedSubtitleOptionId != PlayerUiState.SUBTITLE_OFF_ID) return@launch
            // The chosen track arrives already cleaned, and applySubtitleOption reuses that result
            // instead of downloading it again.
            val (track, result) = onlineSubtitleRepository.pickBestSanitizedArabicSubtitle(onlineSubtitles, _uiState.value.durationMs) ?: return@launch
            // Picking suspends, so the session may have changed in the meantime.
            if (activeSessionSignature != signature) return@launch
            val option = _uiState.value.subtitleTrackOptions.firstOrNull { it.externalTrack?.url == track.url } ?: return@launch
            applySubtitleOption(option, result)
        }
    }

    /** Shifts the active external subtitle by [offsetMs] (clamped to ±30 s) and shows the shifted file. */
    fun applySubtitleOffset(offsetMs: Long) {
        // Returns when no external track is active.
        val track = _uiState.value.activeExternalSubtitleTrack ?: return
        _uiState.update { it.copy(isApplyingSubtitleOffset = true) }
        viewModelScope.launch {
            // A failure at any step, whether download, format detection, shift or write, gives
            // null. The current file then stays, and only the busy flag is cleared.
            val file = runCatching {
                val raw = onlineSubtitleRepository.downloadSubtitleText(track.url)
                val format = SubtitleOffsetEngine.detectFormat(raw, track.url)
                val shifted = SubtitleOffsetEngine.shiftSubtitleContent(raw, offsetMs, format)
                SubtitleOffsetEngine.writeShiftedSubtitleFile(appContext.cacheDir, track.url, shifted, offsetMs, format)
            }.getOrNull()
            if (file != null) {
                showSideLoadedSubtitle(ActiveSubtitleMediaSpec(selectedExternalTrackUrl = track.url, localShiftedFile = file, localShiftedLanguage = track.language, localShiftedLabel = track.label))
            }
            _uiState.update {
                // The stored offset is clamped. For example, 45000 becomes MAX_OFFSET_MS.
                it.copy(isApplyingSubtitleOffset = false, subtitleOffsetMs = if (file != null) offsetMs.coerceIn(SubtitleOffsetEngine.MIN_OFFSET_MS, SubtitleOffsetEngine.MAX_OFFSET_MS) else it.subtitleOffsetMs)
            }
        }
    }

    fun updateSubtitleStyle(transform: (SubtitleStyleState) -> SubtitleStyleState) {
        // Only saved here. The style collector in init updates the state.
        viewModelScope.launch { subtitleStyleStorage.updateStyle(transform) }
    }

    fun setAudioBoostLevel(level: Float) {
        // The controller gets the raw level, while the state stores it clamped to the controller's
        // range.
        audioBoostController.setBoostLevel(level)
        _uiState.update { it.copy(audioBoostLevel = level.coerceIn(PlayerAudioBoostController.MIN_BOOST_LEVEL, PlayerAudioBoostController.MAX_BOOST_LEVEL)) }
    }

    /** Starts the next episode, from its preloaded links when the preload is ready. */
    fun playNextEpisode() {
        val state = _uiState.value
        val card = state.card ?: return
        val next = state.nextEpisode ?: return
        val request = sessionRequest ?: return
        // The current episode's position is saved before the new session resets the tracker.
        flushProgress()
        // Returns the preload only if it belongs to this next episode; otherwise it is null and
        // the links are resolved again.
        val preloaded = nextEpisodePreloader.consumePreloadedFor(next)
        _uiState.update { it.copy(isSwitchingEpisode = true) }
        // The offline fields are cleared, so the next episode always streams even if this one
        // played offline.
        startSession(
            request.copy(
                episodeRef = preloaded?.episodeRef ?: EpisodeGridEngine.buildEpisodeRef(card, next),
                selectedLink = preloaded?.links?.firstOrNull(),
                allResolvedLinks = preloaded?.links.orEmpty(),
                isResolvingStreams = preloaded == null,
                isOfflinePlayback = false,
                offlineLocalSubtitlePath = null,
                offlineLocalSubtitleLabel = null,
            ),
        )
    }

    private suspend fun onTick() {
        val player = _exoPlayerFlow.value ?: return
        val state = _uiState.value
        val card = state.card ?: return
        if (!state.isSessionActive) return
        val position = player.currentPosition
        // An unknown duration counts as 0 here.
        val duration = player.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: 0L
        val coordinator = failoverCoordinator
        // The position is recorded only while READY, so failover resumes from a point that
        // actually played.
        if (player.playbackState == Player.STATE_READY) coordinator?.updateLastValidPosition(position)
        val active = SkipSegmentEngine.activeSegmentAt(position, state.skipSegments)
        // Only outro or credits segments count toward auto-next.
        val outro = active?.takeIf { it.type == SkipSegmentType.OUTRO || it.type == SkipSegmentType.CREDITS }
        val next = state.nextEpisode
        // Auto-next needs a next episode, and SkipSegmentEngine decides when the prompt shows.
        val showAutoNext = next != null && SkipSegmentEngine.shouldShowAutoNext(position, duration, outro, true, false)
        _uiState.update {
            it.copy(
                positionMs = position,
                durationMs = duration,
                bufferedPositionMs = player.bufferedPosition,
                playWhenReady = player.playWhenReady,
                activeSkipSegment = active,
                showQuickIntroSkip = SkipSegmentEngine.shouldShowQuickIntroSkip(
                    position, duration, it.skipSegments, card.mediaType == SeemaMediaType.TV || card.mediaType == SeemaMediaType.ANIME, false,
                ),
                autoNextState = if (showAutoNext && next != null) {
                    // The countdown is the whole seconds left, capped by
                    // AUTO_NEXT_COUNTDOWN_SECONDS. For example, a duration of 1500000 and a
                    // position of 1490500 give 9 unless the cap is lower.
                    AutoNextUiState(next, ((duration - position) / 1000L).toInt().coerceIn(0, SkipSegmentEngine.AUTO_NEXT_COUNTDOWN_SECONDS), it.isNextEpisodePreloaded)
                } else null,
            )
        }
        // A stall of the playing link fails over once it is long enough.
        if (player.playbackState == Player.STATE_BUFFERING && coordinator != null) {
            val now = android.os.SystemClock.elapsedRealtime()
            // The first buffering tick starts the clock, so stall lengths are measured at the tick
            // interval's 500 ms resolution.
            val since = bufferingSinceMs ?: now.also { bufferingSinceMs = it }
            // A non-null decision restarts the clock before switching, so the new link gets its
            // own full stall allowance.
            coordinator.onStallDetected(now - since, player.playWhenReady)?.let {
                bufferingSinceMs = null
                applyFailoverDecision(coordinator, it)
            }
        }
        val episode = state.currentEpisode
        // The preloader decides from the position and duration when to start loading the next
        // episode.
        nextEpisodePreloader.maybeTriggerPreload(viewModelScope, card, state.episodes, episode?.seasonNumber, episode?.episodeNumber, position, duration)
        if (player.isPlaying) {
            // Checkpoints are saved only while playing. A missing episode is saved as 0 and 0.
            progressTracker.maybeCheckpoint(card, episode?.seasonNumber ?: 0, episode?.episodeNumber ?: 0, position, duration, state.currentLink?.sourceId)
        }
    }

    /** Saves the position reached now, whatever the checkpoint interval. */
    private fun flushProgress() {
        val player = _exoPlayerFlow.value ?: return
        val state = _uiState.value
        val card: UnifiedMediaCard = state.card ?: return
        val episode = state.currentEpisode
        val position = player.currentPosition
        // Nothing is saved while the duration is unknown.
        val duration = player.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: return
        val sourceId = state.currentLink?.sourceId
        // Started at once and run to its end, also from onCleared, which comes after viewModelScope is cancelled.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // NonCancellable lets the write finish even when the scope is cancelled partway
            // through.
            withContext(NonCancellable) {
                progressTracker.flush(card, episode?.seasonNumber ?: 0, episode?.episodeNumber ?: 0, position, duration, sourceId)
            }
        }
    }

    private fun endSessionWork() {
        // Cancelling the job also cancels its children: the skip-segment fetch and the link
        // collector.
        sessionJob?.cancel()
        sessionJob = null
        activeSessionSignature = null
        failoverCoordinator = null
        providerSubtitles = emptyList()
        onlineSubtitles = emptyList()
        hasExplicitVideoOverride = false
        isSubtitleChosenByUser = false
        nextEpisodePreloader.reset()
        progressTracker.resetSession()
    }

    /** Ends the session: the progress is saved and the player released. */
    fun closeSession() {
        // Progress is saved first, while the state still holds the card, episode and link.
        flushProgress()
        endSessionWork()
        sessionRequest = null
        subtitleSpec = ActiveSubtitleMediaSpec()
        // The listener is removed before release, so the released player's callbacks no longer
        // reach this ViewModel.
        _exoPlayerFlow.value?.let { player ->
            player.removeListener(playerListener)
            player.release()
        }
        _exoPlayerFlow.value = null
        audioBoostController.release()
        if (backgroundAudioBridge.isBackgroundAudioActive.value) backgroundAudioBridge.deactivate(appContext)
        _uiState.update {
            // Only the audio boost, quality and subtitle style survive the reset.
            PlayerUiState(audioBoostLevel = it.audioBoostLevel, preferredPlaybackQuality = it.preferredPlaybackQuality, subtitleStyle = it.subtitleStyle)
        }
    }

    // The screen's controls: lock, HUD, sheets, speed and its hold-to-boost, aspect, background audio.
    fun setLocked(locked: Boolean) = _uiState.update { it.copy(isLocked = locked, activeSheet = PlayerSheetType.NONE) }

    fun setHudVisible(visible: Boolean) = _uiState.update { it.copy(isHudVisible = visible) }

    fun openSheet(sheet: PlayerSheetType) = _uiState.update { it.copy(activeSheet = sheet) }

    fun setAspectRatioMode(mode: PlayerAspectRatioMode) = _uiState.update { it.copy(aspectRatioMode = mode) }

    fun setPlaybackSpeed(speed: Float) {
        // The speed is always stored. While a hold boost is active, the stored speed is not
        // applied until the hold ends.
        _uiState.update { it.copy(playbackSpeed = speed) }
        applyPlaybackSpeed()
    }

    /** While the hold lasts the player runs at the top speed; on release the chosen speed returns. */
    fun setSpeedBoostActive(active: Boolean) {
        _uiState.update { it.copy(isSpeedBoostActive = active) }
        applyPlaybackSpeed()
    }

    private fun applyPlaybackSpeed() {
        val state = _uiState.value
        // The boost uses the last entry of PLAYBACK_SPEEDS.
        _exoPlayerFlow.value?.setPlaybackSpeed(if (state.isSpeedBoostActive) PlayerUiState.PLAYBACK_SPEEDS.last() else state.playbackSpeed)
    }

    /** Hands the player to the media session service, whose "next" plays the next episode. */
    fun setBackgroundAudioEnabled(enabled: Boolean) {
        // Without a player, nothing changes and the flag stays as it was.
        val player = _exoPlayerFlow.value ?: return
        if (enabled) {
            // The bridge gets a check that reads nextEpisode at call time, and playNextEpisode
            // itself.
            backgroundAudioBridge.activate(appContext, player, { _uiState.value.nextEpisode != null }, ::playNextEpisode)
        } else {
            backgroundAudioBridge.deactivate(appContext)
        }
        _uiState.update { it.copy(isBackgroundAudioEnabled = enabled) }
    }

    override fun onCleared() {
        // Saves progress and releases the player when the ViewModel is discarded.
        closeSession()
    }

    companion object {
        /**
         * The tick interval. It also limits how finely stalls and positions are sampled.
         */
        private const val TICK_INTERVAL_MS = 500L
        private const val NO_LINKS_MESSAGE = "No playable links were found"

        // Season 0 (specials) sorts after all other seasons; episode number breaks ties.
        private val EPISODE_ORDER: Comparator<UnifiedEpisode> =
            compareBy<UnifiedEpisode> { if (it.seasonNumber == 0) Int.MAX_VALUE else it.seasonNumber }
                .thenBy { it.episodeNumber }
    }
}

/** Starts playback from what was gathered once [delayMs] has passed, unless cancelled first. */
internal suspend fun awaitCoalescedPromotion(
    delayMs: Long,
    playbackStarted: Ref.BooleanRef,
    scope: CoroutineScope,
    viewModel: PlayerViewModel,
    sig: String,
    rawCollected: MutableList<ProviderStreamLink>,
    coalesceJob: Ref.ObjectRef<Job?>,
    request: StreamPlaybackRequest,
    resumeMs: Long,
    currentEp: UnifiedEpisode,
) {
    // playbackStarted and coalesceJob are shared refs, so this run sees the same flag and job as
    // other start paths.
    delay(delayMs)
    // A copy is ranked, so links that arrive after the wait cannot change the list being promoted.
    viewModel.startPlaybackFromCollected(playbackStarted, scope, sig, ArrayList(rawCollected), coalesceJob, request, resumeMs, currentEp)
}

/** An origin-language link arrived: start after a short 150 ms pause, so links arriving with it join. */
internal suspend fun promoteOnOriginMatch(
    playbackStarted: Ref.BooleanRef,
    scope: CoroutineScope,
    viewModel: PlayerViewModel,
    sig: String,
    rawCollected: MutableList<ProviderStreamLink>,
    coalesceJob: Ref.ObjectRef<Job?>,
    request: StreamPlaybackRequest,
    resumeMs: Long,
    currentEp: UnifiedEpisode,
) = awaitCoalescedPromotion(150L, playbackStarted, scope, viewModel, sig, rawCollected, coalesceJob, request, resumeMs, currentEp)

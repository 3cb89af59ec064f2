/*
 * Backs the media details screen and its stream-resolver and download-picker sheets, all held in
 * one `DetailsUiState` flow that every action replaces through `copy`. `load` shows a preview
 * built from the launch card, then fetches full details and reads watch history to pick the
 * default season and tab. It can also queue a one-time auto-play request for the UI to consume.
 * The resolver and the picker both collect links from `resolveAndLoadStreams` and publish a
 * freshly de-duplicated, ranked list on every emission. Three `Job` fields hold at most one load,
 * one stream resolution and one download resolution; each is cancelled before it is replaced, on
 * dismiss, or on `reset`.
 */
package com.evnovia.app.feature.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.bootstrap.BootstrapRepository
import com.evnovia.app.core.bootstrap.SeemaEntitlementsDto
import com.evnovia.app.core.catalog.CatalogMemoryCache
import com.evnovia.app.core.catalog.MediaDetailsRepository
import com.evnovia.app.core.catalog.UnifiedMediaDetails
import com.evnovia.app.core.catalog.UserLibraryRepository
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.downloads.SeemaDownloadRepository
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.registry.UnifiedCatalogClient
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

@HiltViewModel
class DetailsViewModel @Inject constructor(
    private val mediaDetailsRepository: MediaDetailsRepository,
    private val unifiedCatalogClient: UnifiedCatalogClient,
    private val userLibraryRepository: UserLibraryRepository,
    private val catalogMemoryCache: CatalogMemoryCache,
    private val downloadRepository: SeemaDownloadRepository,
    private val bootstrapRepository: BootstrapRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(DetailsUiState())
    val uiState: StateFlow<DetailsUiState> = _uiState.asStateFlow()

    /**
     * Exposed straight from the repository without `stateIn`, so its sharing behaviour is whatever
     * the repository provides.
     */
    val downloads = downloadRepository.downloads

    /**
     * The initial value is read synchronously from the repository, so subscribers get real
     * entitlements at once. `WhileSubscribed(5_000)` keeps the upstream alive for five seconds
     * after the last collector leaves.
     */
    val entitlements: StateFlow<SeemaEntitlementsDto> = bootstrapRepository.uiState
        .map { it.config.entitlements }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), bootstrapRepository.uiState.value.config.entitlements)

    /**
     * Cancelled and replaced on each full `load` and by `reset`.
     */
    private var loadJob: Job? = null
    /**
     * Owned by `openStreamResolver`; cancelled by a new load, a new resolver,
     * `dismissStreamResolver` and `reset`.
     */
    private var streamJob: Job? = null
    /**
     * Owned by `requestDownload`; cancelled by a new load, `confirmDownloadLink`,
     * `dismissDownloadPicker` and `reset`.
     */
    private var downloadResolveJob: Job? = null
    /**
     * Drives the same-target short-circuit in `load` and is the target that `retry` reloads.
     */
    private var lastTarget: DetailsLaunchTarget? = null
    /**
     * Lives as long as the view model and is not cleared by `reset`, so a nonce consumed before a
     * reset still cannot auto-play again.
     */
    private val consumedAutoPlayNonces = mutableSetOf<Long>()

    /**
     * Starts as an empty `GuestLocalState` until the repository flow emits.
     */
    val libraryState = userLibraryRepository.stateFlow.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        GuestLocalState(),
    )

    fun load(target: DetailsLaunchTarget) {
        // Each launch nonce may trigger auto-play only once.
        val shouldAutoPlay = target.autoOpenStreamResolver &&
            target.launchNonce !in consumedAutoPlayNonces
        // Reopening the same `canonicalId` with details already loaded and no auto-play pending
        // keeps everything and only applies `initialSeason`. For example, returning to a title
        // with `initialSeason = 2` just selects season 2 and resets the chunk.
        if (lastTarget?.canonicalId == target.canonicalId &&
            _uiState.value.details != null &&
            !shouldAutoPlay
        ) {
            target.initialSeason?.let { selectSeason(it) }
            return
        }
        lastTarget = target
        // Cancel every in-flight job first, so late results for a previous target cannot write
        // into the state built below.
        streamJob?.cancel()
        downloadResolveJob?.cancel()
        loadJob?.cancel()
        // The launch card is cached before details load.
        target.initialCard?.let { catalogMemoryCache.put(it) }
        // A card-only `UnifiedMediaDetails` lets the header render while `isLoading` is true.
        val instantPreview = target.initialCard?.let { card ->
            UnifiedMediaDetails(card = card)
        }
        // Movies and live items open on `CAST_INFO`, and anything else, including a missing card,
        // opens on `EPISODES`.
        val defaultTab = when {
            target.initialCard?.mediaType == SeemaMediaType.MOVIE -> DetailsPhoneTab.CAST_INFO
            target.initialCard?.mediaType == SeemaMediaType.LIVE -> DetailsPhoneTab.CAST_INFO
            else -> DetailsPhoneTab.EPISODES
        }
        // Assigning a fresh `DetailsUiState` drops the previous title's resolver, picker, filters,
        // sort mode and any error.
        _uiState.value = DetailsUiState(
            canonicalId = target.canonicalId,
            isLoading = true,
            details = instantPreview,
            selectedSeason = target.initialSeason,
            selectedTab = defaultTab,
        )
        loadJob = viewModelScope.launch {
            try {
                val details = mediaDetailsRepository.loadDetails(target.canonicalId, target.initialCard)
                // A failure to read the library is swallowed and treated as no history, so loading
                // still succeeds, just without a resume target.
                val watchHistory = runCatching { userLibraryRepository.stateFlow.first().watchHistory }
                    .getOrDefault(emptyList())
                val progressItems = watchHistory
                    .filter { it.canonicalId == details.card.canonicalId }
                val resume = EpisodeGridEngine.resolveResumeTarget(
                    episodes = details.episodes,
                    watchHistoryForMedia = progressItems,
                    mediaType = details.card.mediaType,
                )
                val defaultSeason = EpisodeGridEngine.pickDefaultSeason(
                    seasons = details.seasons,
                    preferredSeason = target.initialSeason,
                    resumeSeason = resume.seasonNumber,
                )
                // Reading the tab here keeps any tab the user picked while loading. Only
                // `EPISODES` is swapped for `CAST_INFO`, and only for a movie or live item with no
                // episodes. For example, a missing card defaults to `EPISODES`, and if the details
                // turn out to be an episode-less movie the tab becomes `CAST_INFO`.
                val currentTab = _uiState.value.selectedTab
                val resolvedTab = if (details.episodes.isEmpty() &&
                    (details.card.mediaType == SeemaMediaType.MOVIE || details.card.mediaType == SeemaMediaType.LIVE)
                ) {
                    when (currentTab) {
                        DetailsPhoneTab.EPISODES -> DetailsPhoneTab.CAST_INFO
                        else -> currentTab
                    }
                } else {
                    currentTab
                }
                // `selectedChunkIndex` goes back to 0 because the season may have changed.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = null,
                        details = details,
                        selectedSeason = defaultSeason,
                        selectedChunkIndex = 0,
                        selectedTab = resolvedTab,
                    )
                }
                // The nonce is recorded only after details load successfully, so a failed load
                // leaves it unconsumed. `add` returning false also stops a second load with the
                // same nonce from queuing another request.
                if (shouldAutoPlay && consumedAutoPlayNonces.add(target.launchNonce)) {
                    // An explicit episode needs both numbers; if no episode matches, `autoEpisode`
                    // is null and the request is built without a specific episode. Otherwise the
                    // resume target's episode is used.
                    val autoEpisode = if (target.initialSeason != null && target.initialEpisode != null) {
                        details.episodes.firstOrNull {
                            it.seasonNumber == target.initialSeason && it.episodeNumber == target.initialEpisode
                        }
                    } else {
                        resume.episode
                    }
                    val request = buildDirectPlaybackRequest(autoEpisode)
                    if (request != null) {
                        // The request stays pending until the UI calls
                        // `consumePendingDirectPlayback`.
                        _uiState.update { it.copy(pendingDirectPlaybackRequest = request) }
                    }
                }
            } catch (e: CancellationException) {
                // On the JVM the coroutine cancellation exception is this same class, so a
                // superseded load exits silently instead of reporting an error.
                throw e
            } catch (e: Throwable) {
                // Exceptions without a message fall back to the exception class's simple name.
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = e.message ?: e.javaClass.simpleName)
                }
            }
        }
    }

    /**
     * Clearing `lastTarget` stops the short-circuit in `load` from skipping the reload, and
     * auto-play is disabled so a retry never starts playback by itself.
     */
    fun retry() {
        val target = lastTarget ?: return
        lastTarget = null
        load(target.copy(autoOpenStreamResolver = false))
    }

    fun selectSeason(season: Int) {
        // Resetting the chunk index to 0 avoids carrying a page position from the old season into
        // the new one.
        _uiState.update { it.copy(selectedSeason = season, selectedChunkIndex = 0) }
    }

    fun selectChunk(index: Int) {
        // Negative indices clamp to 0; no upper bound is applied here.
        _uiState.update { it.copy(selectedChunkIndex = index.coerceAtLeast(0)) }
    }

    fun setAudioFilter(filter: EpisodeAudioFilter) {
        // Filtering changes the episode list, so paging restarts at chunk 0.
        _uiState.update { it.copy(audioFilter = filter, selectedChunkIndex = 0) }
    }

    fun setSortMode(mode: EpisodeSortMode) {
        // Sorting changes the episode order, so paging restarts at chunk 0.
        _uiState.update { it.copy(sortMode = mode, selectedChunkIndex = 0) }
    }

    fun setPhoneTab(tab: DetailsPhoneTab) {
        _uiState.update { it.copy(selectedTab = tab) }
    }

    fun setTvEpisodeDrawerOpen(open: Boolean) {
        _uiState.update { it.copy(isTvEpisodeDrawerOpen = open) }
    }

    fun toggleFavorite() {
        // Does nothing until details are loaded.
        val card = _uiState.value.details?.card ?: return
        viewModelScope.launch {
            userLibraryRepository.toggleFavorite(card)
        }
    }

    fun setWatchStatus(watchType: String) {
        val card = _uiState.value.details?.card ?: return
        viewModelScope.launch {
            userLibraryRepository.setLibraryStatus(card, watchType)
        }
    }

    fun toggleEpisodeWatched(episode: UnifiedEpisode, currentlyWatched: Boolean) {
        val card = _uiState.value.details?.card ?: return
        // A missing runtime defaults to 45 minutes and is clamped to at least one minute. For
        // example, runtime 0 gives 1 × 60 000 = 60 000 ms.
        val durationMs = (episode.runtimeMinutes ?: 45).coerceAtLeast(1) * 60_000L
        viewModelScope.launch {
            userLibraryRepository.markEpisodeWatched(
                card = card,
                seasonNumber = episode.seasonNumber,
                episodeNumber = episode.episodeNumber,
                watched = !currentlyWatched,
                durationMs = durationMs,
            )
        }
    }

    /**
     * Returns null only when no details are loaded. The request has no links, so the player
     * resolves them itself (isResolvingStreams).
     */
    fun buildDirectPlaybackRequest(episode: UnifiedEpisode?): StreamPlaybackRequest? {
        val state = _uiState.value
        val details = state.details ?: return null
        val card = details.card
        // The episode reference uses the currently selected audio filter.
        val episodeRef = EpisodeGridEngine.buildEpisodeRef(card, episode, state.audioFilter)
        return StreamPlaybackRequest(
            card = card,
            episodeRef = episodeRef,
            selectedLink = null,
            allResolvedLinks = emptyList(),
            episodes = details.episodes,
        )
    }

    fun consumePendingDirectPlayback() {
        _uiState.update { it.copy(pendingDirectPlaybackRequest = null) }
    }

    fun openStreamResolver(episode: UnifiedEpisode?) {
        val details = _uiState.value.details ?: return
        val card = details.card
        val episodeRef = EpisodeGridEngine.buildEpisodeRef(card, episode, _uiState.value.audioFilter)
        // Any earlier resolution is cancelled, and the sheet restarts from an empty list in the
        // loading state.
        streamJob?.cancel()
        _uiState.update {
            it.copy(
                streamResolver = StreamResolverUiState(
                    isOpen = true,
                    targetEpisode = episode,
                    episodeRef = episodeRef,
                    isLoading = true,
                    links = emptyList(),
                    activePlaybackRequest = null,
                    progressSavedFeedback = false,
                    errorMessage = null,
                ),
            )
        }
        streamJob = viewModelScope.launch {
            // Links are accumulated here, and on every emission the whole list is de-duplicated and
            // ranked again into a new list. The state never holds the list still being appended to.
            val collectedLinks = mutableListOf<ProviderStreamLink>()
            unifiedCatalogClient.resolveAndLoadStreams(card, episodeRef)
                .catch { e ->
                    _uiState.update {
                        // `catch` handles upstream failures and then completes normally, so
                        // `onCompletion` still runs afterwards and clears `isLoading`.
                        it.copy(streamResolver = it.streamResolver.copy(isLoading = false, errorMessage = e.message ?: e.javaClass.simpleName))
                    }
                }
                .onCompletion {
                    // `onCompletion` also runs when the job is cancelled. This check stops a
                    // cancelled collector from clearing `isLoading` on a resolver that a newer
                    // call has already opened.
                    if (!currentCoroutineContext().isActive) return@onCompletion
                    _uiState.update {
                        it.copy(
                            streamResolver = it.streamResolver.copy(
                                isLoading = false,
                            ),
                        )
                    }
                }
                .collect { link ->
                    collectedLinks += link
                    _uiState.update {
                        it.copy(
                            streamResolver = it.streamResolver.copy(
                                links = UnifiedCatalogClient.deduplicateAndRankStreams(collectedLinks),
                            ),
                        )
                    }
                }
        }
    }

    /**
     * Returns null when no details are loaded or the resolver has no `episodeRef`.
     */
    fun selectStreamLink(link: ProviderStreamLink): StreamPlaybackRequest? {
        val details = _uiState.value.details ?: return null
        val resolver = _uiState.value.streamResolver
        val episodeRef = resolver.episodeRef ?: return null
        // `allResolvedLinks` is a snapshot of the ranked links at the moment of selection; links
        // that arrive later are not added to it.
        val request = StreamPlaybackRequest(
            card = details.card,
            episodeRef = episodeRef,
            selectedLink = link,
            allResolvedLinks = resolver.links,
            episodes = details.episodes,
        )
        // Choosing a new link clears any earlier "progress saved" feedback.
        _uiState.update {
            it.copy(
                streamResolver = it.streamResolver.copy(
                    activePlaybackRequest = request,
                    progressSavedFeedback = false,
                ),
            )
        }
        return request
    }

    /** Records a resume point at a quarter of the episode runtime for the active playback request. */
    fun recordResumePointForActiveRequest() {
        val resolver = _uiState.value.streamResolver
        val request = resolver.activePlaybackRequest ?: return
        val episode = resolver.targetEpisode
        // A missing runtime defaults to 90 minutes. For example, a 40-minute episode gives
        // `durationMs` 2 400 000 and `positionMs` 600 000.
        val durationMs = (episode?.runtimeMinutes ?: 90).coerceAtLeast(1) * 60_000L
        viewModelScope.launch {
            userLibraryRepository.recordWatchProgress(
                card = request.card,
                seasonNumber = episode?.seasonNumber ?: 0,
                episodeNumber = episode?.episodeNumber ?: 0,
                positionMs = (durationMs * 0.25).toLong(),
                durationMs = durationMs,
                lastSourceId = request.selectedLink?.sourceId?.takeIf { it.isNotBlank() },
            )
            // Feedback is shown only after `recordWatchProgress` returns without throwing.
            _uiState.update {
                it.copy(streamResolver = it.streamResolver.copy(progressSavedFeedback = true))
            }
        }
    }

    fun dismissStreamResolver() {
        streamJob?.cancel()
        _uiState.update {
            // The resolver is replaced with a closed default state, which discards its links,
            // target and active request.
            it.copy(streamResolver = StreamResolverUiState(isOpen = false))
        }
    }

    fun requestDownload(episode: UnifiedEpisode?) {
        // The entitlement is read directly from the repository's current value, not from the
        // `entitlements` flow.
        val entitlements = bootstrapRepository.uiState.value.config.entitlements
        if (!entitlements.offlineDownloads) {
            // The locked dialog is shown even when no details are loaded.
            _uiState.update {
                it.copy(
                    downloadPicker = DownloadPickerUiState(
                        showLockedDialog = true,
                    ),
                )
            }
            return
        }
        val details = _uiState.value.details ?: return
        val card = details.card
        val episodeRef = EpisodeGridEngine.buildEpisodeRef(card, episode, _uiState.value.audioFilter)
        // Any earlier download resolution is cancelled before the picker restarts empty in the
        // resolving state.
        downloadResolveJob?.cancel()
        _uiState.update {
            it.copy(
                downloadPicker = DownloadPickerUiState(
                    isOpen = true,
                    targetEpisode = episode,
                    isResolving = true,
                    links = emptyList(),
                    errorMessage = null,
                    showLockedDialog = false,
                    downloadStartedMessage = false,
                ),
            )
        }
        // Uses the same accumulate, re-rank and publish pattern as `openStreamResolver`, writing
        // to `downloadPicker` instead.
        downloadResolveJob = viewModelScope.launch {
            val collectedLinks = mutableListOf<ProviderStreamLink>()
            unifiedCatalogClient.resolveAndLoadStreams(card, episodeRef)
                .catch { e ->
                    _uiState.update {
                        it.copy(
                            downloadPicker = it.downloadPicker.copy(
                                isResolving = false,
                                errorMessage = e.message ?: e.javaClass.simpleName,
                            ),
                        )
                    }
                }
                .onCompletion {
                    // Stops a cancelled resolution from clearing `isResolving` on a picker that a
                    // newer request has opened.
                    if (!currentCoroutineContext().isActive) return@onCompletion
                    _uiState.update {
                        it.copy(
                            downloadPicker = it.downloadPicker.copy(
                                isResolving = false,
                            ),
                        )
                    }
                }
                .collect { link ->
                    collectedLinks += link
                    _uiState.update {
                        it.copy(
                            downloadPicker = it.downloadPicker.copy(
                                links = UnifiedCatalogClient.deduplicateAndRankStreams(collectedLinks),
                            ),
                        )
                    }
                }
        }
    }

    /**
     * Uses the picker's `targetEpisode`, which may be null.
     */
    fun confirmDownloadLink(link: ProviderStreamLink) {
        val details = _uiState.value.details ?: return
        val card = details.card
        val episode = _uiState.value.downloadPicker.targetEpisode
        // Stops link resolution once the user has picked a link.
        downloadResolveJob?.cancel()
        viewModelScope.launch {
            downloadRepository.enqueueDownload(card, episode, link)
                .onSuccess {
                    // On success the picker is replaced by a closed state that carries only the
                    // started message.
                    _uiState.update {
                        it.copy(
                            downloadPicker = DownloadPickerUiState(isOpen = false, downloadStartedMessage = true),
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        // On failure the picker stays open with its links and shows the error.
                        it.copy(
                            downloadPicker = it.downloadPicker.copy(
                                isResolving = false,
                                errorMessage = e.message ?: e.javaClass.simpleName,
                            ),
                        )
                    }
                }
        }
    }

    fun dismissDownloadPicker() {
        // Only closes the picker and clears the error; its links and target episode stay in state.
        downloadResolveJob?.cancel()
        _uiState.update {
            it.copy(downloadPicker = it.downloadPicker.copy(isOpen = false, isResolving = false, errorMessage = null))
        }
    }

    fun dismissDownloadLockedDialog() {
        _uiState.update {
            it.copy(downloadPicker = it.downloadPicker.copy(showLockedDialog = false))
        }
    }

    fun showDownloadInProgressNotice() {
        _uiState.update {
            // Sets the same started flag that a successful enqueue sets.
            it.copy(downloadPicker = it.downloadPicker.copy(downloadStartedMessage = true))
        }
    }

    fun clearDownloadStartedMessage() {
        _uiState.update {
            it.copy(downloadPicker = it.downloadPicker.copy(downloadStartedMessage = false))
        }
    }

    fun buildOfflinePlaybackRequest(item: OfflineDownloadItem): StreamPlaybackRequest {
        return downloadRepository.buildOfflinePlaybackRequest(item)
    }

    fun reset() {
        loadJob?.cancel()
        streamJob?.cancel()
        downloadResolveJob?.cancel()
        lastTarget = null
        // Jobs and `lastTarget` are cleared, but consumed auto-play nonces are kept.
        _uiState.value = DetailsUiState()
    }
}

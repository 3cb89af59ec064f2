package com.evnovia.app.feature.details

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaMotion
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.downloads.SeemaDownloadFormatting
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.navigation.QuickSearchRequest
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry
import java.util.Locale
import kotlinx.coroutines.delay

private val DetailsPageListVerticalPadding = 40.dp

private val DetailsPageContentSpacing = 18.dp

@Composable
fun DetailsScreen(
    target: DetailsLaunchTarget,
    detailsViewModel: DetailsViewModel,
    focusMemory: FocusMemoryRegistry,
    onBack: () -> Unit,
    onOpenRecommended: (UnifiedMediaCard) -> Unit,
    onOpenQuickPreview: (UnifiedMediaCard) -> Unit,
    onOpenQuickSearch: (QuickSearchRequest) -> Unit,
    onLaunchPlayer: (StreamPlaybackRequest) -> Unit,
    onOpenAuth: () -> Unit = {},
) {
    // The launch nonce is a key so that opening the same title again with identical season,
    // episode and resolver flags still reloads it.
    LaunchedEffect(target.canonicalId, target.initialSeason, target.initialEpisode, target.autoOpenStreamResolver, target.launchNonce) {
        detailsViewModel.load(target)
    }
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val motion = LocalSeemaMotion.current
    val device = LocalSeemaDevice.current
    val context = LocalContext.current
    val isArabic = strings.language == SeemaLanguage.AR
    val uiState by detailsViewModel.uiState.collectAsState()
    val libraryState by detailsViewModel.libraryState.collectAsState()
    val downloads by detailsViewModel.downloads.collectAsState()
    val entitlements by detailsViewModel.entitlements.collectAsState()
    // If two downloads share an id, associateBy keeps the last one.
    val downloadsById =
        remember(downloads) {
            downloads.associateBy { it.downloadId }
        }
    // The notice hides itself 3.2 seconds after it appears. Keying on the flag restarts the timer
    // each time the flag turns true again.
    LaunchedEffect(uiState.downloadPicker.downloadStartedMessage) {
        if (uiState.downloadPicker.downloadStartedMessage) {
            delay(3200)
            detailsViewModel.clearDownloadStartedMessage()
        }
    }
    // The request is consumed before the player opens, so a recomposition that still sees the old
    // state cannot launch playback twice.
    LaunchedEffect(uiState.pendingDirectPlaybackRequest) {
        val pending = uiState.pendingDirectPlaybackRequest ?: return@LaunchedEffect
        detailsViewModel.consumePendingDirectPlayback()
        onLaunchPlayer(pending)
    }
    // Back closes the TV episode drawer first, and only leaves the screen when the drawer is
    // already closed.
    BackHandler(enabled = true) {
        if (uiState.isTvEpisodeDrawerOpen) {
            detailsViewModel.setTvEpisodeDrawerOpen(open = false)
        } else {
            onBack()
        }
    }

    val card = uiState.details?.card
    val title =
        if (card == null) {
            target.canonicalId
        } else if (isArabic) {
            card.displayTitleAr ?: target.canonicalId
        } else {
            card.displayTitleEn ?: target.canonicalId
        }
    // The overview falls back to the other language when the preferred one is missing.
    val overview =
        card?.let {
            if (isArabic) {
                it.overviewAr ?: it.overviewEn
            } else {
                it.overviewEn ?: it.overviewAr
            }
        }
    // A trailer URL that fails the production policy, including any cleartext URL, becomes null
    // instead of throwing.
    val validTrailerUrl =
        remember(card?.trailerUrl) {
            card?.trailerUrl?.let { raw ->
                runCatching {
                    ProviderUrlPolicy.PRODUCTION.validateUrl(raw, allowHttp = false).toString()
                }.getOrNull()
            }
        }
    val mediaHistory =
        remember(libraryState.watchHistory, card?.canonicalId) {
            // With no card loaded, history is empty, so no progress is attached.
            val cid = card?.canonicalId ?: return@remember emptyList()
            libraryState.watchHistory.filter { it.canonicalId == cid }
        }
    val libraryEntry =
        remember(libraryState.libraryItems, card?.canonicalId) {
            val cid = card?.canonicalId ?: return@remember null
            libraryState.libraryItems.find { it.canonicalId == cid }
        }
    // Because && binds tighter than ||, this is true when the entry exists and is either a
    // favorite or has a watch type other than "none".
    val isBookmarked =
        libraryEntry != null &&
            libraryEntry.isFavorite ||
            libraryEntry != null &&
            libraryEntry.watchType != "none"
    val allEpisodes = uiState.details?.episodes.orEmpty()
    val seasons = uiState.details?.seasons.orEmpty()
    val selectedSeason =
        uiState.selectedSeason ?: EpisodeGridEngine.pickDefaultSeason(seasons)
    val seasonEpisodes =
        remember(allEpisodes, selectedSeason) {
            // With no season selected or picked by default, every episode is shown.
            if (selectedSeason == null) {
                allEpisodes
            } else {
                allEpisodes.filter { it.seasonNumber == selectedSeason }
            }
        }
    val audioFilter = uiState.audioFilter
    val sortMode = uiState.sortMode
    // Progress is attached before filtering and sorting, so the filter and the sort both see the
    // watch state.
    val processedEpisodes =
        remember(seasonEpisodes, mediaHistory, audioFilter, sortMode, isArabic) {
            val enriched = EpisodeGridEngine.attachWatchProgress(seasonEpisodes, mediaHistory)
            val audioFiltered = EpisodeGridEngine.filterByAudio(enriched, audioFilter)
            EpisodeGridEngine.sortEpisodes(audioFiltered, sortMode, isArabic)
        }
    // Chunks depend only on the episode count, so a reordering that keeps the count reuses the
    // same ranges.
    val rangeChunks =
        remember(processedEpisodes.size) { EpisodeGridEngine.buildRangeChunks(processedEpisodes.size) }
    val selectedChunkIndex = uiState.selectedChunkIndex
    val visibleEpisodes =
        remember(processedEpisodes, rangeChunks, selectedChunkIndex) {
            EpisodeGridEngine.sliceByChunk(processedEpisodes, rangeChunks, uiState.selectedChunkIndex)
        }
    val countdown =
        remember(
            allEpisodes,
            uiState.details?.nextAiringEpochMs,
            uiState.details?.nextEpisodeToAir,
            uiState.details?.seriesStatus,
            uiState.details?.inProduction,
        ) {
            EpisodeGridEngine.computeNextEpisodeCountdown(
                episodes = allEpisodes,
                nextAiringEpochMs = uiState.details?.nextAiringEpochMs,
                nextEpisodeToAir = uiState.details?.nextEpisodeToAir,
                seriesStatus = uiState.details?.seriesStatus,
                inProductionFallback = uiState.details?.inProduction == true,
            )
        }
    val isOngoingSeries =
        remember(uiState.details?.seriesStatus, uiState.details?.inProduction) {
            EpisodeGridEngine.isOngoingSeries(
                seriesStatus = uiState.details?.seriesStatus,
                inProductionFallback = uiState.details?.inProduction == true,
            )
        }
    val type = card?.mediaType
    val movieWatchProgress =
        remember(mediaHistory, allEpisodes, type) {
            // Movie progress comes only from history, and only for a MOVIE or LIVE title with no
            // episodes. Series titles get null here.
            if (allEpisodes.isEmpty() && (type == SeemaMediaType.MOVIE || type == SeemaMediaType.LIVE)) {
                EpisodeGridEngine.resolveMovieWatchProgress(mediaHistory)
            } else {
                null
            }
        }
    // The summary covers the filtered and sorted season list, not every episode of the series.
    val seasonWatchSummary =
        remember(processedEpisodes) { EpisodeGridEngine.computeSeasonWatchSummary(processedEpisodes) }
    val resumeTarget =
        remember(allEpisodes, mediaHistory, type) {
            // A card with no media type is resolved as a movie.
            EpisodeGridEngine.resolveResumeTarget(allEpisodes, mediaHistory, type ?: SeemaMediaType.MOVIE)
        }
    val watchNowLabel =
        remember(resumeTarget, movieWatchProgress, strings) {
            when {
                // Season 2, episode 5 formats as "S02E05". Locale.US keeps the digits ASCII, and
                // the LTR isolation stops Arabic text from reordering the code.
                resumeTarget.isResume && resumeTarget.seasonNumber != null && resumeTarget.episodeNumber != null -> {
                    val se =
                        String.format(
                            Locale.US,
                            "S%02dE%02d",
                            resumeTarget.seasonNumber,
                            resumeTarget.episodeNumber,
                        )
                    "${strings.detailsResumePrefix} ${isolateLtr(se)}"
                }
                movieWatchProgress != null && !movieWatchProgress.isWatched -> strings.detailsResumePrefix
                else -> strings.heroPlayAction
            }
        }
    val primaryPlayFocus = remember { FocusRequester() }
    // Focus is requested only on TV once a card exists. runCatching covers a requester that is not
    // yet attached to a composed node, which makes requestFocus throw.
    LaunchedEffect(card?.canonicalId, device.isTv) {
        if (device.isTv && card != null) {
            runCatching { primaryPlayFocus.requestFocus() }
        }
    }
    val listState = rememberLazyListState()
    // The expanded state is saved per title, so opening a different title starts collapsed.
    var overviewExpanded by rememberSaveable(target.canonicalId) { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize().background(colors.canvas),
        contentAlignment = Alignment.TopStart,
    ) {
        when {
            // The spinner shows only while nothing is loaded yet; a card already present stays
            // visible during a reload.
            card == null && uiState.isLoading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = colors.accent)
                }
            }
            // When there is no card and loading has stopped, nothing is drawn over the canvas.
            card != null -> {
            val heroBackdrop = card.backdropUrl ?: card.posterUrl
            val isWideOrTv = device.formFactor.usesNavigationRail
            val listPadding =
                PaddingValues(
                    bottom = DetailsPageListVerticalPadding,
                )
            LazyColumn(
                modifier =
                    Modifier.fillMaxSize()
                        .navigationBarsPadding(),
                state = listState,
                contentPadding = listPadding,
                verticalArrangement = Arrangement.spacedBy(DetailsPageContentSpacing),
            ) {
                detailsContent(
                    isWideOrTv = isWideOrTv,
                    allEpisodes = allEpisodes,
                    heroBackdrop = heroBackdrop,
                    card = card,
                    visibleEpisodes = visibleEpisodes,
                    details = uiState.details,
                    context = context,
                    motion = motion,
                    listState = listState,
                    title = title,
                    colors = colors,
                    shapes = shapes,
                    onBack = onBack,
                    strings = strings,
                    isOngoingSeries = isOngoingSeries,
                    movieWatchProgress = movieWatchProgress,
                    seasonWatchSummary = seasonWatchSummary,
                    selectedSeason = selectedSeason,
                    countdown = countdown,
                    overview = overview,
                    primaryPlayFocus = primaryPlayFocus,
                    detailsViewModel = detailsViewModel,
                    resumeTarget = resumeTarget,
                    onLaunchPlayer = onLaunchPlayer,
                    isBookmarked = isBookmarked,
                    downloadsById = downloadsById,
                    validTrailerUrl = validTrailerUrl,
                    watchNowLabel = watchNowLabel,
                    entitlements = entitlements,
                    overviewExpanded = overviewExpanded,
                    uiState = uiState,
                    seasons = seasons,
                    rangeChunks = rangeChunks,
                    focusMemory = focusMemory,
                    onOpenRecommended = onOpenRecommended,
                    onOpenQuickPreview = onOpenQuickPreview,
                )
            }
            // The drawer is drawn only on wide or TV layouts, even if the open flag is set
            // elsewhere.
            if (isWideOrTv && uiState.isTvEpisodeDrawerOpen) {
                val posterHeaders = card.posterHeaders
                val canonical = card.canonicalId
                val offlineDownloads = entitlements.offlineDownloads
                TvEpisodeDrawer(
                    title = title,
                    seasons = seasons,
                    selectedSeason = selectedSeason,
                    rangeChunks = rangeChunks,
                    selectedChunkIndex = uiState.selectedChunkIndex,
                    audioFilter = uiState.audioFilter,
                    sortMode = uiState.sortMode,
                    countdown = countdown,
                    episodes = visibleEpisodes,
                    heroBackdrop = heroBackdrop,
                    onClose = { detailsViewModel.setTvEpisodeDrawerOpen(open = false) },
                    onSeasonSelect = { detailsViewModel.selectSeason(it) },
                    onChunkSelect = { detailsViewModel.selectChunk(it) },
                    onAudioFilter = { detailsViewModel.setAudioFilter(it) },
                    onSortMode = { detailsViewModel.setSortMode(it) },
                    onEpisodeToggleWatched = { ep, watched -> detailsViewModel.toggleEpisodeWatched(ep, watched) },
                    posterImageHeaders = posterHeaders,
                    onEpisodePlay = { episode ->
                        detailsViewModel.setTvEpisodeDrawerOpen(open = false)
                        detailsViewModel.buildDirectPlaybackRequest(episode)?.let(onLaunchPlayer)
                    },
                    onEpisodeSources = { episode ->
                        detailsViewModel.setTvEpisodeDrawerOpen(open = false)
                        detailsViewModel.openStreamResolver(episode)
                    },
                    downloadMediaId = canonical,
                    downloadsById = downloadsById,
                    offlineDownloadsEntitlement = offlineDownloads,
                    onEpisodeDownload = { episode ->
                        val dlKey =
                            SeemaDownloadFormatting.buildDownloadId(
                                mediaId = card.canonicalId,
                                seasonNumber = episode.seasonNumber,
                                episodeNumber = episode.episodeNumber,
                            )
                        val existing = downloadsById[dlKey]
                        detailsViewModel.setTvEpisodeDrawerOpen(open = false)
                        if (existing?.isCompleted == true) {
                            // A finished download plays offline, a running one shows a notice, and
                            // anything else starts a new download. The drawer is closed first in
                            // every case.
                            onLaunchPlayer(
                                detailsViewModel.buildOfflinePlaybackRequest(existing),
                            )
                        } else if (existing?.isActive == true) {
                            detailsViewModel.showDownloadInProgressNotice()
                        } else {
                            detailsViewModel.requestDownload(episode)
                        }
                    },
                )
            }
            DownloadQualitySheet(
                title = title,
                picker = uiState.downloadPicker,
                onDismiss = { detailsViewModel.dismissDownloadPicker() },
                onConfirm = { link ->
                    detailsViewModel.confirmDownloadLink(link)
                },
            )
            if (uiState.downloadPicker.showLockedDialog) {
                DownloadVipLockedDialog(
                    onDismiss = { detailsViewModel.dismissDownloadLockedDialog() },
                    onOpenAuth = onOpenAuth,
                )
            }
            if (uiState.downloadPicker.downloadStartedMessage) {
                Row(
                    modifier =
                        Modifier.align(Alignment.BottomCenter)
                            .navigationBarsPadding()
                            .padding(horizontal = 20.dp, vertical = 22.dp)
                            .clip(shapes.pillShape)
                            .background(colors.elevated)
                            .border(1.dp, colors.success, shapes.pillShape)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.DownloadDone,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.success,
                    )
                    Text(
                        text = strings.downloadStartedNotice,
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The sheet closes only when the selected link yields a playback request; a null
            // result leaves it open.
            StreamResolverSheet(
                title = title,
                resolver = uiState.streamResolver,
                onDismiss = { detailsViewModel.dismissStreamResolver() },
                onPlayLink = { link ->
                    val playbackRequest = detailsViewModel.selectStreamLink(link)
                    playbackRequest?.let { request ->
                        detailsViewModel.dismissStreamResolver()
                        onLaunchPlayer(request)
                    }
                },
                onRecordResumePoint = {
                    detailsViewModel.recordResumePointForActiveRequest()
                },
            )
        }
        }
    }
}

/*
 * Builds the media details screen from the view model's state flows and routes every user action
 * back to the view model or to the navigation callbacks. DetailsScreen collects the UI, library,
 * download and entitlement state and derives display values from them: title, overview, trailer
 * URL, bookmark flag, the episode list and the resume label. The episode list is worked in a fixed
 * order: season filter, then watch progress, audio filter, sort, range chunks, and a slice for the
 * selected chunk. The LazyColumn content comes from detailsContent, which passes State holders
 * rather than snapshots so that items read the newest state. Overlays are drawn over the list, and
 * back presses close them one at a time in the order set by handleBack.
 */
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
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.bootstrap.SeemaEntitlementsDto
import com.evnovia.app.core.catalog.UnifiedMediaDetails
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaMotion
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.ui.focus.seemaFocusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Schedule
import com.evnovia.app.core.catalog.SeemaDateUtils
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.unit.Dp
import com.evnovia.app.core.provider.model.ProviderCastMember
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.Person
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import coil.compose.AsyncImage
import coil.request.ImageRequest
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.pointerInput
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.feature.components.SeemaPosterCard
import com.evnovia.app.feature.components.mediaTypeDisplayLabel

/**
 * Used only as the list's bottom content padding, so the last item can scroll clear of the screen
 * edge. The top has no padding.
 */
private val DetailsPageListVerticalPadding = 40.dp

/**
 * Vertical gap between consecutive LazyColumn items, applied through Arrangement.spacedBy.
 */
private val DetailsPageContentSpacing = 18.dp

/**
 * Entry composable for one details target. The view model owns all mutable screen state. This
 * function only derives values for display and forwards callbacks: onLaunchPlayer receives every
 * playback request, whether it comes from a direct play, a picked stream link or a finished
 * download. onOpenAuth defaults to a no-op, so the locked-download dialog needs it set before it
 * can lead anywhere.
 */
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
    // Reloads whenever any keyed field of the target changes. launchNonce lets the same title with
    // the same season and episode run load again, because a new nonce alone restarts the effect.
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
    // The holders go to the list items, which read them where they draw.
    val uiStateHolder = detailsViewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val libraryState by detailsViewModel.libraryState.collectAsState()
    val downloads by detailsViewModel.downloads.collectAsState()
    val entitlementsHolder = detailsViewModel.entitlements.collectAsState()
    val entitlements by entitlementsHolder
    // Index of downloads by downloadId, so each episode row can find its download in one lookup.
    // It is rebuilt only when the downloads list changes. associateBy keeps the last item when two
    // items share an id.
    val downloadsById =
        remember(downloads) {
            downloads.associateBy { it.downloadId }
        }
    // Auto-hides the "download started" toast. When the flag turns true, the effect waits 3.2 s
    // and then clears it. If the flag changes before the delay ends, the key change cancels this
    // run. A new true value starts a fresh 3.2 s wait.
    LaunchedEffect(uiState.downloadPicker.downloadStartedMessage) {
        if (uiState.downloadPicker.downloadStartedMessage) {
            delay(3200)
            detailsViewModel.clearDownloadStartedMessage()
        }
    }
    // Runs once for each new pending request. The request is held in a local first, so the value
    // passed to onLaunchPlayer stays fixed even though consumePendingDirectPlayback runs before
    // it. A null request ends the effect without doing anything.
    LaunchedEffect(uiState.pendingDirectPlaybackRequest) {
        val pending = uiState.pendingDirectPlaybackRequest ?: return@LaunchedEffect
        detailsViewModel.consumePendingDirectPlayback()
        onLaunchPlayer(pending)
    }
    // Back closes the topmost open overlay first, and only leaves the screen when none is open.
    BackHandler(enabled = true) {
        // The holder, not the uiState snapshot, is passed so that handleBack reads the state at
        // the moment of the press, not the state captured at the last composition.
        handleBack(detailsViewModel, onBack, uiStateHolder)
    }

    val card = uiState.details?.card
    // The title uses the localized display title of the current language and falls back to the
    // canonicalId. It never falls back to the other language. An Arabic UI with only an English
    // title therefore shows the canonicalId.
    val title =
        if (card == null) {
            target.canonicalId
        } else if (isArabic) {
            card.displayTitleAr ?: target.canonicalId
        } else {
            card.displayTitleEn ?: target.canonicalId
        }
    // Unlike the title, the overview falls back to the other language. It is null only when there
    // is no card or neither language has text.
    val overview =
        card?.let {
            if (isArabic) {
                it.overviewAr ?: it.overviewEn
            } else {
                it.overviewEn ?: it.overviewAr
            }
        }
    // The raw trailer URL is checked against the production URL policy with plain http refused.
    // Any exception from validation becomes null, so a rejected URL acts as if there were no
    // trailer. The result is kept until the raw URL changes.
    val validTrailerUrl =
        remember(card?.trailerUrl) {
            card?.trailerUrl?.let { raw ->
                runCatching {
                    ProviderUrlPolicy.PRODUCTION.validateUrl(raw, allowHttp = false).toString()
                }.getOrNull()
            }
        }
    // Watch history for this title only. Before a card exists it is an empty list, so the progress
    // helpers below get empty input and not null.
    val mediaHistory =
        remember(libraryState.watchHistory, card?.canonicalId) {
            val cid = card?.canonicalId ?: return@remember emptyList()
            libraryState.watchHistory.filter { it.canonicalId == cid }
        }
    // First library item with this title's canonicalId, or null when there is no card or no such
    // item.
    val libraryEntry =
        remember(libraryState.libraryItems, card?.canonicalId) {
            val cid = card?.canonicalId ?: return@remember null
            libraryState.libraryItems.find { it.canonicalId == cid }
        }
    // Because && binds tighter than ||, this reads (entry exists and is a favorite) or (entry
    // exists and watchType is not "none"). For example, an entry with isFavorite false and
    // watchType "watching" counts as bookmarked. No entry at all means false.
    val isBookmarked =
        libraryEntry != null &&
            libraryEntry.isFavorite ||
            libraryEntry != null &&
            libraryEntry.watchType != "none"
    val allEpisodes = uiState.details?.episodes.orEmpty()
    val seasons = uiState.details?.seasons.orEmpty()
    // The user's season choice wins. Otherwise the engine picks a default from the season list.
    // The result can still be null, and later steps handle that.
    val selectedSeason =
        uiState.selectedSeason ?: EpisodeGridEngine.pickDefaultSeason(seasons)
    // A null season shows every episode. Otherwise only episodes whose seasonNumber matches are
    // kept, so season 0 shows only the episodes numbered into season 0.
    val seasonEpisodes =
        remember(allEpisodes, selectedSeason) {
            if (selectedSeason == null) {
                allEpisodes
            } else {
                allEpisodes.filter { it.seasonNumber == selectedSeason }
            }
        }
    val audioFilter = uiState.audioFilter
    val sortMode = uiState.sortMode
    // Order matters. Progress is attached first, so the audio filter and the sort work on enriched
    // items. The sort takes isArabic, which is why the language is a remember key. The season
    // watch summary and the range chunks below are both computed from this result.
    val processedEpisodes =
        remember(seasonEpisodes, mediaHistory, audioFilter, sortMode, isArabic) {
            val enriched = EpisodeGridEngine.attachWatchProgress(seasonEpisodes, mediaHistory)
            val audioFiltered = EpisodeGridEngine.filterByAudio(enriched, audioFilter)
            EpisodeGridEngine.sortEpisodes(audioFiltered, sortMode, isArabic)
        }
    // Chunks are labelled with the episode numbers at their ends, in the list's current order.
    val rangeChunks =
        remember(processedEpisodes) { EpisodeGridEngine.buildRangeChunks(processedEpisodes.map { it.episode.episodeNumber }) }
    // Read here so that a change to the chunk index is a remember key for the slice below.
    val selectedChunkIndex = uiState.selectedChunkIndex
    // The episodes actually drawn. The processed list is cut to the selected range chunk. Both the
    // phone list and the TV drawer show this same slice.
    val visibleEpisodes =
        remember(processedEpisodes, rangeChunks, selectedChunkIndex) {
            EpisodeGridEngine.sliceByChunk(processedEpisodes, rangeChunks, uiState.selectedChunkIndex)
        }
    // The countdown depends on the episode list and on four schedule fields of the details. A null
    // inProduction is passed as false. Each field is a remember key, so a change to any of them
    // recomputes the countdown.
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
                inProduction = uiState.details?.inProduction == true,
            )
        }
    // Drives the "ongoing" pill in the hero meta row. As above, a missing inProduction counts as
    // false.
    val isOngoingSeries =
        remember(uiState.details?.seriesStatus, uiState.details?.inProduction) {
            EpisodeGridEngine.isOngoingSeries(
                seriesStatus = uiState.details?.seriesStatus,
                inProduction = uiState.details?.inProduction == true,
            )
        }
    val type = card?.mediaType
    // Movie-style progress exists only for MOVIE or LIVE titles that have no episodes. Any title
    // with episodes gets null here and uses the season summary instead.
    val movieWatchProgress =
        remember(mediaHistory, allEpisodes, type) {
            if (allEpisodes.isEmpty() && (type == SeemaMediaType.MOVIE || type == SeemaMediaType.LIVE)) {
                EpisodeGridEngine.resolveMovieWatchProgress(mediaHistory)
            } else {
                null
            }
        }
    // Counts come from the processed list, so an active audio filter also narrows the
    // watched/total figures. Chunk slicing does not.
    val seasonWatchSummary =
        remember(processedEpisodes) { EpisodeGridEngine.computeSeasonWatchSummary(processedEpisodes) }
    // A card without a media type (no card yet) is resolved as a movie.
    val resumeTarget =
        remember(allEpisodes, mediaHistory, type) {
            EpisodeGridEngine.resolveResumeTarget(allEpisodes, mediaHistory, type ?: SeemaMediaType.MOVIE)
        }
    // Example: a resume target at season 1, episode 5 gives the resume prefix followed by
    // "S01E05". Locale.US keeps the digits ASCII, and isolateLtr keeps the code left-to-right
    // inside Arabic text. A movie that is started but not watched gets only the prefix. Any other
    // case gets the plain play label.
    val watchNowLabel =
        remember(resumeTarget, movieWatchProgress, strings) {
            when {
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
    // Kept across recompositions and attached to the primary play button inside the actions item.
    // On TV it receives initial focus.
    val primaryPlayFocus = remember { FocusRequester() }
    // Runs again for each new title on TV. requestFocus throws when the requester is not yet
    // attached to a node, so runCatching turns a call made before the button is laid out into a
    // no-op.
    LaunchedEffect(card?.canonicalId, device.isTv) {
        if (device.isTv && card != null) {
            runCatching { primaryPlayFocus.requestFocus() }
        }
    }
    // Created in this composable, not in the list, so the hero item can read the same scroll state
    // that the LazyColumn drives.
    val listState = rememberLazyListState()
    // Saved across configuration changes. A new canonicalId resets it to collapsed.
    val overviewExpanded = rememberSaveable(target.canonicalId) { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize().background(colors.canvas),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order matters. Once a card exists it is drawn even while a reload is running or
        // after a later error, so stale content stays on screen. With no card, not loading and no
        // error, nothing is drawn over the canvas.
        when {
            card == null && uiState.isLoading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = colors.accent)
                }
            }
            // A load that failed before any card arrived shows the error with a retry.
            card == null && uiState.errorMessage != null -> {
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(strings.detailsPartialLoadError, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                    ActionOutlineButton(icon = Icons.Rounded.Refresh, label = strings.retry, onClick = { detailsViewModel.retry() })
                }
            }
            card != null -> {
            val heroBackdrop = card.backdropUrl ?: card.posterUrl
            // The navigation-rail flag of the form factor picks the TV layout. That layout has no
            // phone tabs and has the episode drawer and the side-panel resolver.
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
                    details = uiState.details ?: return@LazyColumn,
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
                    entitlements = entitlementsHolder,
                    overviewExpanded = overviewExpanded,
                    uiState = uiStateHolder,
                    seasons = seasons,
                    rangeChunks = rangeChunks,
                    focusMemory = focusMemory,
                    onOpenRecommended = onOpenRecommended,
                    onOpenQuickPreview = onOpenQuickPreview,
                )
            }
            // Every drawer action first closes the drawer and then acts, so the player or the
            // resolver opens with the drawer already shut.
            if (isWideOrTv && uiState.isTvEpisodeDrawerOpen) {
                val posterHeaders = card.posterHeaders
                val canonical = card.canonicalId
                val offlineDownloads = entitlements.offlineDownloads
                TvEpisodeDrawer(
                    title = title,
                    seasons = seasons,
                    selectedSeason = selectedSeason,
                    chunks = rangeChunks,
                    selectedChunkIndex = uiState.selectedChunkIndex,
                    audioFilter = uiState.audioFilter,
                    sortMode = uiState.sortMode,
                    countdown = countdown,
                    episodes = visibleEpisodes,
                    fallbackBackdropUrl = heroBackdrop,
                    onDismiss = { detailsViewModel.setTvEpisodeDrawerOpen(open = false) },
                    onSelectSeason = { detailsViewModel.selectSeason(it) },
                    onSelectChunk = { detailsViewModel.selectChunk(it) },
                    onSelectAudioFilter = { detailsViewModel.setAudioFilter(it) },
                    onSelectSortMode = { detailsViewModel.setSortMode(it) },
                    onToggleWatched = { ep, watched -> detailsViewModel.toggleEpisodeWatched(ep, watched) },
                    fallbackBackdropHeaders = posterHeaders,
                    onPlayEpisode = { episode ->
                        detailsViewModel.setTvEpisodeDrawerOpen(open = false)
                        detailsViewModel.buildDirectPlaybackRequest(episode)?.let(onLaunchPlayer)
                    },
                    onLongPressEpisode = { episode ->
                        detailsViewModel.setTvEpisodeDrawerOpen(open = false)
                        detailsViewModel.openStreamResolver(episode)
                    },
                    canonicalId = canonical,
                    downloadsById = downloadsById,
                    isDownloadUnlocked = offlineDownloads,
                    onDownloadEpisode = { episode ->
                        val dlKey =
                            SeemaDownloadFormatting.buildDownloadId(
                                mediaId = card.canonicalId,
                                seasonNumber = episode.seasonNumber,
                                episodeNumber = episode.episodeNumber,
                            )
                        val existing = downloadsById[dlKey]
                        detailsViewModel.setTvEpisodeDrawerOpen(open = false)
                        if (existing?.isCompleted == true) {
                            // Download tap in the drawer. The id is built from the canonical id,
                            // season and episode, and the same id keys downloadsById. A completed
                            // item plays offline. An active one only shows the in-progress notice.
                            // Anything else, including a failed or missing item, asks for a new
                            // download.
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
            // Composed on every pass with the current picker state. Choosing a link hands it to
            // the view model to start the download.
            DownloadQualitySheet(
                title = title,
                state = uiState.downloadPicker,
                onDismiss = { detailsViewModel.dismissDownloadPicker() },
                onSelectLink = { link ->
                    detailsViewModel.confirmDownloadLink(link)
                },
            )
            // The locked dialog depends on its own flag, separate from the picker, and handleBack
            // closes it after the picker.
            if (uiState.downloadPicker.showLockedDialog) {
                DownloadVipLockedDialog(
                    onDismiss = { detailsViewModel.dismissDownloadLockedDialog() },
                    onOpenAuth = onOpenAuth,
                )
            }
            // Bottom toast that stays up while the flag is set. The LaunchedEffect on the same
            // flag clears it after 3.2 s.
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
            // A link only launches playback when selectStreamLink returns a request. In that case
            // the sheet is dismissed first and then the player opens. A null result leaves the
            // sheet open.
            StreamResolverSheet(
                title = title,
                resolver = uiState.streamResolver,
                onDismiss = { detailsViewModel.dismissStreamResolver() },
                onPlayLink = { link ->
                    detailsViewModel.selectStreamLink(link)?.let { request ->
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

/**
 * These readers return the holder's value at call time. Code that receives a holder therefore sees
 * the newest state when it reads, not the state from when it was handed over.
 */
internal fun State<DetailsUiState>.readUiState(): DetailsUiState = value

private fun State<GuestLocalState>.readLibraryState(): GuestLocalState = value

private fun State<List<OfflineDownloadItem>>.readDownloads(): List<OfflineDownloadItem> = value

internal fun State<SeemaEntitlementsDto>.readEntitlements(): SeemaEntitlementsDto = value

// Closes the topmost open overlay first; only navigates back when nothing is open.
private fun handleBack(detailsViewModel: DetailsViewModel, onBack: () -> Unit, uiState: State<DetailsUiState>) {
    // The check order sets the stacking order. The download picker closes first, then the locked
    // dialog, then the stream resolver, then the TV drawer. With both the picker and the resolver
    // open, the first press closes only the picker and the second closes the resolver. Each check
    // reads the holder again.
    when {
        uiState.readUiState().downloadPicker.isOpen -> detailsViewModel.dismissDownloadPicker()
        uiState.readUiState().downloadPicker.showLockedDialog -> detailsViewModel.dismissDownloadLockedDialog()
        uiState.readUiState().streamResolver.isOpen -> detailsViewModel.dismissStreamResolver()
        uiState.readUiState().isTvEpisodeDrawerOpen -> detailsViewModel.setTvEpisodeDrawerOpen(false)
        else -> onBack()
    }
}

/**
 * Accessor pair for the overview expand flag. Items read and write through the shared
 * MutableState, so the expansion survives recycling of the item.
 */
internal fun MutableState<Boolean>.readOverviewExpanded() = value

internal fun MutableState<Boolean>.writeOverviewExpanded(value: Boolean) {
    this.value = value
}

/**
 * Adds the list's items with fixed string keys, so Compose keeps item state and scroll position
 * when the content changes. The hero and the actions/overview items always come first. Phones then
 * get a tab row and the active tab's items. Wide or TV layouts get a cast panel and, when there
 * are any, recommendations.
 */
private fun LazyListScope.detailsContent(
    isWideOrTv: Boolean,
    heroBackdrop: String?,
    context: Context,
    title: String,
    onBack: () -> Unit,
    isOngoingSeries: Boolean,
    movieWatchProgress: MovieWatchProgress?,
    resumeTarget: ResumeTarget,
    details: UnifiedMediaDetails,
    allEpisodes: List<UnifiedEpisode>,
    visibleEpisodes: List<EpisodeDisplayItem>,
    seasonWatchSummary: SeasonWatchSummary?,
    colors: SeemaColors,
    strings: SeemaStrings,
    shapes: SeemaShapes,
    motion: SeemaMotion,
    watchNowLabel: String,
    overview: String?,
    validTrailerUrl: String?,
    isBookmarked: Boolean,
    downloadsById: Map<String, OfflineDownloadItem>,
    entitlements: State<SeemaEntitlementsDto>,
    primaryPlayFocus: FocusRequester,
    onLaunchPlayer: (StreamPlaybackRequest) -> Unit,
    listState: LazyListState,
    countdown: NextEpisodeCountdown?,
    card: UnifiedMediaCard,
    overviewExpanded: MutableState<Boolean>,
    uiState: State<DetailsUiState>,
    detailsViewModel: DetailsViewModel,
    seasons: List<Int>,
    rangeChunks: List<EpisodeRangeChunk>,
    selectedSeason: Int?,
    focusMemory: FocusMemoryRegistry,
    onOpenRecommended: (UnifiedMediaCard) -> Unit,
    onOpenQuickPreview: (UnifiedMediaCard) -> Unit,
) {
    // A holder is built with the current values and its Content runs inside the item, so the item
    // redraws with whatever values this pass gives it.
    item(key = "details_hero") {
        with(DetailsHeroItem(
                isWideOrTv = isWideOrTv,
                heroBackdrop = heroBackdrop,
                context = context,
                card = card,
                listState = listState,
                title = title,
                colors = colors,
                shapes = shapes,
                strings = strings,
                isOngoingSeries = isOngoingSeries,
                onBack = onBack,
                motion = motion,
            )) { Content() }
    }
    // The actions and overview item gets the uiState and entitlements holders, not snapshots, so
    // it reads them where it draws.
    item(key = "details_actions_overview") {
        with(DetailsItemContent(
                isWideOrTv = isWideOrTv,
                countdown = countdown,
                progress = movieWatchProgress,
                summary = seasonWatchSummary,
                allEpisodes = allEpisodes,
                selectedSeason = selectedSeason,
                context = context,
                title = title,
                card = card,
                validTrailerUrl = validTrailerUrl,
                strings = strings,
                isBookmarked = isBookmarked,
                shapes = shapes,
                watchNowLabel = watchNowLabel,
                resumeTarget = resumeTarget,
                primaryPlayFocus = primaryPlayFocus,
                colors = colors,
                detailsViewModel = detailsViewModel,
                onLaunchPlayer = onLaunchPlayer,
                uiState = uiState,
                downloadsById = downloadsById,
                entitlements = entitlements,
                overview = overview,
                details = details,
                overviewExpanded = overviewExpanded,
            )) { Content() }
    }
    if (!isWideOrTv) {
        // The episodes tab is shown when episodes exist, or when the type is neither MOVIE nor
        // LIVE. A series whose episodes have not arrived still gets the tab. A movie with no
        // episodes does not.
        val showEpisodesTab =
            allEpisodes.isNotEmpty() || (card.mediaType != SeemaMediaType.MOVIE && card.mediaType != SeemaMediaType.LIVE)
        // Titles without episodes fall back to the cast tab when the episodes tab was selected.
        val activeTab =
            if (
                !showEpisodesTab &&
                uiState.readUiState().selectedTab == DetailsPhoneTab.EPISODES
            ) {
                DetailsPhoneTab.CAST_INFO
            } else {
                uiState.readUiState().selectedTab
            }
        // The tab row gets the resolved activeTab, so its highlight follows the fallback and not
        // the raw selection.
        item(key = "details_phone_tabs") {
            DetailsPhoneTabsContent(
                    showEpisodesTab = showEpisodesTab,
                    strings = strings,
                    activeTab = activeTab,
                    shapes = shapes,
                    detailsViewModel = detailsViewModel,
                    colors = colors,
                )
        }
        when (activeTab) {
            DetailsPhoneTab.EPISODES -> {
                // An episodes tab with no episodes, which can happen only for non-movie types
                // here, shows a card item in place of a list.
                if (allEpisodes.isEmpty()) {
                    item(key = "phone_movie_or_empty_eps") {
                        DetailsCardItemContent(
                            shapes = shapes,
                            colors = colors,
                            card = card,
                            strings = strings,
                            uiState = uiState,
                        ).invoke(this)
                    }
                } else {
                    // Season, chunk, audio and sort controls sit above the episode rows. They take
                    // the uiState holder and read the current selections from it.
                    item(key = "phone_episode_controls") {
                        EpisodeControlsItem(
                            seasons = seasons,
                            selectedSeason = selectedSeason,
                            rangeChunks = rangeChunks,
                            detailsViewModel = detailsViewModel,
                            uiState = uiState,
                        )
                    }
                    // Each key is built from the season and episode numbers. LazyColumn rejects
                    // duplicate keys, so a given season/episode pair must appear at most once in
                    // visibleEpisodes.
                    items(
                        count = visibleEpisodes.size,
                        key = { index ->
                            val ep = visibleEpisodes[index]
                            "phone_ep_${ep.episode.seasonNumber}_${ep.episode.episodeNumber}"
                        },
                    ) { index ->
                        EpisodeItemContent(
                            index = index,
                            visibleEpisodes = visibleEpisodes,
                            card = card,
                            downloadsById = downloadsById,
                            detailsViewModel = detailsViewModel,
                            heroBackdrop = heroBackdrop,
                            onLaunchPlayer = onLaunchPlayer,
                            entitlements = entitlements,
                        )
                    }
                }
            }

            // The cast tab shows the phone cast and info item with the localized overview.
            DetailsPhoneTab.CAST_INFO -> {
                item(key = "phone_cast_info") {
                    CastAndInfoItem(
                            card = card,
                            details = details,
                            overview = overview,
                        ).invoke(this)
                }
            }

            // The recommendations tab renders even when the list is empty. The section then shows
            // its empty prompt.
            DetailsPhoneTab.RECOMMENDATIONS -> {
                item(key = "phone_recommendations") {
                    RecommendationsItem(
                            details = details,
                            focusMemory = focusMemory,
                            onOpenRecommended = onOpenRecommended,
                            onOpenQuickPreview = onOpenQuickPreview,
                        ).invoke(this)
                }
            }
        }
    } else {
        // On TV the cast panel is always added, but recommendations are added only when non-empty,
        // so TV never shows the empty prompt.
        item(key = "tv_cast_info") {
            TvCastInfoContent(
                    card = card,
                    details = details,
                )
        }
        // This check only decides whether the TV recommendations item is added at all.
        if (details.recommendations.isNotEmpty()) {
            item(key = "tv_recommendations") {
                TvRecommendationsContent(
                        details = details,
                        focusMemory = focusMemory,
                        onOpenRecommended = onOpenRecommended,
                        onOpenQuickPreview = onOpenQuickPreview,
                    )
            }
        }
    }
}

/**
 * Small rounded label. highlight switches to a translucent accent fill with an accent border and
 * text. Text uses tabular numerals, so digits keep a fixed width.
 */
@Composable
private fun MetaPill(text: String, highlight: Boolean = false) {
    val c = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    Box(
        modifier = Modifier
            .clip(shapes.pillShape)
            .background(if (highlight) c.accent.copy(alpha = 0.20f) else c.elevated.copy(alpha = 0.90f))
            .border(
                0.5.dp,
                if (highlight) c.accent else c.border,
                shapes.pillShape,
            )
            .padding(horizontal = 9.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium.tabularNums(),
            color = if (highlight) c.accent else c.textPrimary,
        )
    }
}

/**
 * Outlined button with an icon and a label, focusable and clickable through seemaFocusable.
 * highlighted swaps the elevated fill and the plain border for the secondary color at 18% alpha
 * and a secondary border, icon and label.
 */
@Composable
internal fun ActionOutlineButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    val c = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .seemaFocusable(shape = shapes.buttonShape, onClick = onClick)
            .clip(shapes.buttonShape)
            .background(if (highlighted) c.secondary.copy(alpha = 0.18f) else c.elevated)
            .border(1.dp, if (highlighted) c.secondary else c.border, shapes.buttonShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (highlighted) c.secondary else c.textPrimary,
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = if (highlighted) c.secondary else c.textPrimary,
        )
    }
}

// Watch-progress card of the details screen. It draws the watched status, the remaining time,
// a progress bar and, when there is a duration, the position and percentage labels.
@Composable
internal fun MovieWatchProgressCard(progress: MovieWatchProgress) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    // The fraction becomes a whole percentage by truncation, clamped to 0 to 100. For example,
    // 0.456 gives 45, and any value above 1 gives 100.
    val pct = (progress.progressFraction * 100f).toInt().coerceIn(0, 100)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(
                1.dp,
                if (progress.isWatched) colors.success.copy(alpha = 0.5f) else colors.border,
                shapes.cardShape,
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (progress.isWatched) Icons.Rounded.CheckCircle else Icons.Rounded.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (progress.isWatched) colors.success else colors.accent,
                )
                Text(
                    text = if (progress.isWatched) {
                        strings.detailsWatchedCompleted
                    } else {
                        strings.detailsWatchProgressTitle
                    },
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Label priority: watched shows 100%. Otherwise a positive remaining-minutes value
            // shows "N" plus the minutes suffix. Otherwise the percentage is shown. A
            // remainingMinutes of 0 or null falls through to the percentage.
            val rightLabel = when {
                progress.isWatched -> isolateLtr("100%")
                progress.remainingMinutes != null && progress.remainingMinutes > 0 ->
                    isolateLtr("${progress.remainingMinutes}") + " " + strings.remainingMinutesSuffix
                else -> isolateLtr("$pct%")
            }
            Text(
                text = rightLabel,
                color = if (progress.isWatched) colors.success else colors.accent,
                style = MaterialTheme.typography.labelMedium.tabularNums(),
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(shapes.pillShape)
                .background(colors.surface),
        ) {
            // The fill never drops below 2% of the width, so a just-started title still shows a
            // sliver. A fraction of 0 draws at 0.02, and values above 1 are capped at full width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress.progressFraction.coerceIn(0.02f, 1f))
                    .height(6.dp)
                    .clip(shapes.pillShape)
                    .background(if (progress.isWatched) colors.success else colors.accent),
            )
        }
        // The position and duration line appears only with a known positive duration. Without it,
        // the header label is the only percentage shown.
        if (progress.durationMs > 0L) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = isolateLtr(
                        SeemaDateUtils.formatWatchPosition(progress.positionMs) +
                            " / " +
                            SeemaDateUtils.formatWatchPosition(progress.durationMs),
                    ),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall.tabularNums(),
                )
                Text(
                    text = isolateLtr("$pct%"),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall.tabularNums(),
                )
            }
        }
    }
}

// Season watch progress strip: the season label, the watched/total counts,
// the percentage and a bar filled to the completion fraction.
@Composable
internal fun SeasonWatchProgressStrip(
    selectedSeason: Int?,
    summary: SeasonWatchSummary,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    // The percentage is truncated and clamped like the movie card's. For example, 0.999 gives 99,
    // not 100.
    val percent = (summary.completionFraction * 100f).toInt().coerceIn(0, 100)
    // A null season gets the generic progress title, and season 0 gets the specials label. Any
    // other number is shown after the season prefix in left-to-right isolation.
    val seasonLabel = when (selectedSeason) {
        null -> strings.detailsWatchProgressTitle
        0 -> strings.seasonSpecialsLabel
        else -> "${strings.seasonLabelPrefix} ${isolateLtr(selectedSeason.toString())}"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(1.dp, colors.border, shapes.cardShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                "$seasonLabel • ${strings.detailsSeasonProgressWatched} " +
                        "${isolateLtr(summary.watchedCount.toString())} " +
                        "${strings.detailsSeasonProgressOf} " +
                        isolateLtr(summary.totalCount.toString()),
                color = colors.textPrimary,
                style = MaterialTheme.typography.labelLarge.tabularNums(),
            )
            Text(
                isolateLtr("$percent%"),
                color = if (summary.watchedCount >= summary.totalCount) {
                    colors.success
                } else {
                    colors.accent
                },
                style = MaterialTheme.typography.labelMedium.tabularNums(),
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(shapes.pillShape)
                .background(colors.surface),
        ) {
            // Same 2% minimum as the movie bar, so a season with nothing watched still shows a
            // small fill.
            Box(
                modifier = Modifier
                    .fillMaxWidth(summary.completionFraction.coerceIn(0.02f, 1f))
                    .height(6.dp)
                    .clip(shapes.pillShape)
                    .background(
                        if (summary.watchedCount >= summary.totalCount) {
                            colors.success
                        } else {
                            colors.accent
                        },
                    ),
            )
        }
    }
}

// Next-episode card: draws the countdown, episode title and air timing from the countdown state.
@Composable
internal fun NextEpisodeScheduleCard(countdown: NextEpisodeCountdown) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val isArabic = strings.language == SeemaLanguage.AR

    val accentBg = colors.secondary.copy(alpha = 0.12f)
    val accentStroke = colors.secondary.copy(alpha = 0.45f)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(accentBg)
            .border(1.dp, accentStroke, shapes.cardShape)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(shapes.pillShape)
                .background(colors.secondary.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.CalendarMonth,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.secondary,
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A series with no known date shows only the TBA title and subtitle. return@Column
            // skips the header, the episode title and the countdown.
            if (countdown.isOngoingWithoutDate) {
                Text(
                    text = strings.detailsNextEpisodeTbaTitle,
                    color = colors.secondary,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = strings.detailsNextEpisodeTbaSubtitle,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                return@Column
            }

            // Header: "Next episode" + S/E badge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = strings.detailsNextEpisodeTitle,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The S/E badge appears only when both numbers are known. For example, season 2,
                // episode 10 renders as S02E10 with ASCII digits.
                if (countdown.seasonNumber != null && countdown.episodeNumber != null) {
                    Box(
                        modifier = Modifier
                            .clip(shapes.pillShape)
                            .background(colors.secondary.copy(alpha = 0.22f))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    ) {
                        Text(
                            text = isolateLtr("S%02dE%02d".format(
                                Locale.US,
                                countdown.seasonNumber,
                                countdown.episodeNumber,
                            )),
                            color = colors.secondary,
                            style = MaterialTheme.typography.labelSmall.tabularNums(),
                        )
                    }
                }
            }

            // Episode title (bilingual).
            val episodeTitle = if (isArabic) {
                // The episode name falls back across languages like the overview. It is hidden
                // when null or blank.
                countdown.episodeNameAr ?: countdown.episodeNameEn
            } else {
                countdown.episodeNameEn ?: countdown.episodeNameAr
            }
            if (!episodeTitle.isNullOrBlank()) {
                Text(
                    text = episodeTitle,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Air date + countdown.
            val airDateLabel = SeemaDateUtils.formatAirDateFriendly(countdown.airDate, isArabic)
            // Today and tomorrow replace the countdown. Otherwise, for example, 3 days and 5 hours
            // gives the label, then "3" plus the days unit, then "5" plus the hours unit. 3 days
            // and 0 hours omits the hours. 0 days shows the hours clamped to at least 1, so an
            // airing minutes away still reads as 1 hour.
            val countdownLabel = buildString {
                when {
                    countdown.isToday -> append(strings.detailsNextEpisodeToday)
                    countdown.isTomorrow -> append(strings.detailsNextEpisodeTomorrow)
                    else -> {
                        append(strings.nextEpisodeCountdownLabel).append(' ')
                        if (countdown.daysRemaining > 0) {
                            append(isolateLtr(countdown.daysRemaining.toString())).append(' ')
                            append(strings.countdownDaysUnit)
                            if (countdown.hoursRemaining > 0) {
                                append(' ')
                                append(isolateLtr(countdown.hoursRemaining.toString())).append(' ')
                                append(strings.countdownHoursUnit)
                            }
                        } else {
                            append(isolateLtr(countdown.hoursRemaining.coerceAtLeast(1).toString()))
                                .append(' ')
                            append(strings.countdownHoursUnit)
                        }
                    }
                }
                // The formatted air date, when there is one, is joined after a bullet, so the
                // whole line reads as countdown, bullet, date.
                if (!airDateLabel.isNullOrBlank()) {
                    append(" \u2022 ")
                    append(airDateLabel)
                }
            }
            Text(
                text = countdownLabel,
                color = colors.secondary,
                style = MaterialTheme.typography.labelMedium.tabularNums(),
            )
        }
    }
}

@Composable
internal fun CastAndInfoPanel(
    card: UnifiedMediaCard,
    seriesStatus: String?,
    inProduction: Boolean,
    overview: String?,
    horizontalPadding: Dp
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val motion = LocalSeemaMotion.current
    val ctx = LocalContext.current
    val isAr = strings.language == SeemaLanguage.AR

    // Prefer the detailed cast members; otherwise build them from up to 14 plain names.
    val cast = remember(card.castMembers, card.cast) {
        // Entries built from plain names carry only the name. They get initials in place of a
        // photo and have no character line.
        card.castMembers.ifEmpty {
            card.cast.take(14).map { ProviderCastMember(name = it) }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // ── Cast Carousel ──────────────────────────────────────────────────────
        if (cast.isNotEmpty()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = strings.detailsCastTitle,
                    modifier = Modifier.padding(horizontal = horizontalPadding),
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium
                )
                LazyRow(
                    contentPadding = PaddingValues(horizontal = horizontalPadding),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The key combines role, id (or name when id is null) and position. The index
                    // keeps keys unique even when the same person appears twice with the same
                    // role.
                    itemsIndexed(
                        items = cast,
                        key = { idx, m -> "cast_${m.role}_${m.id ?: m.name}_$idx" }
                    ) { _, member ->
                        CastMemberPortraitCard(member, motion.enabled, ctx)
                    }
                }
            }
        }

        // ── Metadata panel ─────────────────────────────────────────────────────
        val statusValue = formatSeriesStatusLabel(seriesStatus, inProduction, card.mediaType, strings)
        // The original language label is null when the card has no language code.
        val languageValue = formatOriginalLanguageLabel(card.originalLanguage, isAr)
        // The runtime appears only when it is positive, for example 42 becomes "42" plus the
        // minutes unit. Zero or null hides the row.
        val runtime = card.runtimeMinutes?.takeIf { it > 0 }
            ?.let { "${isolateLtr(it.toString())} ${strings.episodeMinutesUnit}" }

        // The info card is drawn only if at least one of the four rows has a value. Each row below
        // is skipped on its own when its value is null.
        if (statusValue != null || languageValue != null || runtime != null || card.releaseYear != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding)
                    .clip(shapes.cardShape)
                    .background(colors.elevated)
                    .border(1.dp, colors.border, shapes.cardShape)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = strings.detailsInfoTitle,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleSmall
                )
                statusValue?.let { DetailsInfoRow(strings.detailsStatusLabel, it) }
                runtime?.let { DetailsInfoRow(strings.detailsRuntimeLabel, it) }
                // This row and the release-year row take their labels from in-code text for the
                // two languages, not from the strings table.
                languageValue?.let {
                    DetailsInfoRow(
                        if (isAr) "اللغة الأصلية" else "Original Language",
                        it
                    )
                }
                card.releaseYear?.let {
                    DetailsInfoRow(
                        if (isAr) "سنة الإصدار" else "Release Year",
                        isolateLtr(it.toString())
                    )
                }
            }
        }

        // ── Synopsis ───────────────────────────────────────────────────────────
        if (!overview.isNullOrBlank()) {
            // Text containing Arabic keeps its own direction; other text is isolated as LTR.
            val isArText = overview.any { it.code in 0x0600..0x06FF }
            // A single character in the Arabic block anywhere in the text counts as Arabic text,
            // so a mostly English overview with one Arabic word is left without isolation.
            val overviewDisplay = if (isArText) overview else isolateLtr(overview)
            Column(
                modifier = Modifier.padding(horizontal = horizontalPadding),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = strings.detailsSynopsisTitle,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = overviewDisplay,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/*
 * Draws one cast or crew member as a portrait card, with a photo or initials,
 * a name, and a role line.
 */

@Composable
private fun CastMemberPortraitCard(
    member: ProviderCastMember,
    motionEnabled: Boolean,
    context: Context
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    // The role is compared in lowercase with Locale.US, so "Director" and "DIRECTOR" both map to
    // the localized director label. Cast members show their character name, and a blank or missing
    // character gives no role line.
    val roleLabel = when (member.role.lowercase(Locale.US)) {
        "director" -> strings.detailsRoleDirector
        "creator" -> strings.detailsRoleCreator
        else -> member.character?.takeUnless { it.isBlank() }
    }
    // Directors and creators get secondary-color borders and a secondary-color role line, which
    // sets them apart from actors.
    val isCrew = member.role.equals("director", ignoreCase = true) ||
        member.role.equals("creator", ignoreCase = true)
    Column(
        modifier = Modifier
            .width(104.dp)
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(
                width = 1.dp,
                color = if (isCrew) colors.secondary.copy(alpha = 0.45f) else colors.border,
                shape = shapes.cardShape
            )
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(colors.surface)
                .border(
                    width = 1.5.dp,
                    color = if (isCrew) colors.secondary.copy(alpha = 0.7f) else colors.border,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // A non-blank profile URL loads a cropped photo, with a crossfade only when motion is
            // enabled. Otherwise initials are drawn.
            if (!member.profileUrl.isNullOrBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(member.profileUrl)
                        .crossfade(motionEnabled)
                        .build(),
                    contentDescription = member.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Up to two initials from the first letters of the name's words
                val initials = member.name.trim()
                    .split(Regex("\\s+"))
                    .take(2)
                    .mapNotNull { it.firstOrNull()?.uppercaseChar() }
                    .joinToString("")
                // For example, "first second third" yields "FS". A blank name splits to one empty
                // piece with no first character, so the initials come out empty and the generic
                // person icon is drawn.
                if (initials.isNotEmpty()) {
                    Text(
                        text = initials,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.titleMedium
                    )
                } else {
                    Icon(
                        imageVector = Icons.Rounded.Person,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = colors.textSecondary
                    )
                }
            }
        }
        // Two lines are always reserved for the name, so cards with short and long names keep the
        // same height in the carousel.
        Text(
            text = member.name,
            modifier = Modifier.fillMaxWidth(),
            color = colors.textPrimary,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        if (!roleLabel.isNullOrBlank()) {
            Text(
                text = roleLabel,
                modifier = Modifier.fillMaxWidth(),
                color = if (isCrew) colors.secondary else colors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// A row that pairs a muted label with its value, spread across the full width.
@Composable
private fun DetailsInfoRow(label: String, value: String) {
    val colors = LocalSeemaColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = colors.textSecondary
        )
        Text(
            text = value,
            style = MaterialTheme.typography.labelMedium,
            color = colors.textPrimary
        )
    }
}

// Maps a raw series status to a display label; movies have no status label.
private fun formatSeriesStatusLabel(
    rawStatus: String?,
    inProduction: Boolean,
    mediaType: SeemaMediaType,
    strings: SeemaStrings
): String? {
    // Only MOVIE is excluded. LIVE and series types go on to the mapping.
    if (mediaType == SeemaMediaType.MOVIE) return null
    val normalized = rawStatus?.trim()?.lowercase(Locale.US)
    // The status is matched after trimming and lowercasing. For example, " Ended " maps to the
    // ended label. An unknown or null status falls back to ongoing when inProduction is true, and
    // otherwise to no row.
    return when (normalized) {
        "returning series", "ongoing" -> strings.detailsStatusOngoing
        "in production" -> strings.detailsStatusInProduction
        "ended" -> strings.detailsStatusEnded
        "canceled", "cancelled" -> strings.detailsStatusCanceled
        else -> if (inProduction) strings.detailsStatusOngoing else null
    }
}

// Maps a language code to its name; unknown codes are shown upper-cased.
private fun formatOriginalLanguageLabel(code: String?, isArabic: Boolean): String? {
    // Codes are trimmed and lowercased, and an empty or null code gives no row. Ten codes map to
    // names in the UI language. Any other code is shown upper-cased, so "pt" appears as "PT".
    val normalized = code?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() } ?: return null
    return when (normalized) {
        "en" -> if (isArabic) "الإنجليزية" else "English"
        "es" -> if (isArabic) "الإسبانية" else "Spanish"
        "ar" -> if (isArabic) "العربية" else "Arabic"
        "fr" -> if (isArabic) "الفرنسية" else "French"
        "de" -> if (isArabic) "الألمانية" else "German"
        "it" -> if (isArabic) "الإيطالية" else "Italian"
        "ko" -> if (isArabic) "الكورية" else "Korean"
        "ja" -> if (isArabic) "اليابانية" else "Japanese"
        "hi" -> if (isArabic) "الهندية" else "Hindi"
        "tr" -> if (isArabic) "التركية" else "Turkish"
        else -> normalized.uppercase(Locale.US)
    }
}

// Recommendations section: shows a prompt when the list is empty, otherwise a row of cards.
@Composable
internal fun RecommendationsSection(
    recommendations: List<UnifiedMediaCard>,
    focusMemory: FocusMemoryRegistry,
    horizontalPadding: Dp,
    onSelect: (UnifiedMediaCard) -> Unit,
    onLongPress: (UnifiedMediaCard) -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            strings.detailsTabRecommendations,
            style = MaterialTheme.typography.titleLarge,
            color = colors.textPrimary,
            modifier = Modifier.padding(horizontal = horizontalPadding),
        )
        // An empty list draws a bordered prompt card in place of the poster row.
        if (recommendations.isEmpty()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding)
                    .clip(shapes.cardShape)
                    .background(colors.elevated)
                    .border(1.dp, colors.border, shapes.cardShape)
                    .padding(16.dp),
            ) {
                Text(
                    text = strings.detailsNoRecommendations,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            LazyRow(
                contentPadding = PaddingValues(horizontal = horizontalPadding),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys come from canonicalId, so the same title appearing twice in recommendations
                // would give LazyRow duplicate keys, which it rejects.
                itemsIndexed(
                    items = recommendations,
                    key = { _, rec -> "rec_${rec.canonicalId}" },
                ) { recIndex, rec ->
                    RecommendationItem(
                        recommendations = recommendations,
                        recIndex = recIndex,
                        rec = rec,
                        focusMemory = focusMemory,
                        onSelect = onSelect,
                        onLongPress = onLongPress,
                    )
                }
            }
        }
    }
}

// Meta pills under the hero title: year, media type, rating and an ongoing badge.
@Composable
internal fun DetailsFlowRowContent(
    card: UnifiedMediaCard,
    strings: SeemaStrings,
    isOngoingSeries: Boolean,
    shapes: SeemaShapes,
    colors: SeemaColors,
) {
    // Pills appear in a fixed order: year if known, then the media type (always), then the rating,
    // then the ongoing badge.
    card.releaseYear?.let { MetaPill(isolateLtr(it.toString())) }
    MetaPill(mediaTypeDisplayLabel(card.mediaType, strings))
    // One decimal with ASCII digits, for example 7.8.
    card.rating?.takeIf { it > 0.0 }?.let { MetaPill(isolateLtr(String.format(Locale.US, "★ %.1f", it))) }
    // The ongoing badge is highlighted and never shown for movies, even if the series flag is set.
    if (isOngoingSeries && card.mediaType != SeemaMediaType.MOVIE) {
        MetaPill(strings.detailsStatusOngoing, highlight = true)
    }
}

// One outlined chip per genre.
@Composable
internal fun DetailsGenreChips(card: UnifiedMediaCard, shapes: SeemaShapes, colors: SeemaColors) {
    // One pill-bordered chip per genre, in list order. An empty genre list draws nothing.
    card.genres.forEach { genre ->
        Box(
            modifier = Modifier
                .clip(shapes.pillShape)
                .border(1.dp, colors.border, shapes.pillShape)
                .padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
            Text(genre, color = colors.textSecondary, style = MaterialTheme.typography.labelMedium)
        }
    }
}

// The phone tab row; the episodes tab is left out for titles that have none.
@Composable
private fun DetailsPhoneTabsContent(
    showEpisodesTab: Boolean,
    strings: SeemaStrings,
    activeTab: DetailsPhoneTab,
    shapes: SeemaShapes,
    detailsViewModel: DetailsViewModel,
    colors: SeemaColors,
) {
    // listOfNotNull drops the episodes entry when it is hidden, leaving the cast and
    // recommendations tabs in that order.
    val tabs = listOfNotNull(
        if (showEpisodesTab) DetailsPhoneTab.EPISODES to strings.detailsTabEpisodes else null,
        DetailsPhoneTab.CAST_INFO to strings.detailsTabCastInfo,
        DetailsPhoneTab.RECOMMENDATIONS to strings.detailsTabRecommendations,
    )
    Row(
        modifier = Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        tabs.forEach { (tab, label) ->
            val isSelected = tab == activeTab
            Box(
                modifier = Modifier
                    .seemaFocusable(shape = shapes.pillShape) { detailsViewModel.setPhoneTab(tab) }
                    .clip(shapes.pillShape)
                    .background(if (isSelected) colors.accent else colors.surface)
                    .border(1.dp, if (isSelected) colors.accent else colors.border, shapes.pillShape)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Text(label, color = if (isSelected) colors.onAccent else colors.textSecondary, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

// One episode row of the phone list: a tap opens the source picker for the episode and a long
// press plays it directly, as on the Watch Now button.
@Composable
private fun EpisodeItemContent(
    index: Int,
    visibleEpisodes: List<EpisodeDisplayItem>,
    card: UnifiedMediaCard,
    downloadsById: Map<String, OfflineDownloadItem>,
    detailsViewModel: DetailsViewModel,
    heroBackdrop: String?,
    onLaunchPlayer: (StreamPlaybackRequest) -> Unit,
    entitlements: State<SeemaEntitlementsDto>,
) {
    // The download id uses the same formula as the TV drawer, so both layouts find the same
    // download item for an episode.
    val item = visibleEpisodes[index]
    val download = downloadsById[
        SeemaDownloadFormatting.buildDownloadId(card.canonicalId, item.episode.seasonNumber, item.episode.episodeNumber),
    ]
    Box(modifier = Modifier.padding(horizontal = 16.dp)) {
        // Entitlements are read from the holder each time the row composes, so an unlock updates
        // the download control without rebuilding the list.
        EpisodeRowCard(
            item = item,
            fallbackBackdropUrl = heroBackdrop,
            onPlayEpisode = OpenStreamResolverRef(detailsViewModel),
            onToggleWatched = ToggleWatchedRef(detailsViewModel),
            fallbackBackdropHeaders = card.posterHeaders,
            onLongPressEpisode = DirectPlaybackLauncher(detailsViewModel, onLaunchPlayer),
            downloadItem = download,
            isDownloadUnlocked = entitlements.value.offlineDownloads,
            onDownloadEpisode = EpisodeDownloadAction(download, onLaunchPlayer, detailsViewModel),
        )
    }
}

@Composable
private fun TvCastInfoContent(card: UnifiedMediaCard, details: UnifiedMediaDetails) {
    // The TV cast panel passes no overview, so on TV the synopsis section is never drawn here. It
    // uses a wider 28 dp side padding than the phone layout.
    CastAndInfoPanel(
        card = card,
        seriesStatus = details.seriesStatus,
        inProduction = details.inProduction,
        overview = null,
        horizontalPadding = 28.dp,
    )
}

@Composable
private fun TvRecommendationsContent(
    details: UnifiedMediaDetails,
    focusMemory: FocusMemoryRegistry,
    onOpenRecommended: (UnifiedMediaCard) -> Unit,
    onOpenQuickPreview: (UnifiedMediaCard) -> Unit,
) {
    // Wires a tap to opening the recommended title and a long press to the quick preview.
    RecommendationsSection(
        recommendations = details.recommendations,
        focusMemory = focusMemory,
        horizontalPadding = 28.dp,
        onSelect = onOpenRecommended,
        onLongPress = onOpenQuickPreview,
    )
}

// One recommendation poster; its focus is recorded under the row's scope key.
@Composable
private fun RecommendationItem(
    recommendations: List<UnifiedMediaCard>,
    recIndex: Int,
    rec: UnifiedMediaCard,
    focusMemory: FocusMemoryRegistry,
    onSelect: (UnifiedMediaCard) -> Unit,
    onLongPress: (UnifiedMediaCard) -> Unit,
) {
    // Focus is remembered under one scope key with the item index, so returning to the row can
    // restore the last focused poster. Only the first poster is marked as the start edge item.
    SeemaPosterCard(
        card = rec,
        onClick = { onSelect(rec) },
        onLongClick = { onLongPress(rec) },
        focusScopeKey = "details_recommendations",
        itemIndex = recIndex,
        focusMemory = focusMemory,
        isStartEdgeItem = recIndex == 0 && recommendations.isNotEmpty(),
    )
}

/**
 * The source picker: the ranked links of the resolver, one row each. A right-side overlay on
 * layouts with a navigation rail, a bottom sheet otherwise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StreamResolverSheet(
    title: String,
    resolver: StreamResolverUiState,
    onDismiss: () -> Unit,
    onPlayLink: (ProviderStreamLink) -> Unit,
    onRecordResumePoint: () -> Unit,
) {
    // Nothing is composed while the resolver is closed, so its back handler and focus trap exist
    // only while it is open.
    if (!resolver.isOpen) return
    val colors = LocalSeemaColors.current
    val device = LocalSeemaDevice.current
    // With a navigation rail the sheet is a side panel over a 72% scrim. Its own BackHandler,
    // composed after the screen's, takes the press first. Tapping the scrim dismisses. The panel
    // eats its own taps so they don't reach the scrim. Exit focus is cancelled, so D-pad focus
    // cannot leave the panel. The panel is 480 dp wide on TV and 420 dp otherwise.
    if (device.formFactor.usesNavigationRail) {
        BackHandler(enabled = true, onBack = onDismiss)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.canvas.copy(alpha = 0.72f))
                .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) },
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(if (device.isTv) 480.dp else 420.dp)
                    .background(colors.elevated)
                    .border(width = 1.dp, color = colors.border)
                    .pointerInput(Unit) { detectTapGestures { } }
                    .focusProperties { exit = { FocusRequester.Cancel } }
                    .focusGroup()
                    .padding(22.dp),
            ) {
                StreamResolverSheetContent(title, resolver, onDismiss, onPlayLink, onRecordResumePoint)
            }
        }
    } else {
        // On other layouts a modal bottom sheet opens fully expanded, with no half state, and a
        // swipe or an outside tap calls onDismiss.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = colors.elevated,
            contentColor = colors.textPrimary,
        ) {
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
                StreamResolverSheetContent(title, resolver, onDismiss, onPlayLink, onRecordResumePoint)
            }
        }
    }
}

@Composable
private fun StreamResolverSheetContent(
    title: String,
    resolver: StreamResolverUiState,
    onDismiss: () -> Unit,
    onPlayLink: (ProviderStreamLink) -> Unit,
    onRecordResumePoint: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(strings.streamResolverTitle, color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
                Text(title, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Box(
                modifier = Modifier
                    .seemaFocusable(shape = shapes.pillShape, onClick = onDismiss)
                    .clip(shapes.pillShape)
                    .background(colors.surface)
                    .padding(8.dp),
            ) {
                Icon(Icons.Rounded.Close, contentDescription = strings.close, tint = colors.textPrimary, modifier = Modifier.size(18.dp))
            }
        }
        // Loading shows a spinner row. After loading, an empty result shows the resolver's error
        // message, or the generic empty text when there is none.
        if (resolver.isLoading) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = colors.accent)
                Text(strings.streamResolverLoading, color = colors.textSecondary, style = MaterialTheme.typography.labelMedium)
            }
        } else if (resolver.links.isEmpty()) {
            Text(resolver.errorMessage ?: strings.streamResolverEmpty, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        // The found-count line is shown whenever links exist. It can appear while loading is still
        // true.
        if (resolver.links.isNotEmpty()) {
            Text(
                "${isolateLtr(resolver.links.size.toString())} ${strings.streamResolverFoundCount}",
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelMedium.tabularNums(),
            )
        }
        // The list is capped at 360 dp tall and scrolls inside the sheet beyond that.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The links arrive ranked, best first; the key is the URL, which ranking keeps unique.
            items(resolver.links, key = { "stream_${it.url}" }) { link ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .seemaFocusable(shape = shapes.cardShape, onClick = { onPlayLink(link) })
                        .clip(shapes.cardShape)
                        .background(colors.surface)
                        .border(1.dp, colors.border, shapes.cardShape)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank or missing quality label falls back to the quality enum name with
                    // underscores turned to spaces, so a name such as X_Y becomes "X Y".
                    Text(
                        link.qualityLabel?.takeIf { it.isNotBlank() } ?: link.quality.name.replace("_", " "),
                        color = colors.accent,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The source and server names are joined with a middle dot. Blank parts are
                    // dropped, so a link with only a source name shows that name alone.
                    Text(
                        listOf(link.sourceDisplayName, link.serverName).filter { it.isNotBlank() }.joinToString(" · "),
                        modifier = Modifier.weight(1f),
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (link.subtitles.isNotEmpty()) {
                        Text(
                            "${isolateLtr(link.subtitles.size.toString())} ${strings.streamResolverSubtitlesUnit}",
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
        // A link already chosen can leave a resume point behind it.
        if (resolver.activePlaybackRequest != null) {
            // Once the resume point is saved, the button gives way to a confirmation line, so it
            // can only be pressed until the view model sets the feedback flag.
            if (resolver.progressSavedFeedback) {
                Text(strings.streamResolverProgressSaved, color = colors.success, style = MaterialTheme.typography.labelMedium)
            } else {
                ActionOutlineButton(icon = Icons.Rounded.Bookmark, label = strings.streamResolverSaveResumePoint, onClick = onRecordResumePoint)
            }
        }
    }
}

package com.evnovia.app.feature.details

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.bootstrap.SeemaEntitlementsDto
import com.evnovia.app.core.catalog.UnifiedMediaDetails
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaMotion
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.ui.focus.FocusMemoryRegistry

/**
 * Reads the current value at call time, so each call sees the latest state rather than a copy
 * taken earlier.
 */
internal fun State<DetailsUiState>.readUiState(): DetailsUiState = value

private fun State<GuestLocalState>.readLibraryState(): GuestLocalState = value

private fun State<List<OfflineDownloadItem>>.readDownloads(): List<OfflineDownloadItem> = value

internal fun State<SeemaEntitlementsDto>.readEntitlements(): SeemaEntitlementsDto = value

// Closes the topmost open overlay first; only navigates back when nothing is open.
private fun handleBack(detailsViewModel: DetailsViewModel, onBack: () -> Unit, uiState: State<DetailsUiState>) {
    when {
        // Checks run top to bottom and one back press dismisses at most one overlay. The download
        // picker wins over the locked dialog, which wins over the stream resolver, which wins over
        // the episode drawer.
        uiState.readUiState().downloadPicker.isOpen -> detailsViewModel.dismissDownloadPicker()
        uiState.readUiState().downloadPicker.showLockedDialog -> detailsViewModel.dismissDownloadLockedDialog()
        uiState.readUiState().streamResolver.isOpen -> detailsViewModel.dismissStreamResolver()
        uiState.readUiState().isTvEpisodeDrawerOpen -> detailsViewModel.setTvEpisodeDrawerOpen(false)
        else -> onBack()
    }
}

/**
 * Lets callers toggle the overview without holding the MutableState directly. Both helpers act on
 * the same value.
 */
internal fun MutableState<Boolean>.readOverviewExpanded() = value

internal fun MutableState<Boolean>.writeOverviewExpanded(value: Boolean) {
    this.value = value
}

private fun LazyListScope.addDetailsContent(
    isWideOrTv: Boolean,
    heroBackdrop: String,
    context: Context,
    title: String,
    onBack: () -> Unit,
    isOngoingSeries: Boolean,
    movieWatchProgress: MovieWatchProgress,
    resumeTarget: ResumeTarget,
    details: UnifiedMediaDetails,
    allEpisodes: List<EpisodeDisplayItem>,
    visibleEpisodes: List<EpisodeDisplayItem>,
    seasonWatchSummary: SeasonWatchSummary,
    colors: SeemaColors,
    strings: SeemaStrings,
    shapes: SeemaShapes,
    motion: SeemaMotion,
    watchNowLabel: String,
    overview: String,
    validTrailerUrl: String,
    isBookmarked: Boolean,
    downloadsById: Map<String, OfflineDownloadItem>,
    entitlements: State<SeemaEntitlementsDto>,
    primaryPlayFocus: FocusRequester,
    onLaunchPlayer: (String) -> Unit,
    listState: LazyListState,
    countdown: NextEpisodeCountdown?,
    card: UnifiedMediaCard,
    overviewExpanded: MutableState<Boolean>,
    uiState: State<DetailsUiState>,
    detailsViewModel: DetailsViewModel,
    seasons: List<SeasonWatchSummary>,
    rangeChunks: List<List<EpisodeDisplayItem>>,
    selectedSeason: Int?,
    focusMemory: FocusMemoryRegistry,
    onOpenRecommended: (String) -> Unit,
    onOpenQuickPreview: (ContinueWatchingCard) -> Unit,
) {
    // The hero always comes first and the actions row second, so both layouts start with the same
    // two items.
    item(key = "details_hero") {
        DetailsHeroContent(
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
            )
    }
    item(key = "details_actions_overview") {
        DetailsActionsContent(
                isWideOrTv = isWideOrTv,
                countdown = countdown,
                movieWatchProgress = movieWatchProgress,
                seasonWatchSummary = seasonWatchSummary,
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
            )
    }
    // Phone layouts show one tab's content at a time. Wide and TV layouts stack cast info and
    // recommendations instead.
    if (!isWideOrTv) {
        // The episodes tab also stays for series with no episodes loaded yet, so a show can reach
        // the empty-episodes message. Movies and live titles get the tab only when they actually
        // have episodes.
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
                // Reached only for non-movie, non-live titles without episodes, because otherwise
                // showEpisodesTab would be false and the tab would have switched to cast info.
                if (allEpisodes.isEmpty()) {
                    item(key = "phone_movie_or_empty_eps") {
                        EmptyEpisodesContent(
                            shapes = shapes,
                            colors = colors,
                            card = card,
                            strings = strings,
                            uiState = uiState,
                        )
                    }
                } else {
                    item(key = "phone_episode_controls") {
                        EpisodeControlsContent(
                            seasons = seasons,
                            selectedSeason = selectedSeason,
                            rangeChunks = rangeChunks,
                            detailsViewModel = detailsViewModel,
                            uiState = uiState,
                        )
                    }
                    // Keys combine season and episode number, for example "phone_ep_2_5" for
                    // season 2, episode 5. Lazy list keys must be unique, so visibleEpisodes must
                    // not hold two entries with the same pair.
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

            DetailsPhoneTab.CAST_INFO -> {
                item(key = "phone_cast_info") {
                    PhoneCastInfoContent(
                            card = card,
                            details = details,
                            overview = overview,
                        )
                }
            }

            DetailsPhoneTab.RECOMMENDATIONS -> {
                item(key = "phone_recommendations") {
                    PhoneRecommendationsContent(
                            details = details,
                            focusMemory = focusMemory,
                            onOpenRecommended = onOpenRecommended,
                            onOpenQuickPreview = onOpenQuickPreview,
                        )
                }
            }
        }
    } else {
        // The TV cast section gets no overview, unlike the phone cast tab.
        item(key = "tv_cast_info") {
            TvCastInfoContent(
                    card = card,
                    details = details,
                )
        }
        // TV drops the recommendations row entirely when there are none. The phone recommendations
        // tab is always offered.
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

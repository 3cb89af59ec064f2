/*
 * Renders the body of a media details screen as one lazy-list item. The sections are stacked in a
 * column: a wrapping row of action buttons, optional genre chips, watch-progress and next-episode
 * cards, a collapsible overview, a retry banner for load errors and a loading indicator. All
 * inputs arrive already resolved through the constructor, so Content only decides which sections
 * to show and how to lay them out. Reading overviewExpanded and uiState inside Content makes it
 * recompose when either changes. Retry goes back to detailsViewModel.retry(), and every
 * action-button input is passed unchanged to DetailsActionsFlowContent.
 */
package com.evnovia.app.feature.details

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.bootstrap.SeemaEntitlementsDto
import com.evnovia.app.core.catalog.UnifiedMediaDetails
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.ui.focus.seemaFocusable

/**
 * Every constructor parameter is a read-only val. Only entitlements, overviewExpanded and uiState
 * are state holders, and overviewExpanded is the only one this class writes, through the overview
 * toggle.
 */
internal class DetailsItemContent(
    private val isWideOrTv: Boolean,
    private val card: UnifiedMediaCard,
    private val progress: MovieWatchProgress?,
    private val summary: SeasonWatchSummary?,
    private val allEpisodes: List<UnifiedEpisode>,
    private val selectedSeason: Int?,
    private val countdown: NextEpisodeCountdown?,
    private val overview: String?,
    private val details: UnifiedMediaDetails,
    private val shapes: SeemaShapes,
    private val colors: SeemaColors,
    private val primaryPlayFocus: FocusRequester,
    private val detailsViewModel: DetailsViewModel,
    private val resumeTarget: ResumeTarget,
    private val onLaunchPlayer: (StreamPlaybackRequest) -> Unit,
    private val strings: SeemaStrings,
    private val isBookmarked: Boolean,
    private val downloadsById: Map<String, OfflineDownloadItem>,
    private val validTrailerUrl: String?,
    private val context: Context,
    private val title: String,
    private val watchNowLabel: String,
    private val entitlements: State<SeemaEntitlementsDto>,
    private val overviewExpanded: MutableState<Boolean>,
    private val uiState: State<DetailsUiState>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Horizontal padding is 28dp on wide or TV layouts and 16dp otherwise. Sections that are
        // skipped emit nothing, so the 14dp gap only appears between sections that are actually
        // shown.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (isWideOrTv) 28.dp else 16.dp,
                    vertical = 0.dp
                ),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The `this` passed here is the enclosing FlowRow's content scope. The action
                // buttons therefore become FlowRow children and wrap onto a new line when they are
                // wider than the row.
                DetailsActionsFlowContent(
                    primaryPlayFocus = primaryPlayFocus,
                    shapes = shapes,
                    detailsViewModel = detailsViewModel,
                    resumeTarget = resumeTarget,
                    onLaunchPlayer = onLaunchPlayer,
                    colors = colors,
                    isWideOrTv = isWideOrTv,
                    allEpisodes = allEpisodes,
                    strings = strings,
                    isBookmarked = isBookmarked,
                    card = card,
                    downloadsById = downloadsById,
                    validTrailerUrl = validTrailerUrl,
                    context = context,
                    title = title,
                    watchNowLabel = watchNowLabel,
                    entitlements = entitlements
                ).invoke(this)
            }

            // The genre row is left out entirely when there are no genres, so no empty row or
            // extra column gap is produced.
            if (card.genres.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    DetailsGenreChips(card = card, shapes = shapes, colors = colors)
                }
            }

            // The movie progress card appears only when progress is non-null.
            progress?.let { MovieWatchProgressCard(progress = it) }
            summary?.let {
                // The season strip needs both a summary and at least one episode; a summary with
                // an empty episode list shows nothing.
                if (allEpisodes.isNotEmpty()) {
                    SeasonWatchProgressStrip(selectedSeason = selectedSeason, summary = it)
                }
            }
            countdown?.let {
                // A non-null countdown is still ignored when the card is a movie.
                if (card.mediaType != SeemaMediaType.MOVIE) {
                    NextEpisodeScheduleCard(countdown = it)
                }
            }

            if (!overview.isNullOrBlank()) {
                // One character in the Unicode Arabic block U+0600–U+06FF is enough. For example,
                // "Drama دراما" counts as Arabic and is shown as is, while pure Latin text goes
                // through isolateLtr.
                val overviewHasArabic = overview.any { ch -> ch.code in 0x0600..0x06FF }
                val formattedOverview = if (overviewHasArabic) overview else isolateLtr(overview)
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // While collapsed, the text is capped at 3 lines and ends with an ellipsis;
                    // expanding removes the cap.
                    Text(
                        text = formattedOverview,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = if (overviewExpanded.value) Int.MAX_VALUE else 3,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The toggle depends on character count, not on rendered lines. A
                    // 141-character overview gets a toggle even if it fits in 3 lines, and a
                    // shorter one with many line breaks is cut at 3 lines with no toggle.
                    if (overview.length > 140) {
                        // The click flips overviewExpanded. Because that write is to Compose
                        // state, the maxLines above and the label below recompose together.
                        Box(
                            modifier = Modifier
                                .seemaFocusable(shape = shapes.pillShape) { overviewExpanded.value = !overviewExpanded.value }
                                .padding(horizontal = 4.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = if (overviewExpanded.value) strings.detailsCollapseOverview else strings.detailsExpandOverview,
                                color = colors.accent,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }
            }

            // The banner appears when either the details carry a partial error or the UI state has
            // an error. Both cases show the same generic string; the messages themselves are never
            // displayed.
            if (details.partialErrorMessage != null || uiState.value.errorMessage != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shapes.cardShape)
                        .background(colors.elevated)
                        .border(1.dp, colors.warning.copy(alpha = 0.55f), shapes.cardShape)
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1 lets the message take the remaining width, so the retry button
                    // keeps its natural size at the end of the row.
                    Text(
                        text = strings.detailsPartialLoadError,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f)
                    )
                    // Tapping or selecting this box calls detailsViewModel.retry(). The banner
                    // stays as long as either error value remains non-null.
                    Box(
                        modifier = Modifier
                            .seemaFocusable(shape = shapes.buttonShape) { detailsViewModel.retry() }
                            .clip(shapes.buttonShape)
                            .background(colors.surface)
                            .border(1.dp, colors.border, shapes.buttonShape)
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // No content description is set because the adjacent retry text
                            // already labels the button.
                            Icon(
                                imageVector = Icons.Rounded.Refresh,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = colors.textPrimary
                            )
                            Text(strings.retry, color = colors.textPrimary, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }

            // The loading check is separate from the error check, so the spinner and the error
            // banner can both show while a retry is running.
            if (uiState.value.isLoading) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = colors.accent,
                        strokeWidth = 2.dp
                    )
                    Text(
                        text = strings.loadingLabel,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}

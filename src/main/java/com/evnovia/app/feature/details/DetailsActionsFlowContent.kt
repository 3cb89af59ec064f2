/*
 * Builds the row of action buttons for a media details screen: a primary watch button, then
 * optional episodes, bookmark, download and trailer buttons, and a share button at the end. Every
 * input is captured once at construction, and the operator invoke emits the buttons in a fixed
 * order inside a FlowRowScope. Clicks go back to DetailsViewModel or to the onLaunchPlayer
 * callback, and the trailer and share actions use the Android Context. Download state comes from
 * downloadsById and from entitlements.value, which is read during composition.
 */
package com.evnovia.app.feature.details

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.OndemandVideo
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.bootstrap.SeemaEntitlementsDto
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.downloads.SeemaDownloadFormatting
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.shareMediaDeepLink

/**
 * Holds a snapshot of the screen's values for one composition. Only entitlements is a Compose
 * State, so reading its value inside invoke makes the download button recompose when the
 * entitlements change.
 */
internal class DetailsActionsFlowContent(
    private val primaryPlayFocus: FocusRequester,
    private val shapes: SeemaShapes,
    private val detailsViewModel: DetailsViewModel,
    private val resumeTarget: ResumeTarget,
    private val onLaunchPlayer: (StreamPlaybackRequest) -> Unit,
    private val colors: SeemaColors,
    private val isWideOrTv: Boolean,
    private val allEpisodes: List<UnifiedEpisode>,
    private val strings: SeemaStrings,
    private val isBookmarked: Boolean,
    private val card: UnifiedMediaCard,
    private val downloadsById: Map<String, OfflineDownloadItem>,
    private val validTrailerUrl: String?,
    private val context: Context,
    private val title: String,
    private val watchNowLabel: String,
    private val entitlements: State<SeemaEntitlementsDto>,
) {
    /**
     * Declared as an operator so an instance can be called like a composable function, passing the
     * FlowRowScope the buttons are placed in.
     */
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
                    // Primary watch button with primaryPlayFocus attached, so focus can be moved
                    // here programmatically. A tap opens the stream resolver for
                    // resumeTarget.episode. A long press builds a direct playback request and
                    // launches the player only when that request is non-null; otherwise nothing
                    // happens.
                    Row(
                        modifier = Modifier
                            .focusRequester(primaryPlayFocus)
                            .seemaFocusable(
                                shape = shapes.buttonShape,
                                onClick = { detailsViewModel.openStreamResolver(resumeTarget.episode) },
                                onLongClick = {
                                    detailsViewModel.buildDirectPlaybackRequest(resumeTarget.episode)
                                        ?.let(onLaunchPlayer)
                                },
                            )
                            .clip(shapes.buttonShape)
                            .background(colors.accent)
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // The icon has a null contentDescription because the Text next to it
                        // carries the label.
                        Icon(Icons.Rounded.PlayArrow, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.onAccent)
                        Text(watchNowLabel, color = colors.onAccent, style = MaterialTheme.typography.labelLarge.tabularNums())
                    }
                    // The episodes button appears only on wide or TV layouts that have at least
                    // one episode. With 12 episodes the label becomes detailsEpisodesButton + "
                    // (12)", with the count passed through isolateLtr.
                    if (isWideOrTv && allEpisodes.isNotEmpty()) {
                        ActionOutlineButton(
                            icon = Icons.Rounded.FormatListNumbered,
                            label = strings.detailsEpisodesButton + " (" + isolateLtr(allEpisodes.size.toString()) + ")",
                            onClick = { detailsViewModel.setTvEpisodeDrawerOpen(true) },
                        )
                    }
                    // The icon, label and highlight all follow isBookmarked, and the click toggles
                    // it through the view model.
                    ActionOutlineButton(
                        icon = if (isBookmarked) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder,
                        label = if (isBookmarked) strings.bookmarkedAction else strings.bookmarkAction,
                        highlighted = isBookmarked,
                        onClick = detailsViewModel::toggleFavorite,
                    )
                    // Download button, shown only for a movie without episodes; a series downloads
                    // per episode.
                    if (allEpisodes.isEmpty() && card.mediaType == SeemaMediaType.MOVIE) {
                        // The movie's download entry is looked up under the id built from
                        // canonicalId with 0 and 0 as its numeric parts. A missing entry leaves
                        // movieDl null, which then counts as neither completed nor active.
                        val movieDl = downloadsById[SeemaDownloadFormatting.buildDownloadId(card.canonicalId, 0, 0)]
                        val completed = movieDl?.isCompleted == true
                        val activeDl = movieDl?.isActive == true
                        // Icon precedence runs completed, then active, then locked. A finished or
                        // running download therefore keeps its own icon even when the
                        // offlineDownloads entitlement is false.
                        val icon = when {
                            completed -> androidx.compose.material.icons.Icons.Rounded.DownloadDone
                            activeDl -> androidx.compose.material.icons.Icons.Rounded.Download
                            !entitlements.value.offlineDownloads -> androidx.compose.material.icons.Icons.Rounded.Lock
                            else -> androidx.compose.material.icons.Icons.Rounded.Download
                        }
                        // The progress is truncated by toInt, so 42.9 shows as "42%". The movieDl
                        // != null check is already implied by activeDl, but it is needed for the
                        // smart cast that lets progressPercent be read.
                        val label = when {
                            completed -> strings.downloadedAction
                            activeDl && movieDl != null -> strings.downloadingAction + " " +
                                isolateLtr(movieDl.progressPercent.toInt().toString() + "%")
                            else -> strings.downloadAction
                        }
                        ActionOutlineButton(
                            icon = icon,
                            label = label,
                            highlighted = completed || activeDl,
                            onClick = {
                                when {
                                    // The branches are checked in the same order as the label. A
                                    // completed download plays offline, and an active one only
                                    // shows a notice. Every other case, including the locked one,
                                    // calls requestDownload(null), because this handler does not
                                    // check the entitlement itself.
                                    movieDl != null && movieDl.isCompleted ->
                                        onLaunchPlayer(detailsViewModel.buildOfflinePlaybackRequest(movieDl))
                                    movieDl != null && movieDl.isActive ->
                                        detailsViewModel.showDownloadInProgressNotice()
                                    else -> detailsViewModel.requestDownload(null)
                                }
                            },
                        )
                    }
                    // The trailer button is shown only for a non-null, non-blank URL. The smart
                    // cast from that check lets validTrailerUrl be passed on as a non-null String.
                    if (!validTrailerUrl.isNullOrBlank()) {
                        ActionOutlineButton(
                            icon = Icons.Rounded.OndemandVideo,
                            label = strings.detailsWatchTrailer,
                            onClick = { launchHttpsTrailerSafely(context, validTrailerUrl) },
                        )
                    }
                    // The share button is always shown and is the last one in the row. It shares a
                    // deep link built from the title and canonicalId.
                    ActionOutlineButton(
                        icon = Icons.Rounded.Share,
                        label = strings.shareAction,
                        onClick = { shareMediaDeepLink(context, title, card.canonicalId, strings.shareChooserTitle) },
                    )
    }
}

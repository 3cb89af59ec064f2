package com.evnovia.app.feature.details

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.ui.focus.seemaFocusable

@Composable
internal fun TvEpisodeDrawer(
    title: String,
    seasons: List<Int>,
    selectedSeason: Int?,
    chunks: List<EpisodeRangeChunk>,
    selectedChunkIndex: Int,
    audioFilter: EpisodeAudioFilter,
    sortMode: EpisodeSortMode,
    countdown: NextEpisodeCountdown?,
    episodes: List<EpisodeDisplayItem>,
    fallbackBackdropUrl: String?,
    onDismiss: () -> Unit,
    onSelectSeason: (Int) -> Unit,
    onSelectChunk: (Int) -> Unit,
    onSelectAudioFilter: (EpisodeAudioFilter) -> Unit,
    onSelectSortMode: (EpisodeSortMode) -> Unit,
    onPlayEpisode: (UnifiedEpisode) -> Unit,
    onToggleWatched: (UnifiedEpisode, Boolean) -> Unit,
    fallbackBackdropHeaders: Map<String, String> = emptyMap(),
    onLongPressEpisode: ((UnifiedEpisode) -> Unit)? = null,
    canonicalId: String = "",
    downloadsById: Map<String, OfflineDownloadItem> = emptyMap(),
    isDownloadUnlocked: Boolean = true,
    onDownloadEpisode: ((UnifiedEpisode) -> Unit)? = null
) {
    // System back closes the drawer the same way as the close button and a tap on the scrim.
    BackHandler(onBack = onDismiss)
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current
    val firstItemFocusRequester = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        // Requesting focus throws if the requester is not yet attached to a node, so a failed
        // request is swallowed and the drawer simply opens without initial focus. This runs only
        // once per entry into the composition.
        runCatching { firstItemFocusRequester.requestFocus() }
    }

    // The full-screen translucent scrim dismisses on any tap that the drawer column does not
    // consume.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas.copy(alpha = 0.68f))
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap = { onDismiss() }
                )
            }
    ) {
        // The drawer is pinned to the right edge at full height and is wider on TV.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(if (device.isTv) 520.dp else 440.dp)
                .background(colors.elevated)
                .border(1.dp, colors.border)
                // Swallow taps so they don't reach the dismissing scrim.
                .pointerInput(Unit) {
                    detectTapGestures(onTap = {})
                }
                // Keep focus trapped inside the drawer.
                .focusProperties { exit = { FocusRequester.Cancel } }
                .focusGroup()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = strings.detailsEpisodesButton,
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        text = title,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1
                    )
                }
                Box(
                    modifier = Modifier
                        .seemaFocusable(
                            shape = shapes.pillShape,
                            onClick = onDismiss
                        )
                        .clip(shapes.pillShape)
                        .background(colors.surface)
                        .border(1.dp, colors.border, shapes.pillShape)
                        .padding(8.dp)
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = strings.close,
                        tint = colors.textPrimary,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }

            // The initial-focus requester goes to the controls bar only when there are no
            // episodes. Otherwise the first episode card holds it, so a single target receives the
            // initial focus.
            EpisodeControlsBar(
                seasons = seasons,
                selectedSeason = selectedSeason,
                chunks = chunks,
                selectedChunkIndex = selectedChunkIndex,
                audioFilter = audioFilter,
                sortMode = sortMode,
                countdown = countdown,
                onSelectSeason = onSelectSeason,
                onSelectChunk = onSelectChunk,
                onSelectAudioFilter = onSelectAudioFilter,
                onSelectSortMode = onSelectSortMode,
                firstItemFocusRequester = if (episodes.isEmpty()) firstItemFocusRequester else null
            )

            // With no episodes, a static message replaces the list. Nothing else in the body is
            // focusable then, which is why the controls bar takes initial focus.
            if (episodes.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shapes.cardShape)
                        .background(colors.surface)
                        .border(1.dp, colors.border, shapes.cardShape)
                        .padding(16.dp)
                ) {
                    Text(
                        text = strings.detailsNoEpisodesYet,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                // The weight lets the list take the height left after the header and controls, and
                // scroll within it.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {
                    // Keys are built from season and episode number, so the list must not hold two
                    // items with the same pair. LazyColumn rejects duplicate keys. The download
                    // status is looked up by the offline id built from the canonical id and the
                    // episode's default stream provider. An episode with no entry gets a null
                    // status.
                    itemsIndexed(
                        episodes,
                        key = { _, item -> "tv_ep_${item.episode.seasonNumber}_${item.episode.episodeNumber}" }
                    ) { idx, item ->
                        TvEpisodeDrawerItem(
                            index = idx,
                            item = item,
                            episodes = episodes,
                            mediaId = canonicalId,
                            seeded = fallbackBackdropUrl,
                            onPlayEpisode = onPlayEpisode,
                            onToggleWatched = onToggleWatched,
                            firstItemFocusRequester = firstItemFocusRequester,
                            fallbackBackdropHeaders = fallbackBackdropHeaders,
                            onEpisodeLongPress = onLongPressEpisode,
                            downloadStatus = downloadsById[buildOfflineCanonicalId(canonicalId, item.episode.defaultStream.providerId)],
                            isDownloadUnlocked = isDownloadUnlocked,
                            onDownloadEpisode = onDownloadEpisode
                        )
                    }
                }
            }
        }
    }
}

/**
 * One card per episode. Only the card at index 0 carries the shared initial-focus requester. The
 * others use the default requester.
 */
@Composable
private fun TvEpisodeDrawerItem(
    index: Int,
    item: EpisodeDisplayItem,
    episodes: List<EpisodeDisplayItem>,
    mediaId: String,
    seeded: String?,
    onPlayEpisode: (UnifiedEpisode) -> Unit,
    onToggleWatched: (UnifiedEpisode, Boolean) -> Unit,
    firstItemFocusRequester: FocusRequester,
    fallbackBackdropHeaders: Map<String, String>,
    onEpisodeLongPress: ((UnifiedEpisode) -> Unit)? = null,
    downloadStatus: OfflineDownloadItem? = null,
    isDownloadUnlocked: Boolean = true,
    onDownloadEpisode: ((UnifiedEpisode) -> Unit)? = null
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    SeemaFocusCard(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(if (index == 0) firstItemFocusRequester else FocusRequester.Default)
            .seemaFocusable(
                shape = shapes.cardShape,
                onClick = { onPlayEpisode(item.episode) },
                onLongClick = onEpisodeLongPress?.let { { it(item.episode) } }
            ),
        onClick = { onPlayEpisode(item.episode) }
    ) { _, _ ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val thumbnailSize = 68.dp
            // The backdrop fallback is picked using the episode's position within the full ordered
            // episode list, requested at 512 px. The episode's own thumbnail stays the primary
            // model.
            val thumbnail = com.evnovia.app.feature.details.shared.episodeThumbnailImageRequestModel(
                episodeThumbnail = item.episode.thumbnail,
                backdropShotForEpisode = com.evnovia.app.feature.details.shared.backdropShotForEpisode(
                    mediaId = mediaId,
                    orderedEpisodes = episodes.map { it.episode },
                    target = item.episode,
                    sizePx = 512
                ),
                seeded = seeded,
                fallbackHeaders = fallbackBackdropHeaders
            )
            // The thumbnail is 16:9 at a fixed width. 68dp wide gives 68 × 9 / 16 = 38.25dp tall.
            SeemaAsyncImage(
                model = thumbnail.primaryModel,
                contentDescription = item.episode.seasonNumber.toString() + "x" + item.episode.episodeNumber.toString(),
                modifier = Modifier
                    .width(thumbnailSize)
                    .height(thumbnailSize * 9f / 16f)
                    .clip(shapes.cardShape)
                    .background(colors.surface)
                    .border(1.dp, colors.border, shapes.cardShape),
                fallbackModel = thumbnail.fallbackModel,
                contentScale = ContentScale.Crop
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = item.episode.seasonNumber.toString() + "x" + item.episode.episodeNumber.toString(),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textSecondary
                )
                Text(
                    text = item.episode.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Null or blank parts are dropped before joining, so no stray separators appear.
                // For example, a duration "45m" and availability "Soon" with no air date give "45m
                // · Soon".
                val meta = listOf(
                    item.episode.durationLabel,
                    item.episode.airDate,
                    item.episode.availabilityText
                ).filter { !it.isNullOrBlank() }.joinToString(separator = " · ")
                // When all three parts are missing, the joined string is empty and the metadata
                // line is left out entirely.
                if (meta.isNotBlank()) {
                    Text(
                        text = meta,
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The download button appears only when a download callback is supplied. When
                // downloads are not unlocked, it is still shown, but in its locked state.
                if (onDownloadEpisode != null) {
                    EpisodeDownloadButton(
                        status = downloadStatus?.status,
                        isLocked = !isDownloadUnlocked,
                        onClick = { onDownloadEpisode(item.episode) }
                    )
                }
                // The watched toggle passes the new checked value through together with the
                // episode. The item's own state is not changed here.
                EpisodeWatchedButton(
                    checked = item.watched,
                    onCheckedChange = { onToggleWatched(item.episode, it) }
                )
            }
        }
    }
}

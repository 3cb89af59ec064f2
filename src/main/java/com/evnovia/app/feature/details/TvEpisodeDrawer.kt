/*
 * Shows a show's episodes in a full-height side panel at the right edge, over a dimmed full-screen
 * layer, built for remote-control focus navigation. TvEpisodeDrawer gets the prepared episode list
 * and every current selection from its caller, and reports each choice back through callbacks; it
 * keeps no selection state of its own. Each row is a focusable card with a thumbnail, title and
 * metadata, an optional download button and a watched toggle. The thumbnail uses the episode's own
 * still, then a nearby episode's still, then a fallback backdrop. Focus is moved into the panel
 * once on entry and cannot leave it, and system back, the close button or a tap outside all call
 * onDismiss.
 */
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
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.downloads.OfflineDownloadStatus
import com.evnovia.app.core.downloads.SeemaDownloadFormatting
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.applyHttpHeaders

/**
 * Every selection is passed in, and each user choice only fires its callback, so the drawer
 * changes only when the caller recomposes it with new values. downloadsById is keyed by the
 * download id built from canonicalId, season and episode; with the default empty map, every row
 * gets a null download status. Download buttons appear only when onDownloadEpisode is non-null.
 */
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
    // System back closes the drawer the same way as the close button and a tap outside the panel.
    BackHandler(onBack = onDismiss)
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current
    // One requester with two possible targets. With episodes it goes to the first episode card;
    // with none it is handed to the controls bar. Because the two branches never compose together,
    // it is attached to at most one node.
    val firstItemFocusRequester = remember { FocusRequester() }

    // Keyed on Unit, so focus is requested once when the drawer enters composition, not again when
    // the season or episodes change. requestFocus throws when no node has attached the requester,
    // and runCatching turns that into a no-op instead of a crash.
    LaunchedEffect(Unit) {
        runCatching { firstItemFocusRequester.requestFocus() }
    }

    // Full-screen dimmed layer. Any tap that reaches it, meaning one outside the panel, dismisses
    // the drawer.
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
        // The panel is aligned to the right edge at full height, 520dp wide on TV and 440dp
        // elsewhere.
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
            // The heading and show title take the remaining width through weight(1f), which pushes
            // the close button to the right.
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
                    // Limited to one line with no overflow set, so a long title is clipped at the
                    // edge rather than ellipsized.
                    Text(
                        text = title,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1
                    )
                }
                // Made focusable so a remote can reach it; activating it calls onDismiss, the same
                // callback as back and a tap outside the panel.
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

            // The shared focus requester goes to the controls only when the list is empty, so
            // initial focus still lands on something actionable.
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
                firstSeasonFocusRequester = if (episodes.isEmpty()) firstItemFocusRequester else null
            )

            // With no episodes, a message card replaces the list and the LazyColumn is not
            // composed at all.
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
                // weight(1f) gives the list the height left below the header and controls, so it
                // scrolls inside the panel instead of pushing past it.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {
                    // Keys are built from season and episode number, so the list must not hold two
                    // items with the same pair. LazyColumn rejects duplicate keys. The download
                    // status is looked up by the download id built from the canonical id and the
                    // episode's season and episode, the key downloads are stored under. An episode
                    // with no entry gets a null status.
                    itemsIndexed(
                        episodes,
                        key = { _, item -> "tv_ep_${item.episode.seasonNumber}_${item.episode.episodeNumber}" }
                    ) { idx, item ->
                        TvEpisodeDrawerItem(
                            index = idx,
                            item = item,
                            episodes = episodes,
                            mediaId = canonicalId,
                            fallbackBackdropUrl = fallbackBackdropUrl,
                            onPlayEpisode = onPlayEpisode,
                            onToggleWatched = onToggleWatched,
                            firstItemFocusRequester = firstItemFocusRequester,
                            fallbackBackdropHeaders = fallbackBackdropHeaders,
                            onEpisodeLongPress = onLongPressEpisode,
                            downloadItem = downloadsById[SeemaDownloadFormatting.buildDownloadId(canonicalId, item.episode.seasonNumber, item.episode.episodeNumber)],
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
 * One episode row. A click anywhere on the card plays the episode, and the trailing buttons act on
 * their own. Only the row at index 0 carries the drawer's initial-focus requester; every other row
 * gets FocusRequester.Default. The full list is passed in only so that a nearby episode's still
 * can stand in for a missing thumbnail.
 */
@Composable
private fun TvEpisodeDrawerItem(
    index: Int,
    item: EpisodeDisplayItem,
    episodes: List<EpisodeDisplayItem>,
    mediaId: String,
    fallbackBackdropUrl: String?,
    onPlayEpisode: (UnifiedEpisode) -> Unit,
    onToggleWatched: (UnifiedEpisode, Boolean) -> Unit,
    firstItemFocusRequester: FocusRequester,
    fallbackBackdropHeaders: Map<String, String>,
    onEpisodeLongPress: ((UnifiedEpisode) -> Unit)? = null,
    downloadItem: OfflineDownloadItem? = null,
    isDownloadUnlocked: Boolean = true,
    onDownloadEpisode: ((UnifiedEpisode) -> Unit)? = null
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    // The same play action goes to seemaFocusable and to the card. Long press is wired only when
    // onEpisodeLongPress is non-null; otherwise seemaFocusable gets a null long-click. The content
    // lambda ignores the focus flag and click it receives.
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
            // The thumbnail is 68dp wide at 16:9, so its height is 68 × 9 / 16 = 38.25dp.
            val thumbnailSize = 68.dp
            // Rebuilt on each recomposition of the row. backdropShotForEpisode maps and scans the
            // whole episode list every time, so its work grows with the number of episodes.
            val thumbnail = episodeThumbnailImageRequestModel(
                episodeThumbnail = item.episode.stillUrl,
                backdropShotForEpisode = backdropShotForEpisode(
                    mediaId = mediaId,
                    orderedEpisodes = episodes.map { it.episode },
                    target = item.episode,
                    sizePx = 512
                ),
                fallbackBackdropUrl = fallbackBackdropUrl,
                fallbackHeaders = fallbackBackdropHeaders
            )
            // Labelled with the same season-x-episode text shown below it, e.g. "2x5" for season
            // 2, episode 5.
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
                // The title resolver gets a flag that is true when the strings' language is
                // SeemaLanguage.AR. A long title is kept to one line and ends in an ellipsis.
                Text(
                    text = EpisodeGridEngine.resolveEpisodeTitle(item.episode, strings.language == SeemaLanguage.AR),
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Null or blank parts are dropped before joining, so no stray separators appear.
                // For example, a runtime of 45 with no air date gives "45 min".
                val meta = listOf(
                    item.episode.runtimeMinutes?.takeIf { it > 0 }?.let { "$it${strings.episodeMinutesUnit}" },
                    item.episode.airDate
                ).filter { !it.isNullOrBlank() }.joinToString(separator = " · ")
                // When both parts are missing, the joined string is empty and the metadata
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
            // Trailing actions: the optional download button first, then the watched toggle.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Without a download callback there is no button at all, not a disabled one.
                if (onDownloadEpisode != null) {
                    // A missing downloadItem gives a null status. EpisodeDownloadButton then shows
                    // either the lock or the plain download icon, depending on isDownloadUnlocked.
                    EpisodeDownloadButton(
                        status = downloadItem?.status,
                        isLocked = !isDownloadUnlocked,
                        onClick = { onDownloadEpisode(item.episode) }
                    )
                }
                // The watched toggle passes the episode's current watched state, as EpisodeRowCard
                // does; the view model flips it. The item's own state is not changed here.
                EpisodeWatchedButton(
                    checked = item.isWatched,
                    onCheckedChange = { onToggleWatched(item.episode, item.isWatched) }
                )
            }
        }
    }
}

/**
 * The drawer's card: the modifier carries focus and clicks; the content gets whether the card holds
 * focus and the click action.
 */
@Composable
private fun SeemaFocusCard(
    modifier: Modifier,
    onClick: () -> Unit,
    content: @Composable (isFocused: Boolean, onClick: () -> Unit) -> Unit
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    // Held per card. It drives only the border colour: accent while the card or any child has
    // focus, the plain border colour otherwise. LazyColumn can dispose a row scrolled out of view,
    // and the flag then starts again at false.
    var isFocused by remember { mutableStateOf(false) }
    // onFocusChanged comes before the caller's modifier so it observes that focus target.
    Box(
        modifier = Modifier
            .onFocusChanged { isFocused = it.hasFocus }
            .then(modifier)
            .clip(shapes.cardShape)
            .background(colors.surface)
            .border(1.dp, if (isFocused) colors.accent else colors.border, shapes.cardShape)
    ) {
        // The content receives the focus flag and the same onClick the card was given, so a caller
        // can draw focus-dependent content.
        content(isFocused, onClick)
    }
}

/** The two image models of a drawer thumbnail. */
private class EpisodeThumbnailModels(val primaryModel: Any?, val fallbackModel: Any?)

/**
 * The episode's own still is the primary model; the backdrop shot, else [fallbackBackdropUrl], is
 * the fallback, requested with the backdrop's headers.
 */
@Composable
private fun episodeThumbnailImageRequestModel(
    episodeThumbnail: String?,
    backdropShotForEpisode: String?,
    fallbackBackdropUrl: String?,
    fallbackHeaders: Map<String, String>
): EpisodeThumbnailModels {
    /**
     * The context is needed to build the Coil ImageRequest for the fallback.
     */
    val context = LocalContext.current
    /**
     * Blank strings count as absent. The nearby episode's still is tried first, then
     * fallbackBackdropUrl; if both are null or blank, there is no fallback.
     */
    val fallbackUrl = backdropShotForEpisode?.takeIf { it.isNotBlank() } ?: fallbackBackdropUrl?.takeIf { it.isNotBlank() }
    /**
     * Only the fallback is wrapped in a request, so only it carries fallbackHeaders. The episode's
     * own still is passed as a bare URL string without them.
     */
    val fallback = fallbackUrl?.let {
        ImageRequest.Builder(context).data(it).applyHttpHeaders(fallbackHeaders).build()
    }
    /**
     * When the still is null or blank, the primary model is the fallback request itself, so both
     * models are the same object and a failed load has nothing else to try. With no still and no
     * fallback, both models are null.
     */
    return EpisodeThumbnailModels(episodeThumbnail?.takeIf { it.isNotBlank() } ?: fallback, fallback)
}

/**
 * A shot from the same title for an episode: the still of the nearest episode before the target in
 * the ordered list that has one, else the nearest after it. Null when no episode has a still.
 */
private fun backdropShotForEpisode(
    mediaId: String,
    orderedEpisodes: List<UnifiedEpisode>,
    target: UnifiedEpisode,
    sizePx: Int
): String? {
    // indexOf compares with equals. If no element equals target, there is no position to search
    // from and the result is null.
    val index = orderedEpisodes.indexOf(target)
    if (index < 0) return null
    // Example: only E1 and E4 have stills, and the target E3 is at index 2. subList(0, 2) holds E1
    // and E2, and lastOrNull with a still finds E1. For target E1 at index 0, the list before it
    // is empty, so drop(1) is searched and E4 is found. The target's own still is never considered
    // here.
    return orderedEpisodes.subList(0, index).lastOrNull { !it.stillUrl.isNullOrBlank() }?.stillUrl
        ?: orderedEpisodes.drop(index + 1).firstOrNull { !it.stillUrl.isNullOrBlank() }?.stillUrl
}

/** An image that loads the fallback model once the primary model fails. */
@Composable
private fun SeemaAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier,
    fallbackModel: Any?,
    contentScale: ContentScale
) {
    // Keyed on model, so a new primary model clears the failure flag and gets a fresh attempt.
    var primaryFailed by remember(model) { mutableStateOf(false) }
    // When the primary fails, the flag switches the model to the fallback, which starts a new
    // load. If the fallback also fails, onError only sets the flag again and the image stays
    // failed. With a null fallback, the failed primary stays as the model.
    AsyncImage(
        model = if (primaryFailed && fallbackModel != null) fallbackModel else model,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        onError = { primaryFailed = true }
    )
}

/** Download state of one episode: done, running, paused, locked or ready to start. */
@Composable
private fun EpisodeDownloadButton(status: OfflineDownloadStatus?, isLocked: Boolean, onClick: () -> Unit) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    // Order matters: status is checked before the lock. A completed, downloading, queued or paused
    // item keeps its icon even while downloads are locked. Only a null status, or one not listed
    // here, falls through to the lock or the plain download icon.
    val (icon, tint) = when {
        status == OfflineDownloadStatus.COMPLETED -> Icons.Rounded.DownloadDone to colors.success
        status == OfflineDownloadStatus.DOWNLOADING || status == OfflineDownloadStatus.QUEUED -> Icons.Rounded.Download to colors.accent
        status == OfflineDownloadStatus.PAUSED -> Icons.Rounded.Pause to colors.secondary
        isLocked -> Icons.Rounded.Lock to colors.secondary
        else -> Icons.Rounded.Download to colors.textSecondary
    }
    // onClick is wired in every state, including locked and completed, so the callback decides
    // what a click means. The border takes the tint colour, except in the ready state, whose tint
    // is textSecondary and which falls back to the plain border colour.
    Box(
        modifier = Modifier
            .seemaFocusable(shape = shapes.pillShape, onClick = onClick)
            .clip(shapes.pillShape)
            .background(colors.surface)
            .border(1.dp, if (tint == colors.textSecondary) colors.border else tint, shapes.pillShape)
            .padding(8.dp)
    ) {
        // One content description serves every state, so the state is shown only through the icon
        // and colour.
        Icon(icon, contentDescription = strings.downloadAction, modifier = Modifier.size(19.dp), tint = tint)
    }
}

/** A watched check; a click asks for the opposite of [checked]. */
@Composable
private fun EpisodeWatchedButton(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    // A click passes the opposite of checked. The button keeps no state, so its look changes only
    // when the caller passes a new checked value.
    Box(
        modifier = Modifier
            .seemaFocusable(shape = shapes.pillShape, onClick = { onCheckedChange(!checked) })
            .clip(shapes.pillShape)
            .background(colors.surface)
            .border(1.dp, if (checked) colors.success else colors.border, shapes.pillShape)
            .padding(8.dp)
    ) {
        // Checked shows a filled check in the success colour with markWatchedLabel; unchecked
        // shows an empty circle in the secondary text colour with markUnwatchedLabel.
        Icon(
            imageVector = if (checked) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
            contentDescription = if (checked) strings.markWatchedLabel else strings.markUnwatchedLabel,
            modifier = Modifier.size(19.dp),
            tint = if (checked) colors.success else colors.textSecondary
        )
    }
}

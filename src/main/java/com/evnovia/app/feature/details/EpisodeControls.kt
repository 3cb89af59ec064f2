/*
 * Renders the episode section of a details screen in Compose: a bar of selectable pill rows and
 * one card per episode. EpisodeControlsBar keeps no selection state of its own. It highlights
 * whichever season, chunk, audio filter and sort mode the caller passes in and reports taps
 * through callbacks, so the caller must pass the new selection back before the highlight moves.
 * EpisodeRowCard draws one EpisodeDisplayItem and forwards play, long press, download and watched
 * toggles to callbacks. Its only local state is a failure flag per still URL, which switches the
 * thumbnail to the fallback backdrop.
 */
package com.evnovia.app.feature.details

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evnovia.app.core.catalog.SeemaDateUtils
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaMotion
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.downloads.OfflineDownloadStatus
import com.evnovia.app.core.merge.AudioHint
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.applyHttpHeaders
import java.util.Locale

/**
 * Episode management filters and grouping selector.
 */
@Composable
fun EpisodeControlsBar(
    seasons: List<Int>,
    selectedSeason: Int?,
    chunks: List<EpisodeRangeChunk>,
    selectedChunkIndex: Int,
    audioFilter: EpisodeAudioFilter,
    sortMode: EpisodeSortMode,
    countdown: NextEpisodeCountdown?,
    onSelectSeason: (Int) -> Unit,
    onSelectChunk: (Int) -> Unit,
    onSelectAudioFilter: (EpisodeAudioFilter) -> Unit,
    onSelectSortMode: (EpisodeSortMode) -> Unit,
    firstSeasonFocusRequester: FocusRequester? = null,
) {
    // Colors, shapes and strings come from composition locals, so the bar restyles and relabels
    // whenever an enclosing provider supplies new values.
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current

    // Rows stack in a fixed order: countdown banner, seasons, range chunks, audio filters, then
    // sort modes. The first three are skipped when their input is null, flagged or empty; the last
    // two always render.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Next Episode Countdown Banner (hidden for Ongoing-Without-Date)
        if (countdown != null && !countdown.isOngoingWithoutDate) {
            // Only the exact AR language value counts as Arabic here; every other language gets
            // the non-Arabic date format.
            val isArabic = strings.language == SeemaLanguage.AR
            // The banner is display only: unlike the pills below, it has no seemaFocusable, so it
            // takes no focus or clicks.
            Row(
                modifier = Modifier
                    .clip(shapes.pillShape)
                    .background(colors.secondary.copy(alpha = 0.16f))
                    .border(1.dp, colors.secondary.copy(alpha = 0.6f), shapes.pillShape)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The clock icon is decorative, with a null description, so accessibility services
                // read only the banner text.
                Icon(
                    imageVector = Icons.Rounded.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = colors.secondary,
                )
                // The date is formatted separately and appended after the countdown part. A null
                // or blank result leaves the banner with the countdown alone.
                val dateFriendly = SeemaDateUtils.formatAirDateFriendly(countdown.airDate, isArabic)
                // The whole banner is assembled into one string so it renders as a single Text
                // with one style.
                val bannerText = buildString {
                    // isToday is checked before isTomorrow; only when neither flag is set does the
                    // banner spell out a day and hour count.
                    when {
                        // The today text replaces the countdown entirely, so no hours are shown
                        // even if hoursRemaining is nonzero.
                        countdown.isToday -> append(strings.detailsNextEpisodeToday)
                        countdown.isTomorrow -> append(strings.detailsNextEpisodeTomorrow)
                        else -> {
                            // The countdown case reads label, optional days, then hours, joined by
                            // single spaces.
                            append(strings.nextEpisodeCountdownLabel)
                            append(' ')
                            // The days part is dropped at zero. For example, 0 days 5 hours gives
                            // label + "5" + hours unit, and 2 days 3 hours gives label + "2" +
                            // days unit + "3" + hours unit.
                            if (countdown.daysRemaining > 0) {
                                // Numbers pass through isolateLtr before they are appended, like
                                // every other number in this file.
                                append(isolateLtr(countdown.daysRemaining.toString()))
                                append(' ')
                                append(strings.countdownDaysUnit)
                                append(' ')
                            }
                            // Hours are always appended in this branch, even when the value is
                            // zero.
                            append(isolateLtr(countdown.hoursRemaining.toString()))
                            append(' ')
                            append(strings.countdownHoursUnit)
                        }
                    }
                    // The bullet separator is added only together with a date, so the banner never
                    // ends in a dangling bullet.
                    if (!dateFriendly.isNullOrBlank()) {
                        append(" • ")
                        append(dateFriendly)
                    }
                }
                // tabularNums gives digits equal widths, so the banner does not change width when
                // only its numbers change.
                Text(
                    text = bannerText,
                    color = colors.secondary,
                    style = MaterialTheme.typography.labelMedium.tabularNums(),
                )
            }
        }

        // Season selector
        if (seasons.isNotEmpty()) {
            // With an empty season list the row is omitted. A null selectedSeason, or one not in
            // the list, leaves every pill unselected.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys come from the season number, so the list must not repeat a season: LazyRow
                // requires distinct keys.
                itemsIndexed(seasons, key = { _, s -> "season_$s" }) { index, season ->
                    val isSelected = season == selectedSeason
                    // The focus requester is attached only to the first pill, and only when one is
                    // supplied. This lets the caller move focus straight to the start of the
                    // season row.
                    val modifier = Modifier
                        .seemaFocusable(shape = shapes.pillShape) { onSelectSeason(season) }
                        .then(if (index == 0 && firstSeasonFocusRequester != null) Modifier.focusRequester(firstSeasonFocusRequester) else Modifier)
                        .clip(shapes.pillShape)
                        .background(if (isSelected) colors.accent else colors.surface)
                        .border(1.dp, if (isSelected) colors.accent else colors.border.copy(alpha = 0.5f), shapes.pillShape)
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                    
                    // The Box carries all styling and click handling; the Text inside only
                    // supplies the label.
                    Box(
                        modifier = modifier,
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label is the localized prefix, a space and the number; season 3
                        // reads as prefix + " 3".
                        Text(
                            text = "${strings.seasonLabelPrefix} ${isolateLtr(season.toString())}",
                            color = if (isSelected) Color.White else colors.textSecondary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }

        // Episode Range Chunk Picker
        if (chunks.isNotEmpty()) {
            // The chunk row has the same pill look as seasons and is hidden when the chunk list is
            // empty.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Selection, keys and the callback all use chunk.index, not the item's position in
                // the list, so indices must be unique and must match selectedChunkIndex.
                items(chunks, key = { "chunk_${it.index}" }) { chunk ->
                    val isSelected = chunk.index == selectedChunkIndex
                    // A selected pill gets an accent fill and border with white text; an
                    // unselected one gets a surface fill with a half-transparent border.
                    Box(
                        modifier = Modifier
                            .seemaFocusable(shape = shapes.pillShape) { onSelectChunk(chunk.index) }
                            .clip(shapes.pillShape)
                            .background(if (isSelected) colors.accent else colors.surface)
                            .border(1.dp, if (isSelected) colors.accent else colors.border.copy(alpha = 0.5f), shapes.pillShape)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The chunk label is shown exactly as the chunk provides it, with no
                        // formatting here.
                        Text(
                            text = chunk.label,
                            color = if (isSelected) Color.White else colors.textSecondary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }

        // Audio Track Filters + Sort modes
        val audioOptions = listOf(
            EpisodeAudioFilter.ALL to strings.audioFilterAll,
            EpisodeAudioFilter.SUBBED to strings.audioFilterSubbed,
            EpisodeAudioFilter.DUBBED to strings.audioFilterDubbed,
        )
        // The audio row always shows the three fixed options ALL, SUBBED and DUBBED, whatever
        // episodes are loaded.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each pair is destructured into the filter and its label, and the key uses the enum
            // name, which is unique per option.
            items(audioOptions, key = { "audio_${it.first.name}" }) { (filter, label) ->
                val isSelected = filter == audioFilter
                // Tapping the already selected filter still calls onSelectAudioFilter; repeated
                // selections are not filtered out here.
                Box(
                    modifier = Modifier
                        .seemaFocusable(shape = shapes.pillShape) { onSelectAudioFilter(filter) }
                        .clip(shapes.pillShape)
                        .background(if (isSelected) colors.accent else colors.surface)
                        .border(1.dp, if (isSelected) colors.accent else colors.border.copy(alpha = 0.5f), shapes.pillShape)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The pill label comes from the pair's localized string, not from the enum
                    // name.
                    Text(
                        text = label,
                        color = if (isSelected) Color.White else colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        // The sort row lists every EpisodeSortMode entry in declaration order, so a new enum entry
        // appears here automatically.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Enum names are unique, so keys derived from them never collide.
            items(EpisodeSortMode.entries, key = { "sort_${it.name}" }) { mode ->
                val isSelected = mode == sortMode
                // A selected sort pill uses the secondary color with canvas-colored text, unlike
                // the accent fill and white text of the other rows.
                Box(
                    modifier = Modifier
                        .seemaFocusable(shape = shapes.pillShape) { onSelectSortMode(mode) }
                        .clip(shapes.pillShape)
                        .background(if (isSelected) colors.secondary else colors.surface)
                        .border(1.dp, if (isSelected) colors.secondary else colors.border.copy(alpha = 0.5f), shapes.pillShape)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Labels come from sortModeLabel, so the text stays in one place for all
                    // callers.
                    Text(
                        text = sortModeLabel(mode, strings),
                        color = if (isSelected) colors.canvas else colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * Maps each sort mode to its localized string. The when has no else branch, so adding an enum
 * entry stops compilation until a label is added here.
 */
fun sortModeLabel(mode: EpisodeSortMode, strings: SeemaStrings): String {
    return when (mode) {
        EpisodeSortMode.EPISODE_ASC -> strings.sortEpisodeAsc
        EpisodeSortMode.EPISODE_DESC -> strings.sortEpisodeDesc
        EpisodeSortMode.AIR_DATE_NEWEST -> strings.sortAirDateNewest
        EpisodeSortMode.AIR_DATE_OLDEST -> strings.sortAirDateOldest
        EpisodeSortMode.UNWATCHED_FIRST -> strings.sortUnwatchedFirst
        EpisodeSortMode.TITLE_ASC -> strings.sortTitleAsc
    }
}

/**
 * Individual episode item row with thumbnail, metadata, download button and watched toggle.
 */
@Composable
fun EpisodeRowCard(
    item: EpisodeDisplayItem,
    /** Fallback for Still URL / headers if thumbnail missing in the episode DTO */
    fallbackBackdropUrl: String?,
    onPlayEpisode: (UnifiedEpisode) -> Unit,
    onToggleWatched: (UnifiedEpisode, Boolean) -> Unit,
    focusRequester: FocusRequester? = null,
    fallbackBackdropHeaders: Map<String, String> = emptyMap(),
    onLongPressEpisode: ((UnifiedEpisode) -> Unit)? = null,
    // Downloads — optional (null download callback hides the button)
    downloadItem: OfflineDownloadItem? = null,
    isDownloadUnlocked: Boolean = true,
    onDownloadEpisode: ((UnifiedEpisode) -> Unit)? = null,
) {
    // The same composition locals as the bar, plus motion settings and a Context for building
    // image requests.
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val motion = LocalSeemaMotion.current
    // Coil's ImageRequest.Builder needs a Context, taken here from the current composition.
    val context = LocalContext.current
    
    // The episode is the object passed to every callback below.
    val episode = item.episode
    val isArabic = strings.language == SeemaLanguage.AR
    // The resolved title is also used as the thumbnail's content description.
    val title = EpisodeGridEngine.resolveEpisodeTitle(episode, isArabic)
    // The overview prefers the UI language and falls back to the other one. For example, an Arabic
    // UI with only an English overview shows English. When both are null, the excerpt is hidden.
    val overview = if (isArabic) (episode.overviewAr ?: episode.overviewEn) else (episode.overviewEn ?: episode.overviewAr)

    // Episode Label (E01)
    val epCodeText = isolateLtr(String.format(Locale.US, "E%02d", episode.episodeNumber))
    
    // Audio indicator
    val hasDubbed = episode.sources.any { it.audioHint == AudioHint.DUBBED }
    // An episode with both dubbed and subbed sources shows only the dubbed tag, because the tag
    // below checks hasDubbed first.
    val hasSubbed = episode.sources.any { it.audioHint == AudioHint.SUBBED }

    // The whole card is one focus target. A click plays, and a long press goes to
    // onLongPressEpisode when given, otherwise it toggles watched.
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .seemaFocusable(
            shape = shapes.cardShape,
            focusScale = 1.02f,
            onLongClick = {
                if (onLongPressEpisode != null) {
                    // A supplied long-press handler replaces the watched toggle; the two never
                    // both run.
                    onLongPressEpisode(episode)
                } else {
                    // The current watched state is passed, not the desired one; the receiver
                    // decides what to change it to.
                    onToggleWatched(episode, item.isWatched)
                }
            },
        ) {
            // A plain click always plays; playback selection is left to the caller.
            onPlayEpisode(episode)
        }

    // Watched cards get a success-colored border at 45% alpha instead of the normal border.
    Row(
        modifier = rowModifier
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(
                1.dp,
                if (item.isWatched) colors.success.copy(alpha = 0.45f) else colors.border,
                shapes.cardShape,
            )
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 1. Thumbnail Frame with Episode Number Badge
        Box(
            modifier = Modifier
                .width(126.dp)
                .aspectRatio(16f / 9f)
                .clip(shapes.buttonShape)
                .background(colors.surface),
        ) {
            // Primary still; once it fails to load, fall back to the backdrop.
            var primaryStillFailed by remember(episode.stillUrl) { mutableStateOf(false) }
            // The still is used only while it is non-blank and has not failed. The flag is
            // remembered per stillUrl, so a new URL starts with a fresh attempt.
            val primaryStill = episode.stillUrl?.takeIf { it.isNotBlank() && !primaryStillFailed }
            // If the still fails, onError sets the flag, recomposition drops the still, and the
            // non-blank backdrop URL is loaded instead.
            val thumbUrl = primaryStill ?: fallbackBackdropUrl?.takeIf { it.isNotBlank() }
            // The still sends its own headers, or the backdrop headers when it has none; the
            // backdrop always sends the backdrop headers.
            val thumbHeaders = when {
                // ifEmpty substitutes the fallback only for an empty map, not for a map that is
                // present but unusable.
                primaryStill != null -> episode.thumbnailHeaders.ifEmpty { fallbackBackdropHeaders }
                else -> fallbackBackdropHeaders
            }
            
            // When neither URL is usable, a centered play icon fills the frame instead of an
            // image.
            if (!thumbUrl.isNullOrBlank()) {
                // Crossfade follows the motion setting. onError flips the flag only for the still,
                // so a failing backdrop just leaves the surface background visible.
                AsyncImage(
                    model = ImageRequest.Builder(context).data(thumbUrl)
                        .applyHttpHeaders(thumbHeaders)
                        .crossfade(motion.enabled).build(),
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    onError = {
                        if (primaryStill != null) primaryStillFailed = true
                    },
                )
            } else {
                // The placeholder fills the whole 16:9 frame so the card keeps its size with no
                // image.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The placeholder icon is decorative and has no content description.
                    Icon(
                        imageVector = Icons.Rounded.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = colors.textSecondary,
                    )
                }
            }

            // Episode Label Badge (Top-Left)
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(5.dp)
                    .clip(shapes.pillShape)
                    .background(colors.canvas.copy(alpha = 0.85f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                // The badge text is formatted with Locale.US as E%02d, so episode 7 gives "E07",
                // 123 gives "E123", and digits stay Western in any UI language.
                Text(
                    text = epCodeText,
                    color = colors.accent,
                    style = MaterialTheme.typography.labelSmall.tabularNums(),
                )
            }

            // Horizontal Linear Progress Bar (bottom edge) if playing/watched
            if (item.progressFraction > 0f) {
                // The progress bar appears for any fraction above zero; the outer Box draws the
                // full-width track in the border color.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(3.5.dp)
                        .background(colors.border),
                ) {
                    // The inner fill spans progressFraction of the track width and turns
                    // success-colored once the episode is watched.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(item.progressFraction)
                            .height(3.5.dp)
                            .background(if (item.isWatched) colors.success else colors.accent),
                    )
                }
            }
        }

        // 2. Title, metadata, and description
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Title
            Text(
                text = title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            // Metadata (Runtime, Audio availability, Watch status)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Runtime is shown only when present and positive; 24 renders as "24" followed
                // directly by the minutes unit, with no space.
                val runtime = episode.runtimeMinutes
                // Zero or negative runtimes are treated like a missing value.
                if (runtime != null && runtime > 0) {
                    // tabularNums keeps the runtime digits equal in width.
                    Text(
                        text = "${isolateLtr(runtime.toString())}${strings.episodeMinutesUnit}",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall.tabularNums(),
                    )
                }

                // The progress record supplies the raw position and duration for the
                // remaining-minutes text.
                val progressRec = item.watchProgress
                // Watched takes priority: a watched episode shows the completed label even when it
                // still has a progress record.
                if (item.isWatched) {
                    // The completed label uses the success color, matching the border and progress
                    // bar.
                    Text(
                        text = strings.detailsWatchedCompleted,
                        color = colors.success,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else if (progressRec != null && item.progressFraction > 0.01f) {
                    // Compact progress: remaining minutes, or a percentage when unknown
                    val remainingMins = SeemaDateUtils.computeRemainingMinutes(
                        progressRec.positionMs,
                        progressRec.durationMs
                    )
                    // Remaining minutes are shown when known and positive, otherwise a percentage.
                    // Fractions at or below 0.01 show no text here, although the bar above still
                    // draws for anything above zero.
                    val progressStr = if (remainingMins != null && remainingMins > 0) {
                        "${isolateLtr(remainingMins.toString())} ${strings.remainingMinutesSuffix}"
                    } else {
                        // toInt truncates, so a fraction of 0.456 becomes "45%".
                        val percentage = (item.progressFraction * 100).toInt()
                        "${isolateLtr("$percentage%")}"
                    }
                    // The progress text uses the accent color, like the unwatched progress bar.
                    Text(
                        text = progressStr,
                        color = colors.accent,
                        style = MaterialTheme.typography.labelSmall.tabularNums(),
                    )
                }

                // Audio tag if applicable
                if (hasDubbed) {
                    // Dubbed is tagged in the secondary color so it stands out from the plain
                    // subbed tag.
                    Text(
                        text = strings.audioFilterDubbed,
                        color = colors.secondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else if (hasSubbed) {
                    // The subbed tag appears only when no dubbed source exists.
                    Text(
                        text = strings.audioFilterSubbed,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // Overview Excerpt
            if (!overview.isNullOrBlank()) {
                // At most two lines of overview are shown, ellipsized, and only when it is not
                // blank.
                Text(
                    text = overview,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // 3. Download button (conditional)
        if (onDownloadEpisode != null) {
            // The button exists only when a download callback is given. A null downloadItem means
            // no download state, which falls through to the lock or plain download look.
            val dlItem = downloadItem
            // Completion comes from the item's own isCompleted flag, not from the status enum.
            val isCompleted = dlItem != null && dlItem.isCompleted
            // QUEUED and DOWNLOADING are treated alike as active.
            val isActive = dlItem?.status == OfflineDownloadStatus.DOWNLOADING ||
                dlItem?.status == OfflineDownloadStatus.QUEUED
            val isPaused = dlItem?.status == OfflineDownloadStatus.PAUSED
            // Only completed and active downloads get a tinted background; paused and locked use
            // the plain surface.
            val bgColor = when {
                isCompleted -> colors.success.copy(alpha = 0.14f)
                isActive    -> colors.accent.copy(alpha = 0.14f)
                else        -> colors.surface
            }
            // The border follows a fixed priority. For example, a paused download shows the paused
            // border even when downloads are locked, because the lock is checked only after every
            // download state.
            val borderColor = when {
                isCompleted       -> colors.success
                isActive          -> colors.accent
                isPaused          -> colors.secondary
                !isDownloadUnlocked -> colors.secondary.copy(alpha = 0.5f)
                else              -> colors.border
            }
            // A click always calls onDownloadEpisode, whatever the state or lock; the receiver
            // decides whether to start, pause or open an upgrade prompt.
            Box(
                modifier = Modifier
                    .seemaFocusable(
                        shape = shapes.pillShape,
                        onClick = { onDownloadEpisode(episode) },
                    )
                    .clip(shapes.pillShape)
                    .background(bgColor)
                    .border(1.dp, borderColor, shapes.pillShape)
                    .padding(horizontal = if (isActive) 8.dp else 8.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The content uses the same priority as the border: completed, active, paused,
                // locked, then the plain download icon.
                when {
                    // A finished download shows a done icon in the success color.
                    isCompleted -> Icon(
                        Icons.Rounded.DownloadDone,
                        contentDescription = strings.downloadedAction,
                        modifier = Modifier.size(19.dp),
                        tint = colors.success,
                    )
                    // An active download shows a percentage instead of an icon.
                    isActive -> {
                        // The percentage is capped at 99 while active, so 99.7 and 100 both show
                        // 99. A null value, or anything below zero, shows 0.
                        val pct = dlItem?.progressPercent?.toInt()?.coerceIn(0, 99) ?: 0
                        // tabularNums keeps the percentage from changing width as it counts up.
                        Text(
                            text = "${isolateLtr("$pct%")}",
                            color = colors.accent,
                            style = MaterialTheme.typography.labelSmall.tabularNums(),
                        )
                    }
                    // A paused download shows a pause icon in the secondary color.
                    isPaused -> Icon(
                        Icons.Rounded.Pause,
                        contentDescription = strings.downloadPause,
                        modifier = Modifier.size(19.dp),
                        tint = colors.secondary,
                    )
                    // The lock icon appears only when there is no completed, active or paused
                    // download.
                    !isDownloadUnlocked -> Icon(
                        Icons.Rounded.Lock,
                        contentDescription = strings.downloadsVipLockedTitle,
                        modifier = Modifier.size(18.dp),
                        tint = colors.secondary,
                    )
                    else -> Icon(
                        Icons.Rounded.Download,
                        contentDescription = strings.downloadAction,
                        modifier = Modifier.size(19.dp),
                        tint = colors.textSecondary,
                    )
                }
            }
        }

        // 4. Quick Toggle Checkbox
        Box(
            modifier = Modifier
                .seemaFocusable(
                    shape = shapes.pillShape,
                    onClick = { onToggleWatched(episode, item.isWatched) },
                )
                .clip(shapes.pillShape)
                .background(colors.surface)
                .border(
                    1.dp,
                    if (item.isWatched) colors.success else colors.border,
                    shapes.pillShape,
                )
                .padding(8.dp),
        ) {
            // The icon, tint and description swap with the watched state. A tap passes the current
            // state to onToggleWatched, just as the card's long-press fallback does.
            Icon(
                imageVector = if (item.isWatched) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                contentDescription = if (item.isWatched) strings.markWatchedLabel else strings.markUnwatchedLabel,
                modifier = Modifier.size(19.dp),
                tint = if (item.isWatched) colors.success else colors.textSecondary,
            )
        }
    }
}

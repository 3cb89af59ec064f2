/*
 * Renders the downloads tab as one lazily composed column: a storage-usage header, an optional
 * entitlement gate, a section of unfinished downloads, a section of finished ones, and an
 * empty-state card. DownloadsScreen splits the incoming list by isCompleted and passes each entry
 * to a thin item wrapper. That wrapper turns the id-based callbacks into no-argument actions and
 * decides which single card receives the shared first-focus requester. ActiveDownloadCard and
 * CompletedDownloadCard draw the two card styles from the theme composition locals, using the
 * private pill and button helpers at the end of the file. Nothing here stores download state;
 * every change arrives as a new downloads list or entitlements value from the caller.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.SeemaEntitlementsDto
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaMotion
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.downloads.OfflineDownloadStatus
import com.evnovia.app.core.downloads.SeemaDownloadFormatting
import com.evnovia.app.core.navigation.DetailsLaunchTarget
import com.evnovia.app.core.ui.focus.seemaFocusable
import java.io.File
import java.util.Locale

/**
 * The order of sections in the column is fixed: header, gate, active, completed, empty. Entries go
 * to the active section whenever isCompleted is false, whatever their status, so paused and failed
 * items sit alongside running ones. Active and completed entries are listed even when
 * offlineDownloads is false; only the empty card and the card focus depend on that entitlement.
 */
@Composable
fun DownloadsScreen(
    entitlements: SeemaEntitlementsDto,
    authState: SeemaAuthState,
    downloads: List<OfflineDownloadItem>,
    firstFocusRequester: FocusRequester,
    onReturnToRail: () -> Unit,
    onOpenAuth: () -> Unit,
    onPlayOffline: (OfflineDownloadItem) -> Unit,
    onPauseDownload: (String) -> Unit,
    onResumeDownload: (String) -> Unit,
    onRetryDownload: (String) -> Unit,
    onDeleteDownload: (String) -> Unit,
    onOpenDetails: (DetailsLaunchTarget) -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current

    // TV layouts get wider side padding (28dp against 16dp) and a larger top inset below (20dp
    // against 16dp).
    val horizontalPadding = if (device.isTv) 28.dp else 16.dp

    // Both filters and the storage total are keyed on the downloads list, so they are recomputed
    // only when a list unequal to the previous one arrives, not on every recomposition. Each entry
    // falls into exactly one of the two lists, because the filters test the same flag with
    // opposite results.
    val activeDownloads = remember(downloads) { downloads.filter { !it.isCompleted } }
    val completedDownloads = remember(downloads) { downloads.filter { it.isCompleted } }
    val totalStorage = remember(downloads) { SeemaDownloadFormatting.computeTotalStorageBytes(downloads) }

    // Status-bar padding is added only when the form factor has no navigation rail; with a rail
    // the column is laid out without that inset.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .then(if (!device.formFactor.usesNavigationRail) Modifier.statusBarsPadding() else Modifier),
        contentPadding = PaddingValues(
            start = horizontalPadding,
            end = horizontalPadding,
            top = if (device.isTv) 20.dp else 16.dp,
            bottom = 32.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The total handed to the header comes from the full downloads list, so unfinished and
        // finished items both count toward it.
        item(key = "downloads_header") {
            StorageUsageItem(
                strings = strings,
                colors = colors,
                totalStorageBytes = totalStorage,
                shapes = shapes,
            ).invoke(this)
        }

        // The gate row appears only without the offlineDownloads entitlement, and it receives the
        // same first-focus requester that both item wrappers then leave unattached.
        if (!entitlements.offlineDownloads) {
            item(key = "downloads_vip_gate") {
                DownloadsScreenVipItem(
                    shapes = shapes,
                    colors = colors,
                    strings = strings,
                    authState = authState,
                    firstFocusRequester = firstFocusRequester,
                    onReturnToRail = onReturnToRail,
                    onOpenAuth = onOpenAuth,
                    entitlements = entitlements,
                ).run { Content() }
            }
        }

        if (activeDownloads.isNotEmpty()) {
            item(key = "active_downloads_header") {
                ActiveSectionHeader(strings = strings, colors = colors).invoke(this)
            }

            // Keys join a section prefix to downloadId, so they cannot clash with the fixed header
            // keys or with the other section. When a download finishes, its key changes, for
            // example from "active_42" to "done_42", so its old row is dropped and a new one is
            // composed rather than moved. The index is passed so that only the first row can take
            // focus.
            itemsIndexed(
                items = activeDownloads,
                key = { _, dl -> "active_${dl.downloadId}" },
            ) { index, item ->
                ActiveDownloadItem(
                    item = item,
                    index = index,
                    activeDownloads = activeDownloads,
                    entitlements = entitlements,
                    firstFocusRequester = firstFocusRequester,
                    onPauseDownload = onPauseDownload,
                    onResumeDownload = onResumeDownload,
                    onRetryDownload = onRetryDownload,
                    onDeleteDownload = onDeleteDownload,
                    onOpenDetails = onOpenDetails,
                )
            }
        }

        if (completedDownloads.isNotEmpty()) {
            item(key = "completed_downloads_header") {
                CompletedDownloadsHeader(strings = strings, colors = colors)
            }

            // activeDownloads.size is passed along so the first finished card can tell whether an
            // active card above it already holds the first focus.
            itemsIndexed(
                items = completedDownloads,
                key = { _, dl -> "done_${dl.downloadId}" },
            ) { index, item ->
                CompletedDownloadItem(
                    item = item,
                    index = index,
                    completed = completedDownloads,
                    activeCount = activeDownloads.size,
                    entitlements = entitlements,
                    firstFocusRequester = firstFocusRequester,
                    onPlayOffline = onPlayOffline,
                    onDeleteDownload = onDeleteDownload,
                    onOpenDetails = onOpenDetails,
                )
            }
        }

        // The empty card needs both an empty list and the entitlement; without the entitlement the
        // gate row is shown instead and the empty card is left out.
        if (downloads.isEmpty() && entitlements.offlineDownloads) {
            item(key = "downloads_empty") {
                EmptyDownloads(shapes = shapes, colors = colors, strings = strings)
            }
        }
    }
}

/**
 * Card for an unfinished download: a poster that opens details, then the title, metadata pills,
 * progress and action buttons. The optional focus requester is attached to the outer row before
 * clipping, so when it is given, the whole card is the first-focus target, while the poster and
 * buttons inside keep their own focusable areas.
 */
@Composable
internal fun ActiveDownloadCard(
    item: OfflineDownloadItem,
    focusRequester: FocusRequester?,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
    onOpenDetails: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val motion = LocalSeemaMotion.current
    val context = LocalContext.current
    val isArabic = strings.language == SeemaLanguage.AR
    val rec = item.record
    // The title prefers the field for the current language and falls back to the other one when it
    // is blank; when both are blank, the title is empty.
    val title = if (isArabic) rec.titleAr.ifBlank { rec.titleEn } else rec.titleEn.ifBlank { rec.titleAr }
    // The badge appears only when season and episode are both positive. Locale.US fixes the digit
    // style, so season 1 episode 5 becomes "S01E05", and season 12 episode 103 becomes "S12E103",
    // because %02d pads but never truncates.
    val episodeBadge = if (rec.seasonNumber > 0 && rec.episodeNumber > 0) {
        isolateLtr("S%02dE%02d".format(Locale.US, rec.seasonNumber, rec.episodeNumber))
    } else null

    val isFailed = item.status == OfflineDownloadStatus.FAILED
    val isPaused = item.status == OfflineDownloadStatus.PAUSED
    // The label value is truncated and then clamped: 42.9 shows as 42, 130 as 100 and a negative
    // value as 0.
    val progressInt = item.progressPercent.toInt().coerceIn(0, 100)

    // Failed and paused cards get a translucent error or secondary border; every other status
    // keeps the neutral border.
    val cardBorderColor = when {
        isFailed -> colors.error.copy(alpha = 0.55f)
        isPaused -> colors.secondary.copy(alpha = 0.55f)
        else -> colors.border
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(1.dp, cardBorderColor, shapes.cardShape)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The poster box is focusable and opens details. Without a poster URL it stays an empty
        // surface-colored tile that still keeps the 2:3 shape, which is 66dp wide by 99dp high.
        Box(
            Modifier
                .width(66.dp)
                .aspectRatio(2f / 3f)
                .seemaFocusable(shape = shapes.buttonShape, onClick = onOpenDetails)
                .clip(shapes.buttonShape)
                .background(colors.surface),
        ) {
            // The crossfade follows the motion setting, so with motion disabled the loaded image
            // appears without a fade.
            if (!rec.posterUrl.isNullOrBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(rec.posterUrl)
                        .crossfade(motion.enabled)
                        .build(),
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = title,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (episodeBadge != null) {
                    DownloadMetaPill(text = episodeBadge, highlight = true)
                }
                DownloadMetaPill(text = isolateLtr(rec.qualityLabel))
                if (isFailed) {
                    Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(14.dp), colors.error)
                    Text(strings.downloadFailedLabel, color = colors.error, style = MaterialTheme.typography.labelSmall)
                }
            }

            // Failed items show no bar and no byte counts; the error icon and label in the pill
            // row take their place.
            if (!isFailed) {
                // A positive percentage draws a determinate bar scaled to 0–1, so 37.5 gives
                // 0.375, clamped at both ends; paused items use the secondary color.
                if (item.progressPercent > 0f) {
                    val barColor = if (isPaused) colors.secondary else colors.accent
                    LinearProgressIndicator(
                        progress = { (item.progressPercent / 100f).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().height(5.dp).clip(shapes.pillShape),
                        color = barColor, trackColor = colors.surface,
                    )
                } else {
                    // At zero progress the bar has no progress value, which makes it
                    // indeterminate, and it is always accent-colored, including for a paused item.
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().height(5.dp).clip(shapes.pillShape),
                        color = colors.accent, trackColor = colors.surface,
                    )
                }
                // The text is "42%" alone until bytesDownloaded is positive. After that, a bullet
                // and the formatted byte count are appended, followed by " / " and the total only
                // when totalBytes is also positive.
                val progressText = isolateLtr(
                    buildString {
                        append("${progressInt}%")
                        if (item.bytesDownloaded > 0) {
                            append(" • ")
                            append(SeemaDownloadFormatting.formatBytes(item.bytesDownloaded))
                            if (item.totalBytes > 0) {
                                append(" / ")
                                append(SeemaDownloadFormatting.formatBytes(item.totalBytes))
                            }
                        }
                    },
                )
                Text(
                    text = progressText, color = colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall.tabularNums(),
                )
            }

            // Exactly one primary action is shown: retry for a failed item, resume for a paused
            // one, and pause for every other status. Failed is tested first, and the delete button
            // always sits beside that action.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                when {
                    isFailed -> DownloadIconPillButton(
                        icon = Icons.Rounded.Refresh, label = strings.retry,
                        accent = true, onClick = onRetry,
                    )
                    isPaused -> DownloadIconPillButton(
                        icon = Icons.Rounded.PlayArrow, label = strings.downloadResume,
                        accent = true, onClick = onResume,
                    )
                    else -> DownloadIconPillButton(
                        icon = Icons.Rounded.Pause, label = strings.downloadPause,
                        accent = false, onClick = onPause,
                    )
                }
                DownloadIconPillButton(
                    icon = Icons.Rounded.DeleteOutline, label = strings.downloadDelete,
                    accent = false, danger = true, onClick = onDelete,
                )
            }
        }
    }
}

/**
 * Card for a finished download: a success-tinted border, a larger 72dp poster that opens details,
 * a title of up to two lines, pills for episode, quality and size, an optional subtitle notice,
 * then play and delete buttons. Unlike the active card, the focus requester goes on the play
 * button itself, so the first focus lands on playback rather than on the whole card.
 */
@Composable
internal fun CompletedDownloadCard(
    item: OfflineDownloadItem,
    focusRequester: FocusRequester?,
    onPlayOffline: () -> Unit,
    onDelete: () -> Unit,
    onOpenDetails: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val motion = LocalSeemaMotion.current
    val context = LocalContext.current
    val isArabic = strings.language == SeemaLanguage.AR
    val rec = item.record
    val title = if (isArabic) rec.titleAr.ifBlank { rec.titleEn } else rec.titleEn.ifBlank { rec.titleAr }
    val episodeBadge = if (rec.seasonNumber > 0 && rec.episodeNumber > 0) {
        isolateLtr("S%02dE%02d".format(Locale.US, rec.seasonNumber, rec.episodeNumber))
    } else null
    // The check reads the file system and is remembered per path value, so it runs once for each
    // path. A file removed later while the path stays the same is still reported as present until
    // the card leaves composition.
    val hasLocalSubtitle = remember(rec.localSubtitlePath) {
        !rec.localSubtitlePath.isNullOrBlank() && File(rec.localSubtitlePath).isFile
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(1.dp, colors.success.copy(alpha = 0.4f), shapes.cardShape)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .width(72.dp)
                .aspectRatio(2f / 3f)
                .seemaFocusable(shape = shapes.buttonShape, onClick = onOpenDetails)
                .clip(shapes.buttonShape)
                .background(colors.surface),
        ) {
            if (!rec.posterUrl.isNullOrBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(rec.posterUrl)
                        .crossfade(motion.enabled)
                        .build(),
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(
                text = title, color = colors.textPrimary,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (episodeBadge != null) DownloadMetaPill(text = episodeBadge, highlight = true)
                DownloadMetaPill(text = isolateLtr(rec.qualityLabel))
                // The size pill is shown only when a positive byte count is recorded; the
                // formatted value is passed through isolateLtr like the other pills.
                if (item.bytesDownloaded > 0) {
                    DownloadMetaPill(text = isolateLtr(SeemaDownloadFormatting.formatBytes(item.bytesDownloaded)))
                }
            }

            if (hasLocalSubtitle) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Subtitles, null, Modifier.size(14.dp), colors.success)
                    Text(strings.downloadSubtitlesIncluded, color = colors.success, style = MaterialTheme.typography.labelSmall)
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(
                    modifier = Modifier
                        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                        .seemaFocusable(shape = shapes.buttonShape, onClick = onPlayOffline)
                        .clip(shapes.buttonShape).background(colors.accent)
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.PlayArrow, null, Modifier.size(18.dp), colors.onAccent)
                    Text(strings.downloadPlayOffline, color = colors.onAccent, style = MaterialTheme.typography.labelMedium)
                }
                // The delete control shows only an icon, so its contentDescription carries the
                // delete label for accessibility.
                Box(
                    Modifier
                        .seemaFocusable(shape = shapes.buttonShape, onClick = onDelete)
                        .clip(shapes.buttonShape).background(colors.surface)
                        .border(1.dp, colors.border, shapes.buttonShape)
                        .padding(9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.DeleteOutline, strings.downloadDelete, Modifier.size(18.dp), colors.error)
                }
            }
        }
    }
}

/**
 * Binds one active entry to ActiveDownloadCard, turning the id-based callbacks into actions for
 * this item. The pause and resume actions are remembered per item and callback, so the same
 * objects survive recomposition until either changes; the retry, delete and details lambdas are
 * rebuilt on each composition. Details are opened by the record's canonicalId, not by downloadId.
 */
@Composable
private fun ActiveDownloadItem(
    item: OfflineDownloadItem,
    index: Int,
    activeDownloads: List<OfflineDownloadItem>,
    entitlements: SeemaEntitlementsDto,
    firstFocusRequester: FocusRequester,
    onPauseDownload: (String) -> Unit,
    onResumeDownload: (String) -> Unit,
    onRetryDownload: (String) -> Unit,
    onDeleteDownload: (String) -> Unit,
    onOpenDetails: (DetailsLaunchTarget) -> Unit,
) {
    // The first active card takes the tab's first focus, unless the VIP gate above holds it.
    ActiveDownloadCard(
        item = item,
        focusRequester = if (index == 0 && entitlements.offlineDownloads) firstFocusRequester else null,
        onPause = remember(item, onPauseDownload) { PauseDownloadAction(onPauseDownload, item) },
        onResume = remember(item, onResumeDownload) { ResumeDownloadAction(onResumeDownload, item) },
        onRetry = { onRetryDownload(item.downloadId) },
        onDelete = { onDeleteDownload(item.downloadId) },
        onOpenDetails = { onOpenDetails(DetailsLaunchTarget(item.record.canonicalId)) },
    )
}

@Composable
private fun CompletedDownloadsHeader(strings: SeemaStrings, colors: SeemaColors) {
    Text(
        text = strings.downloadsCompletedSection,
        color = colors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Binds the same way as for active entries, except that play hands over the whole item rather than
 * its id. Together with the active rule, at most one card on the screen gets the first-focus
 * requester: the first active card, otherwise the first finished one, and neither without the
 * entitlement.
 */
@Composable
private fun CompletedDownloadItem(
    item: OfflineDownloadItem,
    index: Int,
    completed: List<OfflineDownloadItem>,
    activeCount: Int,
    entitlements: SeemaEntitlementsDto,
    firstFocusRequester: FocusRequester,
    onPlayOffline: (OfflineDownloadItem) -> Unit,
    onDeleteDownload: (String) -> Unit,
    onOpenDetails: (DetailsLaunchTarget) -> Unit,
) {
    // The first finished card takes the tab's first focus when no active card is listed above it.
    CompletedDownloadCard(
        item = item,
        focusRequester = if (index == 0 && activeCount == 0 && entitlements.offlineDownloads) firstFocusRequester else null,
        onPlayOffline = { onPlayOffline(item) },
        onDelete = { onDeleteDownload(item.downloadId) },
        onOpenDetails = { onOpenDetails(DetailsLaunchTarget(item.record.canonicalId)) },
    )
}

/**
 * A static card with a title and a body text, shown by DownloadsScreen only for an empty list when
 * the user has the entitlement.
 */
@Composable
private fun EmptyDownloads(shapes: SeemaShapes, colors: SeemaColors, strings: SeemaStrings) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(colors.elevated)
            .border(1.dp, colors.border, shapes.cardShape)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = strings.downloadsEmptyTitle,
            color = colors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = strings.downloadsEmptyBody,
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// ── Shared small pieces ─────────

@Composable
private fun DownloadMetaPill(text: String, highlight: Boolean = false) {
    // The highlighted variant, used for the episode badge, tints the background, border and text
    // with the accent color. The plain variant uses the surface color, the neutral border and
    // secondary text. Tabular numerals keep the digits equally wide, so counts and sizes line up.
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    Box(
        Modifier.clip(shapes.pillShape)
            .background(if (highlight) colors.accent.copy(alpha = 0.18f) else colors.surface)
            .border(0.5.dp, if (highlight) colors.accent else colors.border, shapes.pillShape)
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        Text(
            text = text,
            color = if (highlight) colors.accent else colors.textSecondary,
            style = MaterialTheme.typography.labelSmall.tabularNums(),
        )
    }
}

/**
 * Colors follow the flags, and accent takes precedence over danger. Accent gives a filled accent
 * button with onAccent content. Danger alone gives a surface background with an error border and
 * error content, as delete uses. With neither flag the button is neutral. The icon has no
 * description, because the visible label beside it names the action.
 */
@Composable
private fun DownloadIconPillButton(
    icon: ImageVector,
    label: String,
    accent: Boolean,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val bg = when { accent -> colors.accent; else -> colors.surface }
    val border = when {
        accent -> colors.accent
        danger -> colors.error.copy(alpha = 0.45f)
        else -> colors.border
    }
    val content = when {
        accent -> colors.onAccent
        danger -> colors.error
        else -> colors.textPrimary
    }
    Row(
        modifier = Modifier
            .seemaFocusable(shape = shapes.buttonShape, onClick = onClick)
            .clip(shapes.buttonShape).background(bg)
            .border(1.dp, border, shapes.buttonShape)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(15.dp), tint = content)
        Text(label, color = content, style = MaterialTheme.typography.labelSmall)
    }
}

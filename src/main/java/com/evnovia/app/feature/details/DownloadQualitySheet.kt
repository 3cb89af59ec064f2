/*
 * Shows a picker for choosing which resolved stream link to save, plus a separate dialog for when
 * downloading is locked. The picker reads one DownloadPickerUiState and draws nothing while it is
 * closed. While it is open it shows a spinner during resolving, an error or empty card when
 * resolving ends with no links, and otherwise a list of link rows that each call onSelectLink. The
 * public entry point hosts one shared content composable in either a right-side overlay or a
 * bottom sheet. Focus requesters are passed in only for the overlay host. The locked dialog's
 * confirm action calls onDismiss before onOpenAuth.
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
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderStreamQuality
import com.evnovia.app.core.ui.focus.seemaFocusable
import java.util.Locale

/**
 * Save/Download quality picker.
 *
 * The body layout adapts to the device form factor:
 * - **Form factors with a navigation rail**: a right-side modal overlay. Back closes it
 *   (`BackHandler`), and D-pad focus moves to the close button on open and to the first quality
 *   item once links resolve.
 * - **Others**: a Material bottom sheet via [ModalBottomSheet].
 *
 * The layout is chosen from [LocalSeemaDevice].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadQualitySheet(
    title: String,
    state: DownloadPickerUiState,
    onDismiss: () -> Unit,
    onSelectLink: (ProviderStreamLink) -> Unit,
) {
    // Because of this return, isOpen is always true below. The effect keyed on it therefore fires
    // once each time the picker enters composition. The remembered requesters and sheet state
    // leave composition while it is closed, so each opening starts fresh.
    if (!state.isOpen) return
    val colors = LocalSeemaColors.current
    val device = LocalSeemaDevice.current

    // The host is chosen on every recomposition, so a form-factor change while open swaps one host
    // tree for the other.
    if (device.formFactor.usesNavigationRail) {
        // Close on Back.
        BackHandler(enabled = true, onBack = onDismiss)

        // There are two requesters: one for the header close button and one for the list row at
        // index 0. Both are handed to the content, which attaches them.
        val closeFocusRequester = remember { FocusRequester() }
        val firstItemFocusRequester = remember { FocusRequester() }

        // Focus close button when overlay opens.
        LaunchedEffect(state.isOpen) {
            // requestFocus can throw, for example if the requester is not attached to a node yet.
            // runCatching swallows that, and focus simply stays where it was.
            runCatching { closeFocusRequester.requestFocus() }
        }
        // Focus the first quality item once links resolve.
        LaunchedEffect(state.links.isNotEmpty()) {
            // The effect also reruns when links become empty again; this check keeps that run from
            // requesting focus on a row that no longer exists.
            if (state.links.isNotEmpty()) {
                runCatching { firstItemFocusRequester.requestFocus() }
            }
        }

        // This is a full-screen dimmed backdrop at 72% alpha of the canvas colour. Any tap that
        // reaches it dismisses the picker.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.canvas.copy(alpha = 0.72f))
                // Tap outside the card closes.
                .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) },
        ) {
            // CenterEnd follows layout direction, so the card sits on the right in LTR and on the
            // left in RTL. Its width is 480dp on TV and 420dp otherwise. Padding comes last in the
            // chain, so background and border cover the whole card.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(if (device.isTv) 480.dp else 420.dp)
                    .background(colors.elevated)
                    .border(width = 1.dp, color = colors.border)
                    // Swallow taps on the card body so they don't bubble to the backdrop.
                    .pointerInput(Unit) { detectTapGestures { /* swallow */ } }
                    // Keep D-pad focus contained within this overlay tree.
                    .focusProperties { exit = { FocusRequester.Cancel } }
                    .focusGroup()
                    .padding(22.dp),
            ) {
                // In this host, real requesters are passed, so the close button and the first row
                // can receive D-pad focus.
                DownloadQualitySheetContent(
                    title = title,
                    state = state,
                    onDismiss = onDismiss,
                    onSelectLink = onSelectLink,
                    closeFocusRequester = closeFocusRequester,
                    firstFocusRequester = firstItemFocusRequester,
                )
            }
        }
    } else {
        // With skipPartiallyExpanded, the sheet opens straight to full height, with no half-height
        // stop.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // This host has no BackHandler. Back, scrim taps and swipe-down all reach onDismiss
        // through onDismissRequest.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = sheetState,
            containerColor = colors.elevated,
            contentColor = colors.textPrimary,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
            ) {
                // Passing null requesters means no focus is moved on open or when links arrive;
                // the content falls back to plain Modifiers.
                DownloadQualitySheetContent(
                    title = title,
                    state = state,
                    onDismiss = onDismiss,
                    onSelectLink = onSelectLink,
                    closeFocusRequester = null,
                    firstFocusRequester = null,
                )
            }
            // The spacer leaves fixed room below the content at the bottom of the sheet.
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Draws the header, then the body. While resolving, the spinner block appears and the list area is
 * also drawn, even if it is empty. Once resolving ends, an empty list gives way to the message
 * card.
 */
@Composable
private fun DownloadQualitySheetContent(
    title: String,
    state: DownloadPickerUiState,
    closeFocusRequester: FocusRequester?,
    firstFocusRequester: FocusRequester?,
    onDismiss: () -> Unit,
    onSelectLink: (ProviderStreamLink) -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    // isArabic is used only to end-align the quality labels in the rows.
    val isArabic = (strings.language == SeemaLanguage.AR)
    val ep = state.targetEpisode
    // Locale.US keeps ASCII digits whatever the device locale. %02d pads to two digits, so season
    // 1, episode 5 gives " • S01E05", while 12 and 123 print as is. With no target episode, the
    // subtitle is an empty string and the title shows alone.
    val subtitle = ep?.let {
        " • " + isolateLtr(String.format(Locale.US, "S%02dE%02d", it.seasonNumber, it.episodeNumber))
    }.orEmpty()

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width the close button doesn't use, so a
            // long title ellipsizes instead of pushing the button out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = strings.downloadSelectQualityTitle,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Title and subtitle share one line; with maxLines 1, the episode code is the
                // first part cut when space runs out.
                Text(
                    text = title + subtitle,
                    color = colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall.tabularNums(),
                )
            }
            // A focus requester is chained only when the overlay supplied one; otherwise an empty
            // Modifier keeps the chain unchanged.
            Box(
                modifier = Modifier
                    .then(
                        if (closeFocusRequester != null) {
                            Modifier.focusRequester(closeFocusRequester)
                        } else {
                            Modifier
                        },
                    )
                    .seemaFocusable(
                        shape = shapes.pillShape,
                        onClick = onDismiss,
                    )
                    .clip(shapes.pillShape)
                    .background(colors.surface)
                    .border(1.dp, colors.border, shapes.pillShape)
                    .padding(8.dp),
            ) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = strings.close,
                    tint = colors.textPrimary,
                    modifier = Modifier.size(18.dp),
                )
            }
        }

        // Resolving state — spinner + thin indeterminate progress strip.
        if (state.isResolving) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = colors.accent,
                    )
                    Text(
                        text = strings.downloadResolvingStreams,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(shapes.pillShape),
                    color = colors.accent,
                    trackColor = colors.border,
                )
            }
        }

        // Reached only after resolving ends with zero links. errorMessage takes priority; with no
        // error, the generic no-streams string is shown.
        if (!state.isResolving && state.links.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shapes.cardShape)
                    .background(colors.surface)
                    .border(1.dp, colors.border, shapes.cardShape)
                    .padding(18.dp),
            ) {
                Text(
                    text = state.errorMessage ?: strings.downloadNoStreamsAvailable,
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // The fixed 300dp height keeps the sheet or card size stable; extra links scroll
            // inside this area.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 12.dp),
            ) {
                itemsIndexed(
                    items = state.links,
                    key = { idx, link -> "dl_${idx}_${link.url}" },
                ) { idx, link ->
                    val rowModifier = if (idx == 0 && firstFocusRequester != null) {
                        Modifier.focusRequester(firstFocusRequester)
                    } else {
                        Modifier
                    }
                    Row(
                        modifier = rowModifier
                            .fillMaxWidth()
                            .seemaFocusable(
                                shape = shapes.cardShape,
                                onClick = { onSelectLink(link) },
                            )
                            .clip(shapes.cardShape)
                            .background(colors.surface, shapes.cardShape)
                            .border(1.dp, colors.border, shapes.cardShape)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The badge shows a short resolution tag beside the fuller label.
                        val qualityTxt = downloadQualityBadgeText(link.quality)
                        Box(
                            modifier = Modifier
                                .clip(shapes.buttonShape)
                                .background(colors.accent.copy(alpha = 0.16f))
                                .padding(horizontal = 6.dp, vertical = 5.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = qualityTxt,
                                color = colors.accent,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // A null or blank qualityLabel falls back to the enum name with
                            // underscores replaced, so FHD_1080P shows as "FHD 1080P".
                            val label = link.qualityLabel?.takeIf { it.isNotBlank() }
                                ?: link.quality.name.replace("_", " ")
                            Text(
                                // Labels align to the end only in the Arabic UI.
                                text = label,
                                color = colors.textPrimary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = if (isArabic) TextAlign.End else TextAlign.Start,
                            )
                        }
                        // The auto-mirrored arrow flips to point left in an RTL layout.
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                            contentDescription = null,
                            tint = colors.textSecondary,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the locked notice with two actions. Close only calls onDismiss. The sign-in action calls
 * onDismiss and then onOpenAuth, in that order, so the caller's dismiss handling runs before auth
 * is opened.
 */
@Composable
fun DownloadVipLockedDialog(
    onDismiss: () -> Unit,
    onOpenAuth: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current

    // onDismissRequest covers taps outside the dialog and Back, which are handled the same way as
    // the Close button.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(shapes.pillShape)
                    .background(colors.secondary.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Lock,
                    contentDescription = null,
                    tint = colors.secondary,
                    modifier = Modifier.size(24.dp),
                )
            }
        },
        title = {
            Text(
                text = strings.downloadsVipLockedTitle,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
            )
        },
        text = {
            Text(
                text = strings.downloadsVipLockedBody,
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        containerColor = colors.elevated,
        titleContentColor = colors.textPrimary,
        textContentColor = colors.textSecondary,
        dismissButton = {
            Box(
                modifier = Modifier
                    .seemaFocusable(
                        shape = shapes.buttonShape,
                        onClick = onDismiss,
                    )
                    .clip(shapes.buttonShape)
                    .background(colors.surface)
                    .border(1.dp, colors.border, shapes.buttonShape)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(
                    text = strings.close,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        },
        confirmButton = {
            Box(
                modifier = Modifier
                    .seemaFocusable(
                        shape = shapes.buttonShape,
                        onClick = {
                            onDismiss()
                            onOpenAuth()
                        },
                    )
                    .clip(shapes.buttonShape)
                    .background(colors.accent)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // The confirm label uses onAccent so it contrasts with the accent-filled button.
                Text(
                    text = strings.signInOrSyncCta,
                    color = colors.onAccent,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        },
    )
}

/**
 * Maps a quality to its badge text: 4K, 1080p, 720p or 480p, with AUTO and UNKNOWN both shown as
 * "HD". As an expression with no else branch, this when must cover every constant, so adding a new
 * constant will not compile until it is mapped here.
 */
private fun downloadQualityBadgeText(quality: ProviderStreamQuality): String = when (quality) {
    ProviderStreamQuality.UHD_4K -> "4K"
    ProviderStreamQuality.FHD_1080P -> "1080p"
    ProviderStreamQuality.HD_720P -> "720p"
    ProviderStreamQuality.SD_480P -> "480p"
    ProviderStreamQuality.AUTO, ProviderStreamQuality.UNKNOWN -> "HD"
}

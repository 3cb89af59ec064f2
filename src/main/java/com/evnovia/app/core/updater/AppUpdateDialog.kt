/*
 * Renders a modal update dialog driven entirely by the AppUpdateUiState the caller passes in. A
 * shared header shows an icon, the title and the version, and a when over the state's subtype
 * picks the body below it. The dialog never changes state itself: it reports intent through
 * onStartUpdate and onDismissOptional, and only the permission branch acts directly, by opening a
 * system settings screen. One remembered FocusRequester is attached to whichever primary button
 * the current branch draws, and an effect keyed on the state's class moves focus there. The
 * dismiss rules are worked out once, from the update's mandatory flag and the busy states, and
 * passed to the Dialog.
 */
package com.evnovia.app.core.updater

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.ui.focus.seemaFocusable
import kotlin.math.roundToInt

/**
 * The in-app update dialog.
 *
 * Modal behavior:
 *  - Mandatory updates: no dismiss controls, back is blocked, click-outside is blocked. The
 *    only way forward is starting the update.
 *  - Optional updates: dismissible via the secondary button, back, or click-outside.
 *  - While downloading, verifying or installing, back and click-outside are blocked as well.
 *  - Nothing is shown while [AppUpdateUiState.isDialogVisible] is false.
 *
 * Focus:
 *  - When the dialog opens or its state type changes, focus is requested on the PRIMARY
 *    action ("Update now" / "Open settings" / "Close" / "Retry") via a [FocusRequester]
 *    applied to that button.
 *  - All buttons go through `Modifier.seemaFocusable(...)`.
 *
 * Digits inside the version label and the percentage indicator are wrapped with [isolateLtr]
 * and styled with `tabularNums()`.
 */
@Composable
fun AppUpdateDialog(
    state: AppUpdateUiState,
    onStartUpdate: (AvailableAppUpdate) -> Unit,
    onDismissOptional: () -> Unit,
) {
    // Returning before any remember call composes nothing while the dialog is hidden. When it
    // becomes visible again, the FocusRequester is created fresh and the focus effect launches
    // anew.
    if (!state.isDialogVisible) return

    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val context = LocalContext.current
    // Shared by every branch's primary button. Only one branch of the when is composed at a time,
    // so at most one button holds it.
    val primaryFocusRequester = remember { FocusRequester() }

    // activeUpdate may be null, as the header's version row checks. The elvis default below treats
    // a null update as not mandatory.
    val activeUpdate = state.activeUpdate
    val mandatory = activeUpdate?.isMandatory ?: false
    // Checked by subtype, not by progress, so a Downloading state at 0 progress is already busy.
    // Together with mandatory it gates both the Dialog properties and onDismissRequest, so an
    // optional update stays locked until it leaves these three states.
    val busy = state is AppUpdateUiState.Downloading ||
        state is AppUpdateUiState.Verifying ||
        state is AppUpdateUiState.Installing

    // Keying on the class rather than the state object means Downloading emissions that differ
    // only in progress do not relaunch the effect. A move from Available to Downloading and then
    // to Error relaunches it twice. In Downloading, Verifying and Installing, and in an Error with
    // no update, no button carries the requester, so the request fails there.
    LaunchedEffect(state::class) {
        // Best-effort: only request focus when the dialog first appears or transitions to a
        // different state (e.g. from Downloading to Error so the retry button gets focus).
        // runCatching because a state may not have any composable holding the requester.
        runCatching { primaryFocusRequester.requestFocus() }
    }

    // Mandatory or in-progress updates can't be dismissed; the dialog sets its own width.
    Dialog(
        onDismissRequest = {
            if (!mandatory && !busy) onDismissOptional()
        },
        properties = DialogProperties(
            dismissOnBackPress = !mandatory && !busy,
            dismissOnClickOutside = !mandatory && !busy,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Only Installed, PermissionRequired and Error get their own icon. Available and the three
        // busy states all fall through to the generic update icon.
        val icon = when (state) {
            is AppUpdateUiState.Installed -> Icons.Rounded.CheckCircle
            is AppUpdateUiState.PermissionRequired -> Icons.Rounded.Security
            is AppUpdateUiState.Error -> Icons.Rounded.Warning
            else -> Icons.Rounded.SystemUpdate
        }
        // Tint is chosen apart from the icon. PermissionRequired gets the security icon but keeps
        // the accent tint, while Installed and Error map to the success and error colors.
        val iconTint = when (state) {
            is AppUpdateUiState.Installed -> colors.success
            is AppUpdateUiState.Error -> colors.error
            else -> colors.accent
        }
        // Modifier order matters here. widthIn bounds the card between 300 and 520 dp because the
        // platform default width is off, and the first padding leaves a 24 dp margin outside the
        // card. Clip and background then shape the card, the border follows that shape, and the
        // last padding insets the content by 24 dp.
        Column(
            modifier = Modifier
                .widthIn(min = 300.dp, max = 520.dp)
                .padding(horizontal = 24.dp)
                .clip(shapes.cardShape)
                .background(colors.elevated)
                .border(1.dp, colors.border, shapes.cardShape)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Header — icon + title + version line.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A 44 dp rounded tile filled with the icon's tint at 16 percent opacity, so its
                // color tracks the state the same way the icon does.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(shapes.buttonShape)
                        .background(iconTint.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // No content description is given; the title text beside the icon carries the
                    // meaning for screen readers.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = iconTint,
                    )
                }
                // Weight 1 gives the text column the width left after the 44 dp tile and the 12 dp
                // gap, so long titles wrap instead of widening the row.
                Column(modifier = Modifier.weight(1f)) {
                    // The title is the same in every state, Error and Installed included; the
                    // state-specific wording comes from the body below.
                    Text(
                        text = strings.updateAvailableTitle,
                        style = MaterialTheme.typography.titleLarge,
                        color = colors.textPrimary,
                    )
                    // Without an active update there is no version to show, so the header is just
                    // the icon and the title.
                    if (activeUpdate != null) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // With versionName 2.4.1 and versionCode 241, this reads v2.4.1 (241).
                            // Isolating it keeps that order intact when it sits inside Arabic
                            // text.
                            Text(
                                text = isolateLtr("v${activeUpdate.versionName} (${activeUpdate.versionCode})"),
                                style = MaterialTheme.typography.labelMedium.tabularNums(),
                                color = colors.textSecondary,
                            )
                            // The badge appears only for mandatory updates, which matches the
                            // missing Later and Cancel buttons in the bodies below.
                            if (mandatory) {
                                Box(
                                    modifier = Modifier
                                        .clip(shapes.pillShape)
                                        .background(colors.accent.copy(alpha = 0.2f))
                                        .padding(horizontal = 8.dp, vertical = 2.dp),
                                ) {
                                    Text(
                                        text = strings.updateMandatoryBadge,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = colors.accent,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Each branch draws the body and buttons for one state. The primary button in a branch
            // is the one given primaryFocusRequester.
            when (state) {
                is AppUpdateUiState.Available -> {
                    // Notes follow the UI language, with the other language as fallback. Arabic UI
                    // uses releaseNotesAr, or releaseNotesEn when that is null, and any other
                    // language does the reverse. The elvis falls back only on null, so a blank
                    // preferred text is picked as it is.
                    val notes = if (strings.language == SeemaLanguage.AR) {
                        state.update.releaseNotesAr ?: state.update.releaseNotesEn
                    } else {
                        state.update.releaseNotesEn ?: state.update.releaseNotesAr
                    }
                    // Null or whitespace-only notes skip the whole notes card rather than showing
                    // an empty titled box.
                    if (!notes.isNullOrBlank()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(shapes.buttonShape)
                                .background(colors.surface)
                                .border(1.dp, colors.border, shapes.buttonShape)
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                text = strings.updateReleaseNotesTitle,
                                style = MaterialTheme.typography.labelMedium,
                                color = colors.secondary,
                            )
                            Text(
                                text = notes,
                                style = MaterialTheme.typography.bodyMedium,
                                color = colors.textPrimary,
                            )
                        }
                    }
                    // spacedBy with Alignment.End packs the buttons against the end edge, which
                    // flips with layout direction, and keeps 12 dp between them.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Later exists only for optional updates. For a mandatory one, Update now
                        // is the sole control.
                        if (!mandatory) {
                            Box(
                                modifier = Modifier
                                    .seemaFocusable(
                                        shape = shapes.buttonShape,
                                        onClick = onDismissOptional,
                                    )
                                    .clip(shapes.buttonShape)
                                    .background(colors.surface)
                                    .border(1.dp, colors.border, shapes.buttonShape)
                                    .padding(horizontal = 18.dp, vertical = 12.dp),
                            ) {
                                Text(
                                    text = strings.updateLaterButton,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = colors.textSecondary,
                                )
                            }
                        }
                        // The click hands this branch's update to the caller. The dialog stays in
                        // Available until a new state arrives.
                        Box(
                            modifier = Modifier
                                .focusRequester(primaryFocusRequester)
                                .seemaFocusable(
                                    shape = shapes.buttonShape,
                                    onClick = { onStartUpdate(state.update) },
                                )
                                .clip(shapes.buttonShape)
                                .background(colors.accent)
                                .padding(horizontal = 22.dp, vertical = 12.dp),
                        ) {
                            Text(
                                text = strings.updateNowButton,
                                style = MaterialTheme.typography.labelLarge,
                                color = colors.onAccent,
                            )
                        }
                    }
                }

                is AppUpdateUiState.PermissionRequired -> {
                    // Title and body come from the string table and do not read the update, so the
                    // text is the same for optional and mandatory updates.
                    Text(
                        text = strings.updatePermissionTitle,
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.textPrimary,
                    )
                    Text(
                        text = strings.updatePermissionBody,
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.textSecondary,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel reuses onDismissOptional, so leaving the permission step is the
                        // same action as Later.
                        if (!mandatory) {
                            Box(
                                modifier = Modifier
                                    .seemaFocusable(
                                        shape = shapes.buttonShape,
                                        onClick = onDismissOptional,
                                    )
                                    .clip(shapes.buttonShape)
                                    .background(colors.surface)
                                    .border(1.dp, colors.border, shapes.buttonShape)
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                            ) {
                                Text(
                                    text = strings.cancel,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = colors.textSecondary,
                                )
                            }
                        }
                        // The install-unknown-apps settings action exists only from Android 8.0
                        // (API 26) on, so on older versions this click does nothing. The state
                        // stays PermissionRequired whatever the user does in settings.
                        Box(
                            modifier = Modifier
                                .focusRequester(primaryFocusRequester)
                                .seemaFocusable(
                                    shape = shapes.buttonShape,
                                    onClick = {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            // The package URI opens the per-app toggle for this
                                            // app rather than the full list.
                                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from
                                            // a Context that is not an Activity.
                                            val intent = Intent(
                                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:${context.packageName}"),
                                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            // runCatching swallows the exception startActivity
                                            // throws when no activity on the device handles this
                                            // intent.
                                            runCatching { context.startActivity(intent) }
                                        }
                                    },
                                )
                                .clip(shapes.buttonShape)
                                .background(colors.accent)
                                .padding(horizontal = 20.dp, vertical = 12.dp),
                        ) {
                            Text(
                                text = strings.updateOpenSettingsButton,
                                style = MaterialTheme.typography.labelLarge,
                                color = colors.onAccent,
                            )
                        }
                    }
                }

                is AppUpdateUiState.Downloading -> {
                    // Progress is a fraction. For 0.456 this gives 45.6, rounded to 46. Values
                    // outside 0..1 are clamped, so 1.02 shows 100% and -0.1 shows 0%.
                    val pct = (state.progress * 100f).roundToInt().coerceIn(0, 100)
                    // SpaceBetween puts the label at the start edge and the percentage at the end
                    // edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = strings.updateDownloadingLabel,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.textPrimary,
                        )
                        Text(
                            text = isolateLtr("$pct%"),
                            style = MaterialTheme.typography.labelLarge.tabularNums(),
                            color = colors.accent,
                        )
                    }
                    // The bar clamps the raw fraction on its own, so its fill agrees with the
                    // clamped label at both ends.
                    LinearProgressIndicator(
                        progress = { state.progress.coerceIn(0f, 1f) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .clip(shapes.pillShape),
                        color = colors.accent,
                        trackColor = colors.surface,
                    )
                }

                is AppUpdateUiState.Verifying -> {
                    // Verifying has no progress value, so it shows an indeterminate spinner and no
                    // buttons. Because busy is true, it cannot be dismissed either.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 2.5.dp,
                            color = colors.accent,
                        )
                        Text(
                            text = strings.updateVerifyingLabel,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.textPrimary,
                        )
                    }
                }

                is AppUpdateUiState.Installing -> {
                    // Same layout as Verifying, told apart only by the secondary spinner color and
                    // its label.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 2.5.dp,
                            color = colors.secondary,
                        )
                        Text(
                            text = strings.updateInstallingLabel,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.textPrimary,
                        )
                    }
                }

                is AppUpdateUiState.Installed -> {
                    // The success text is followed by a 4 dp spacer, added on top of the column's
                    // 14 dp spacing before the Close button.
                    Text(
                        text = strings.updateInstalledLabel,
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.success,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Close calls onDismissOptional and is shown whether or not the update was
                    // mandatory, since this branch has no mandatory check. It takes focus when the
                    // state becomes Installed.
                    Box(
                        modifier = Modifier
                            .focusRequester(primaryFocusRequester)
                            .seemaFocusable(
                                shape = shapes.buttonShape,
                                onClick = onDismissOptional,
                            )
                            .clip(shapes.buttonShape)
                            .background(colors.accent)
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                    ) {
                        Text(
                            text = strings.close,
                            style = MaterialTheme.typography.labelLarge,
                            color = colors.onAccent,
                        )
                    }
                }

                is AppUpdateUiState.Error -> {
                    // Unlike the release notes, the error text has no fallback. Arabic UI always
                    // shows messageAr, and any other language shows messageEn.
                    val msg = if (strings.language == SeemaLanguage.AR) {
                        state.messageAr
                    } else {
                        state.messageEn
                    }
                    Text(
                        text = msg,
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.error,
                    )
                    // The row holds Close for optional updates and Retry when an update is known.
                    // Either one may be absent.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Close is hidden for mandatory updates, leaving Retry as the only control
                        // when an update is present.
                        if (!mandatory) {
                            Box(
                                modifier = Modifier
                                    .seemaFocusable(
                                        shape = shapes.buttonShape,
                                        onClick = onDismissOptional,
                                    )
                                    .clip(shapes.buttonShape)
                                    .background(colors.surface)
                                    .border(1.dp, colors.border, shapes.buttonShape)
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                            ) {
                                Text(
                                    text = strings.close,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = colors.textSecondary,
                                )
                            }
                        }
                        // Retry needs an update to restart from. Without one there is no primary
                        // button, so the focus effect finds no requester in this state.
                        if (state.update != null) {
                            // Retry calls the same onStartUpdate as Update now, with the update
                            // stored in the error, so the caller restarts the flow exactly as on
                            // the first attempt.
                            Box(
                                modifier = Modifier
                                    .focusRequester(primaryFocusRequester)
                                    .seemaFocusable(
                                        shape = shapes.buttonShape,
                                        onClick = { onStartUpdate(state.update) },
                                    )
                                    .clip(shapes.buttonShape)
                                    .background(colors.accent)
                                    .padding(horizontal = 20.dp, vertical = 12.dp),
                            ) {
                                Text(
                                    text = strings.retry,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = colors.onAccent,
                                )
                            }
                        }
                    }
                }

                else -> Unit
            }
        }
    }
}

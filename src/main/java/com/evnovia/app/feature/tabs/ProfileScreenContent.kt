/*
 * Renders the account section of the Profile tab, showing a signed-in summary or a guest sign-in
 * prompt depending on the auth state. ProfileAccountCard wraps the content in a SectionCard titled
 * with the account string and forwards every argument, passing leadingBridge on as
 * startEdgeBridge. The content composable decides which buttons exist and attaches the caller's
 * FocusRequester to exactly one of them, so the caller can move focus into the card. Nothing is
 * stored here: every action is reported only through the callbacks.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.evnovia.app.core.auth.GuestSyncState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.SeemaEntitlementsDto
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import com.evnovia.app.core.ui.focus.seemaFocusable

/** The account card of the Profile list: its section header over the account summary. */
@Composable
internal fun ProfileAccountCard(
    strings: SeemaStrings,
    authState: SeemaAuthState,
    colors: SeemaColors,
    entitlements: SeemaEntitlementsDto,
    syncState: GuestSyncState,
    leadingBridge: Modifier,
    firstFocusRequester: FocusRequester,
    shapes: SeemaShapes,
    onRetrySync: () -> Unit,
    onSignOut: () -> Unit,
    device: SeemaDeviceContext,
    onOpenTvQr: () -> Unit,
    onOpenAuth: () -> Unit,
) {
    SectionCard(icon = Icons.Rounded.AccountCircle, title = strings.accountSectionTitle) {
        ProfileScreenContent(
            authState = authState,
            colors = colors,
            entitlements = entitlements,
            strings = strings,
            syncState = syncState,
            startEdgeBridge = leadingBridge,
            firstFocusRequester = firstFocusRequester,
            shapes = shapes,
            onRetrySync = onRetrySync,
            onSignOut = onSignOut,
            device = device,
            onOpenTvQr = onOpenTvQr,
            onOpenAuth = onOpenAuth,
        )
    }
}

/**
 * Branches only on whether authState is Authenticated; every other SeemaAuthState value falls to
 * the guest branch, so a state not handled here shows the sign-in prompt.
 */
@Composable
private fun ProfileScreenContent(
    authState: SeemaAuthState,
    colors: SeemaColors,
    entitlements: SeemaEntitlementsDto,
    strings: SeemaStrings,
    syncState: GuestSyncState,
    startEdgeBridge: Modifier,
    firstFocusRequester: FocusRequester,
    shapes: SeemaShapes,
    onRetrySync: () -> Unit,
    onSignOut: () -> Unit,
    device: SeemaDeviceContext,
    onOpenTvQr: () -> Unit,
    onOpenAuth: () -> Unit,
) {
    when (authState) {
        is SeemaAuthState.Authenticated -> {
            // Shows the email when it is present and the user id otherwise; with email null and
            // userId "u1" the heading reads "u1".
            val accountLabel = authState.email ?: authState.userId
            Text(
                text = isolateLtr(accountLabel),
                style = MaterialTheme.typography.titleMedium,
                color = colors.textPrimary,
            )
            // The row appears only when activeProfileName is non-null, so an empty name still
            // produces a row with a blank value.
            authState.activeProfileName?.let { name ->
                KeyValueRow(label = strings.activeProfileLabel, value = name)
            }
            // The label follows isVip, but the value does not: it is the first ten characters of
            // expiresAt when that is non-null, else maxQuality in upper case, so maxQuality "hd"
            // with no expiry shows "HD". take(10) keeps a shorter string whole rather than
            // failing.
            KeyValueRow(
                label = if (entitlements.isVip) strings.vipActiveBadge else strings.freePlanBadge,
                value = entitlements.expiresAt?.take(10)?.let(::isolateLtr)
                    ?: isolateLtr(entitlements.maxQuality.uppercase()),
            )
            // Only the Failed sync state adds a retry button; every other state shows the sign-out
            // button alone.
            val syncFailed = syncState is GuestSyncState.Failed
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (syncFailed) {
                    // When shown, the retry button is placed first in the row and takes the
                    // caller's focus requester, so focus requested through it lands on retry
                    // rather than on sign out.
                    Box(
                        modifier = startEdgeBridge
                            .focusRequester(firstFocusRequester)
                            .seemaFocusable(
                                shape = shapes.buttonShape,
                                onClick = onRetrySync,
                            )
                            .clip(shapes.buttonShape)
                            .background(colors.accent)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    ) {
                        Text(
                            text = strings.syncNow,
                            color = colors.onAccent,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
                // Both buttons carry startEdgeBridge when retry is shown, so whatever that
                // modifier adds applies to each of them, not only to the first.
                Box(
                    modifier = startEdgeBridge
                        // Initial focus lands here only when the retry button is not shown.
                        .then(if (!syncFailed) Modifier.focusRequester(firstFocusRequester) else Modifier)
                        .seemaFocusable(
                            shape = shapes.buttonShape,
                            onClick = onSignOut,
                        )
                        .clip(shapes.buttonShape)
                        .background(colors.surface)
                        .border(1.dp, colors.border, shapes.buttonShape)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    // Sign out is drawn in the error colour on a bordered surface, in contrast to
                    // the filled accent of the retry button.
                    Text(
                        text = strings.signOut,
                        color = colors.error,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
        else -> {
            // Any state other than Authenticated shows the guest prompt text above the sign-in
            // actions.
            Text(
                text = strings.libraryGuestPromptBody,
                style = MaterialTheme.typography.bodySmall,
                color = colors.textSecondary,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A single button serves both device types: the click checks device.isTv each time
                // it fires and opens the TV QR flow on TV or the auth flow elsewhere. It always
                // holds the focus requester in the guest branch.
                Box(
                    modifier = startEdgeBridge
                        .focusRequester(firstFocusRequester)
                        .seemaFocusable(
                            shape = shapes.buttonShape,
                            onClick = {
                                if (device.isTv) onOpenTvQr() else onOpenAuth()
                            },
                        )
                        .clip(shapes.buttonShape)
                        .background(colors.accent)
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                ) {
                    Text(
                        text = strings.signInOrSyncCta,
                        color = colors.onAccent,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // The extra QR button exists only off TV, since on TV the main button already
                // opens the QR flow. It gets neither startEdgeBridge nor the focus requester, so
                // it is never the initial focus target.
                if (!device.isTv) {
                    Box(
                        modifier = Modifier
                            .seemaFocusable(
                                shape = shapes.buttonShape,
                                onClick = onOpenTvQr,
                            )
                            .clip(shapes.buttonShape)
                            .background(colors.surface)
                            .border(1.dp, colors.border, shapes.buttonShape)
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                    ) {
                        // Unlike the other labels this text is a fixed literal and does not come
                        // from strings.
                        Text(
                            text = "TV QR",
                            color = colors.textPrimary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}

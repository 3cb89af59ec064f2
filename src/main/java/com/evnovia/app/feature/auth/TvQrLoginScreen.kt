/*
 * Drives a sign-in screen where another device scans a QR code or types the readable code, while
 * this screen watches the view model's state. A QR session starts when the screen enters
 * composition and stops when it leaves. Each recomposition reads the session's URL, formatted
 * code, remaining seconds and expiry flag from tvQrState and passes them to QrQuietZoneCard and
 * TvQrInstructionsColumn. When authState becomes Authenticated, onClose is called, the same
 * callback the back control uses. The regenerate action calls back into the view model, and a new
 * URL from it rebuilds the QR bitmap, because the bitmap is remembered per URL.
 */
package com.evnovia.app.feature.auth

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.auth.QrCodeMatrixGenerator
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.ui.focus.seemaFocusable
import java.util.Locale

/**
 * QR sign-in screen for TV and large screens.
 *
 * Renders the QR via [QrCodeMatrixGenerator.renderQrBitmap] together with the
 * readable code and a countdown, and offers email fallback and regenerate
 * actions. The screen closes itself once the user is authenticated.
 */
@Composable
fun TvQrLoginScreen(
    viewModel: AuthViewModel,
    onClose: () -> Unit,
    onOpenEmailOtpFallback: () -> Unit
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current
    // Both flows are collected as Compose state, so each new session value, such as a ticking
    // remainingSeconds, recomposes this screen and its children.
    val session by viewModel.tvQrState.collectAsState()
    val authState by viewModel.authState.collectAsState()
    // Remembered so the same requester survives recomposition. It is attached to the email
    // fallback button inside TvQrInstructionsColumn in both layout branches, and the initial focus
    // request below depends on that.
    val emailFallbackFocus = remember { FocusRequester() }

    // Keyed on Unit, so the session starts once when the screen enters composition and not on each
    // recomposition. onDispose pairs that start with stopTvQrSession when the screen leaves
    // composition.
    DisposableEffect(Unit) {
        viewModel.startTvQrSession()
        onDispose { viewModel.stopTvQrSession() }
    }

    // Keyed on authState, so the check reruns on each new auth state. If the user is already
    // Authenticated when the screen first composes, onClose fires straight away.
    LaunchedEffect(authState) {
        if (authState is SeemaAuthState.Authenticated) {
            onClose()
        }
    }

    // Default focus goes to the email fallback action.
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a composed node. runCatching
        // drops that failure, so the screen opens without default focus instead of crashing.
        runCatching { emailFallbackFocus.requestFocus() }
    }

    val qrUrl = session.qrUrl
    // Rendered once per URL; a blank URL or failed render leaves no bitmap,
    // so the card shows the code placeholder instead.
    val qrBitmap = remember(qrUrl) {
        if (qrUrl.isBlank()) {
            null
        } else {
            // getOrNull turns any exception from rendering into null, which shows the placeholder.
            // Because qrUrl is the remember key, a new session URL leads to a fresh render.
            runCatching { QrCodeMatrixGenerator.renderQrBitmap(qrUrl, 380) }.getOrNull()
        }
    }
    // Splits the remaining seconds into minutes and seconds. For example, 125 gives 2 and 5, shown
    // as "02:05". %02d only pads to at least two digits, so 6000 seconds prints as "100:00".
    // Locale.US keeps ASCII digits whatever the device locale is.
    val countdown = run {
        val total = session.remainingSeconds
        val mm = total / 60
        val ss = total % 60
        String.format(Locale.US, "%02d:%02d", mm, ss)
    }
    // Only changes the colour of the countdown line in the card; the code and the QR stay visible
    // after expiry.
    val isExpired = session.isExpired

    // TV gets wider outer margins (48 by 28) than other devices, which get 20 on every side.
    val horizontalPadding = if (device.isTv) 48.dp else 20.dp
    val verticalPadding = if (device.isTv) 28.dp else 20.dp

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        contentAlignment = Alignment.Center
    ) {
        // Caps the card at 860 wide. Because clip, background, border and padding come after
        // verticalScroll, the whole framed card scrolls as one when its content is taller than the
        // screen.
        Column(
            modifier = Modifier
                .widthIn(max = 860.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .clip(shapes.cardShape)
                .background(colors.elevated)
                .border(1.dp, colors.border, shapes.cardShape)
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // ── Top bar — back + TV mode tag ─────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back control: it calls onClose, the same exit path taken on successful sign-in.
                Box(
                    modifier = Modifier
                        .seemaFocusable(
                            shape = shapes.buttonShape,
                            onClick = onClose
                        )
                        .clip(shapes.buttonShape)
                        .background(colors.surface)
                        .border(1.dp, colors.border, shapes.buttonShape)
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = strings.back,
                            modifier = Modifier.size(18.dp),
                            tint = colors.textPrimary
                        )
                        Text(
                            text = strings.continueAsGuest,
                            style = MaterialTheme.typography.labelLarge,
                            color = colors.textPrimary
                        )
                    }
                }
                // Sits at the right end of the top bar because the row uses SpaceBetween.
                Text(
                    text = strings.tvModeIndicator,
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.secondary
                )
            }

            // ── Body — QR card + instructions ──
            // Side by side when the form factor uses a navigation rail,
            // stacked otherwise.
            if (device.formFactor.usesNavigationRail) {
                // Wide layout: the card keeps its own width, and the instructions get weight(1f),
                // so they take whatever width is left in the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    QrQuietZoneCard(
                        qrBitmap = qrBitmap,
                        formattedCode = session.formattedCode,
                        countdownText = countdown,
                        isExpired = isExpired
                    )
                    TvQrInstructionsColumn(
                        modifier = Modifier.weight(1f),
                        qrUrl = qrUrl,
                        fallbackFocusRequester = emailFallbackFocus,
                        onRegenerate = viewModel::regenerateTvQrCode,
                        onOpenEmailOtpFallback = onOpenEmailOtpFallback
                    )
                }
            } else {
                // Stacked layout. It passes the same arguments as the row branch and differs only
                // in the instructions' modifier, so any change to these arguments must be made in
                // both branches.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    QrQuietZoneCard(
                        qrBitmap = qrBitmap,
                        formattedCode = session.formattedCode,
                        countdownText = countdown,
                        isExpired = isExpired
                    )
                    TvQrInstructionsColumn(
                        modifier = Modifier.fillMaxWidth(),
                        qrUrl = qrUrl,
                        fallbackFocusRequester = emailFallbackFocus,
                        onRegenerate = viewModel::regenerateTvQrCode,
                        onOpenEmailOtpFallback = onOpenEmailOtpFallback
                    )
                }
            }

        }
    }
}

// ── Quiet-zone card with framed QR + readable code ─────────────────────
@Composable
private fun QrQuietZoneCard(
    qrBitmap: Bitmap?,
    formattedCode: String,
    countdownText: String,
    isExpired: Boolean
) {
    // Draws the card on a fixed white background with 20 of padding, whatever the theme colours,
    // so the QR always has a light margin on every side. When there is no bitmap, the readable
    // code appears twice: once in the placeholder box and once in the line below it.
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current

    Column(
        modifier = Modifier
            .clip(shapes.cardShape)
            .background(Color.White)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (qrBitmap != null) {
            // Shown at 210 by 210 whatever size the bitmap itself has. Its content description
            // reuses the screen title.
            Image(
                bitmap = qrBitmap.asImageBitmap(),
                contentDescription = strings.tvQrTitle,
                modifier = Modifier.size(210.dp)
            )
        } else {
            // Placeholder when no QR bitmap is available — also keeps the
            // card height stable so the layout doesn't jump.
            Box(
                modifier = Modifier
                    .size(210.dp)
                    .background(Color(0xFFF3F4F6)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = isolateLtr(formattedCode),
                    style = MaterialTheme.typography.headlineMedium.tabularNums(),
                    color = Color.Black
                )
            }
        }
        Text(
            text = isolateLtr(formattedCode),
            style = MaterialTheme.typography.displaySmall.tabularNums(),
            color = Color(0xFF0B0B0C)
        )
        // The expiry label and the countdown are joined with one space. isExpired switches only
        // this line's colour, to the theme error colour.
        Text(
            text = "${strings.tvQrExpiresIn} ${isolateLtr(countdownText)}",
            style = MaterialTheme.typography.labelMedium.tabularNums(),
            color = if (isExpired) colors.error else Color(0xFF4B5563)
        )
    }
}

// ── Column of textual instructions + recovery CTAs ─────────────────────
@Composable
private fun TvQrInstructionsColumn(
    modifier: Modifier,
    qrUrl: String,
    fallbackFocusRequester: FocusRequester,
    onRegenerate: () -> Unit,
    onOpenEmailOtpFallback: () -> Unit
) {
    // Stacks the title and subtitle, then a boxed list of the three steps with the raw QR URL
    // under them, then the email fallback button, and last the regenerate button.
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = strings.tvQrTitle,
            style = MaterialTheme.typography.headlineMedium,
            color = colors.textPrimary
        )
        Text(
            text = strings.tvQrSubtitle,
            style = MaterialTheme.typography.bodyMedium,
            color = colors.textSecondary
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shapes.buttonShape)
                .background(colors.surface)
                .border(1.dp, colors.border, shapes.buttonShape)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(strings.tvQrStep1, style = MaterialTheme.typography.bodyMedium, color = colors.textPrimary)
            Text(strings.tvQrStep2, style = MaterialTheme.typography.bodyMedium, color = colors.textPrimary)
            Text(strings.tvQrStep3, style = MaterialTheme.typography.bodyMedium, color = colors.textPrimary)
            Spacer(Modifier.height(2.dp))
            // maxLines = 1 keeps a long URL to a single line. A blank URL leaves an empty line
            // here, while the card shows the placeholder.
            Text(
                text = isolateLtr(qrUrl),
                style = MaterialTheme.typography.labelSmall.tabularNums(),
                color = colors.textSecondary,
                maxLines = 1
            )
        }
        // Carries the requester passed down from TvQrLoginScreen, so this button is the target of
        // the initial focus request.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(fallbackFocusRequester)
                .seemaFocusable(
                    shape = shapes.buttonShape,
                    onClick = onOpenEmailOtpFallback
                )
                .clip(shapes.buttonShape)
                .background(colors.accent)
                .padding(horizontal = 18.dp, vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // No content description, since the text beside it already labels the button for
                // accessibility services.
                Icon(
                    imageVector = Icons.Rounded.Email,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.onAccent
                )
                Text(
                    text = strings.tvQrUseEmailFallback,
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.onAccent
                )
            }
        }
        // This button keeps no local state. A new code or URL appears only when the view model
        // emits a new tvQrState value after regenerateTvQrCode.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .seemaFocusable(
                    shape = shapes.buttonShape,
                    onClick = onRegenerate
                )
                .clip(shapes.buttonShape)
                .background(colors.surface)
                .border(1.dp, colors.border, shapes.buttonShape)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Same as the email icon: the label beside it names the action, so the icon needs
                // no description.
                Icon(
                    imageVector = Icons.Rounded.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.textPrimary
                )
                Text(
                    text = strings.tvQrRegenerate,
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.textPrimary
                )
            }
        }
    }
}

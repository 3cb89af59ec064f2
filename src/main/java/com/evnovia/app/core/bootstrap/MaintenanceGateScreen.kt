/*
 * Shows a full-screen maintenance notice with a single retry button, styled from the Seema
 * composition locals for colors, shapes, strings and device type. The message comes from the theme
 * settings in Arabic or English, depending on the current language. The retry button takes focus
 * when the screen first appears. While isRefreshing is true, the button ignores clicks and shows a
 * spinner instead of its label. The caller owns the refresh state: it supplies onRetry and must
 * set isRefreshing back to false before the button will accept another press.
 */
package com.evnovia.app.core.bootstrap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.ui.focus.seemaFocusable

@Composable
fun MaintenanceGateScreen(
    theme: AppThemeSettingsDto,
    isRefreshing: Boolean,
    onRetry: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current

    val retryFocusRequester = remember { FocusRequester() }

    // Only SeemaLanguage.AR selects the Arabic field, and every other language uses the English
    // one. ifBlank treats whitespace-only text as empty, so a message of "   " falls back to the
    // localized default message.
    val message = if (strings.language == SeemaLanguage.AR) {
        theme.maintenanceMessageAr.ifBlank { strings.maintenanceFallbackMessage }
    } else {
        theme.maintenanceMessageEn.ifBlank { strings.maintenanceFallbackMessage }
    }

    // Move focus onto the retry button when the screen first appears.
    LaunchedEffect(Unit) {
        // runCatching swallows any exception from requestFocus, so a failed focus request leaves
        // focus unchanged instead of crashing the screen.
        runCatching { retryFocusRequester.requestFocus() }
    }

    // On TV the outer padding is 48dp horizontally and 32dp vertically; elsewhere it is 24dp on
    // both axes. The card is centered inside that padded area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .padding(
                horizontal = if (device.isTv) 48.dp else 24.dp,
                vertical = if (device.isTv) 32.dp else 24.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the card at 520dp on wide screens. clip comes before background so the fill
        // takes the card's rounded shape, and border traces the same shape.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .clip(shapes.cardShape)
                .background(colors.elevated)
                .border(1.dp, colors.border, shapes.cardShape)
                .padding(horizontal = 28.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The icon badge is a 64dp tile with an accent fill at 16% alpha and a 40% alpha
            // accent outline around a 32dp icon.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(shapes.cardShape)
                    .background(colors.accent.copy(alpha = 0.16f))
                    .border(1.dp, colors.accent.copy(alpha = 0.4f), shapes.cardShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Build,
                    contentDescription = strings.maintenanceTitle,
                    modifier = Modifier.size(32.dp),
                    tint = colors.accent,
                )
            }

            Text(
                text = strings.maintenanceTitle,
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
            )

            Text(
                text = message,
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )

            Spacer(modifier = Modifier.height(8.dp))

            // The lambda is keyed on both onRetry and isRefreshing so it is rebuilt when either
            // changes. Without isRefreshing as a key, it would keep the value it captured first.
            // While a refresh is running, presses do nothing, which prevents overlapping retries.
            val retryAction = remember(onRetry, isRefreshing) {
                { if (!isRefreshing) onRetry() }
            }
            // The focusRequester sits on the same modifier chain as seemaFocusable, so the
            // launched focus request lands on this button. The button is clipped to buttonShape
            // and filled with the accent color.
            Box(
                modifier = Modifier
                    .focusRequester(retryFocusRequester)
                    .seemaFocusable(
                        shape = shapes.buttonShape,
                        onClick = retryAction,
                    )
                    .clip(shapes.buttonShape)
                    .background(colors.accent)
                    .padding(horizontal = 28.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner and the icon-plus-label row swap inside the same padded box, so the
                // button keeps its padding in both states.
                if (isRefreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = colors.onAccent,
                        strokeWidth = 2.5.dp,
                    )
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // contentDescription is null because the retry text beside the icon
                        // already labels the button.
                        Icon(
                            imageVector = Icons.Rounded.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = colors.onAccent,
                        )
                        Text(
                            text = strings.retry,
                            color = colors.onAccent,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}

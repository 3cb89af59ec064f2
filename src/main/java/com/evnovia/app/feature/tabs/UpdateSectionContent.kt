/*
 * Shows the app's current version, a status line for the latest update check, and a button that
 * asks for a new check. Content reads the AppUpdateUiState given at construction and maps it to a
 * status text and colour. It draws an accent button whose click calls onCheckForUpdates unless a
 * check is running; during a check a small spinner appears beside the label. The state comes from
 * outside, so this class only reads it and reports clicks.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.evnovia.app.BuildConfig
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.core.updater.AppUpdateUiState

class UpdateSectionContent(
    private val strings: SeemaStrings,
    private val updateState: AppUpdateUiState,
    private val isArabic: Boolean,
    private val colors: SeemaColors,
    private val modifier: Modifier,
    private val shapes: SeemaShapes,
    private val onCheckForUpdates: () -> Unit,
) {
    @Composable
    fun Content() {
        // The version the build stamps into BuildConfig, wrapped with isolateLtr like the available
        // version below.
        val currentVersion = isolateLtr(
            "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
        )
        KeyValueRow(strings.currentVersionLabel, currentVersion)
        // For Available the line reads the title plus the isolated version, e.g. "<title>: v2.1".
        // Error picks the Arabic or English message by isArabic. Any other state gives null, and
        // then no status Text is drawn.
        val statusText = when (val state = updateState) {
            is AppUpdateUiState.Checking -> strings.checkingForUpdates
            is AppUpdateUiState.Available -> "${strings.updateAvailableTitle}: ${isolateLtr("v${state.update.versionName}")}"
            is AppUpdateUiState.UpToDate -> strings.appUpToDate
            is AppUpdateUiState.Error -> if (isArabic) state.messageAr else state.messageEn
            else -> null
        }
        if (statusText != null) {
            // The colour is keyed on the same state as the text. Since states outside the four
            // give no text, the textSecondary fallback is only ever shown for Checking.
            Text(
                text = statusText,
                color = when (updateState) {
                    is AppUpdateUiState.Available -> colors.secondary
                    is AppUpdateUiState.UpToDate -> colors.success
                    is AppUpdateUiState.Error -> colors.error
                    else -> colors.textSecondary
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Clicks are ignored while a check is already running.
        val onClick = remember(updateState, onCheckForUpdates) {
            {
                // Because remember is keyed on updateState, the lambda is rebuilt when the state
                // changes, so this check never sees an old state.
                if (updateState !is AppUpdateUiState.Checking) {
                    onCheckForUpdates()
                }
            }
        }
        // seemaFocusable comes first and gets the button shape and the click. Clip and background
        // then fill that shape with the accent colour, and the trailing padding sits inside the
        // fill: 18 dp at the sides and 12 dp top and bottom.
        Box(
            modifier = modifier
                .seemaFocusable(
                    shape = shapes.buttonShape,
                    onClick = onClick,
                )
                .clip(shapes.buttonShape)
                .background(colors.accent)
                .padding(horizontal = 18.dp, vertical = 12.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The label never changes, so during Checking only this 16 dp spinner shows that
                // clicks are being ignored.
                if (updateState is AppUpdateUiState.Checking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = colors.onAccent,
                        strokeWidth = 2.dp,
                    )
                }
                Text(
                    text = strings.checkForUpdates,
                    color = colors.onAccent,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

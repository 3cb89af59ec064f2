/*
 * Renders a locked-downloads card for a lazy list, with a lock badge, a title, the highest
 * download quality allowed by the entitlements, and body text. Every dependency comes in through
 * the constructor, and Content reads them on each composition, keeping no state apart from a
 * remembered key handler. While the auth state is anything other than Authenticated, the card adds
 * a sign-in button. That button takes the caller's first focus requester, passes key events
 * through ReturnToRailKeyHandler before its own focus handling, and calls onOpenAuth when clicked.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.SeemaEntitlementsDto
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.ui.focus.seemaFocusable
import java.util.Locale

/**
 * All values are fixed at construction, so the card shows a changed auth state or entitlements
 * object only when the caller builds a new instance.
 */
class DownloadsScreenVipItem(
    private val shapes: SeemaShapes,
    private val colors: SeemaColors,
    private val strings: SeemaStrings,
    private val authState: SeemaAuthState,
    private val firstFocusRequester: FocusRequester,
    private val onReturnToRail: () -> Unit,
    private val onOpenAuth: () -> Unit,
    private val entitlements: SeemaEntitlementsDto,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shapes.cardShape)
                .background(colors.elevated)
                .border(1.dp, colors.secondary.copy(alpha = 0.55f), shapes.cardShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(shapes.buttonShape)
                        .background(colors.secondary.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Lock,
                        contentDescription = null,
                        tint = colors.secondary,
                        modifier = Modifier.size(24.dp),
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = strings.downloadsVipLockedTitle,
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                    text = strings.downloadsMaxQualityLabel + ": " + isolateLtr(entitlements.maxQuality.uppercase(Locale.ROOT)),
                        color = colors.secondary,
                        style = MaterialTheme.typography.labelMedium.tabularNums(),
                    )
                }
            }
            Text(
                text = strings.downloadsVipLockedBody,
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Sign-in button, shown only while the user is not authenticated
            if (authState !is SeemaAuthState.Authenticated) {
                // Keyed on strings and onReturnToRail, the handler is rebuilt only when one of
                // them changes. If the caller passes a fresh lambda on each recomposition, a new
                // handler is created each time.
                val signInKeyHandler = remember(strings, onReturnToRail) {
                    ReturnToRailKeyHandler(strings, onReturnToRail)
                }
                // The focus requester and the preview key handler sit ahead of seemaFocusable in
                // the chain, so they wrap whatever focus handling it adds. The preview handler
                // sees key events before anything further down and can consume them. The requester
                // is attached here only while this button is shown.
                Box(
                    modifier = Modifier
                        .focusRequester(firstFocusRequester)
                        .onPreviewKeyEvent(signInKeyHandler)
                        .seemaFocusable(
                            shape = shapes.buttonShape,
                            onClick = onOpenAuth,
                        )
                        .clip(shapes.buttonShape)
                        .background(colors.accent)
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                ) {
                    Text(
                        text = strings.signInOrSyncCta,
                        color = colors.onAccent,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }

}

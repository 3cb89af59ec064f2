package com.evnovia.app.feature.home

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.components.startEdgeRailBridge

/**
 * Fallback welcome card with a sign-in action (when not authenticated) and a refresh-config action.
 * The first focusable action takes [firstFocusRequester] and bridges back to the rail.
 */
@Composable
private fun SeemaWelcomeHeroFallback(
    authState: SeemaAuthState,
    isVip: Boolean,
    firstFocusRequester: FocusRequester,
    onReturnToRail: () -> Unit,
    onOpenAuth: () -> Unit,
    onRefreshConfig: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.cardShape)
            .background(Brush.linearGradient(listOf(colors.elevated, colors.surface)))
            .border(1.dp, colors.border, shapes.cardShape)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The icon is decorative (null description) because the tagline beside it carries the
            // text. VIP state changes only the icon and its tint.
            Icon(
                if (isVip) Icons.Rounded.AutoAwesome else Icons.Rounded.CloudDone,
                contentDescription = null,
                tint = if (isVip) colors.secondary else colors.accent,
                modifier = Modifier.size(20.dp),
            )
            Text(strings.brandTagline, color = colors.secondary, style = MaterialTheme.typography.labelLarge)
        }
        Text(strings.heroWelcomeTitle, color = colors.textPrimary, style = MaterialTheme.typography.headlineLarge)
        Text(
            strings.heroWelcomeSubtitle,
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Both sides of this spacer also get the column's 12dp spacing, so the buttons sit 12 + 4
        // + 12 = 28dp below the subtitle.
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The sign-in action is shown only when authState is not Authenticated. While it is
            // shown, it holds the initial focus target.
            if (authState !is SeemaAuthState.Authenticated) {
                Box(
                    modifier = Modifier
                        .focusRequester(firstFocusRequester)
                        .startEdgeRailBridge(true, strings.language.isRtl(), onReturnToRail)
                        .seemaFocusable(shape = shapes.buttonShape, onClick = onOpenAuth)
                        .clip(shapes.buttonShape)
                        .background(colors.accent)
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                ) {
                    Text(strings.heroSignInCta, color = colors.onAccent, style = MaterialTheme.typography.labelLarge)
                }
            }
            // This button takes firstFocusRequester only when signed in, because the sign-in
            // button is then absent. Either way the requester and rail bridge sit on whichever
            // button comes first in the row.
            Box(
                modifier = Modifier
                    .then(if (authState is SeemaAuthState.Authenticated) {
                        Modifier
                            .focusRequester(firstFocusRequester)
                            .startEdgeRailBridge(true, strings.language.isRtl(), onReturnToRail)
                    } else {
                        Modifier
                    })
                    .seemaFocusable(shape = shapes.buttonShape, onClick = onRefreshConfig)
                    .clip(shapes.buttonShape)
                    .background(colors.surface)
                    .border(1.dp, colors.border, shapes.buttonShape)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
                Text(strings.themeRefreshConfig, color = colors.textPrimary, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

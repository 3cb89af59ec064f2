package com.evnovia.app.core.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.PlayArrow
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.ui.focus.RailBridgeAction
import com.evnovia.app.core.ui.focus.RailNavigationDirection
import com.evnovia.app.core.ui.focus.seemaFocusable

/**
 * Vertical tab rail: 104dp wide on TV and 88dp elsewhere. It reports whether focus is inside it
 * and turns a D-pad press away from the rail into a move into the content.
 */
@Composable
private fun SeemaStartNavigationRail(
    selectedTab: SeemaTab,
    isVip: Boolean,
    authState: SeemaAuthState,
    isTv: Boolean,
    isRtl: Boolean,
    railFocusRequesters: Map<SeemaTab, FocusRequester>,
    onRailFocusChanged: (Boolean) -> Unit,
    onSelectTab: (SeemaTab) -> Unit,
    onEnterContent: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current

    // hasFocus stays true while any tab or the account button holds focus, so the callback flips
    // only when focus enters or leaves the rail as a whole.
    Column(
        modifier =
            Modifier
                .width(if (isTv) 104.dp else 88.dp)
                .fillMaxHeight()
                .background(colors.surface)
                .border(1.dp, colors.border)
                .onFocusChanged { onRailFocusChanged(it.hasFocus) }
                .padding(horizontal = 10.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier =
                Modifier
                    .size(46.dp)
                    .clip(shapes.buttonShape)
                    .background(colors.accent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.PlayArrow,
                contentDescription = strings.brandName,
                modifier = Modifier.size(26.dp),
                tint = colors.onAccent,
            )
        }
        // With the column's 10dp spacing on both sides, the brand mark and first tab end up 26dp
        // apart (10 + 6 + 10).
        Spacer(modifier = Modifier.height(6.dp))
        // Tabs appear top to bottom in the declaration order of SeemaTab.
        SeemaTab.entries.forEach { item ->
            val selected = item == selectedTab
            // Key handling and focus come before clip and background, and padding comes last, so
            // the highlight fills the whole shaped button.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .focusRequester(
                            railFocusRequesters[item] ?: remember { FocusRequester() },
                        )
                        // A D-pad press pointing away from the rail moves focus into the content.
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Only KeyDown is acted on; KeyUp and keys with no rail direction stay
                            // unconsumed for later handlers.
                            val direction =
                                RailNavigationDirection.mapComposeKey(event.key)
                                    ?: return@onPreviewKeyEvent false
                            // The layout direction is passed in, so the same key can resolve to a
                            // different action in right-to-left layouts.
                            when (RailNavigationDirection.fromRail(direction, isRtl)) {
                                RailBridgeAction.EnterContent -> {
                                    onEnterContent()
                                    // Consuming the KeyDown in the preview pass stops the default
                                    // focus search from also moving focus after onEnterContent has
                                    // run.
                                    true
                                }

                                else -> {
                                    // Other actions are left unconsumed, so default focus movement
                                    // still steps between rail items.
                                    false
                                }
                            }
                        }.seemaFocusable(
                            shape = shapes.buttonShape,
                            onClick = { onSelectTab(item) },
                        ).clip(shapes.buttonShape)
                        .background(
                            if (selected) {
                                // The selected tab gets a 20% accent wash, and its icon and text
                                // also switch colour below.
                                colors.accent.copy(alpha = 0.20f)
                            } else {
                                colors.surface
                            },
                        ).padding(horizontal = 6.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // One label serves as both the visible text and the icon's content description.
                val itemLabel = item.label(strings)
                Icon(
                    imageVector = item.icon,
                    contentDescription = itemLabel,
                    modifier = Modifier.size(22.dp),
                    tint = if (selected) colors.accent else colors.textSecondary,
                )
                // A single ellipsized line keeps long labels from growing the fixed-width item.
                Text(
                    text = itemLabel,
                    color = if (selected) colors.textPrimary else colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The weighted spacer pushes the VIP badge and the account button to the bottom of the
        // rail.
        Spacer(modifier = Modifier.weight(1f))
        if (isVip) {
            Box(
                modifier =
                    Modifier
                        .clip(shapes.pillShape)
                        .background(colors.secondary.copy(alpha = 0.20f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // This decorative icon has no description because the "VIP" text next to it
                    // already carries the meaning.
                    Icon(
                        imageVector = Icons.Rounded.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.secondary,
                    )
                    Text(
                        text = "VIP",
                        color = colors.secondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // Signed-in users get an accent-tinted button, and everyone else gets the elevated
        // surface.
        Box(
            modifier =
                Modifier
                    .size(44.dp)
                    .seemaFocusable(
                        shape = shapes.pillShape,
                        onClick = onOpenAccount,
                    ).clip(shapes.pillShape)
                    .background(
                        if (authState is SeemaAuthState.Authenticated) {
                            colors.accent.copy(alpha = 0.20f)
                        } else {
                            colors.elevated
                        },
                    ).border(1.dp, colors.border, shapes.pillShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.AccountCircle,
                contentDescription = strings.tabProfile,
                modifier = Modifier.size(24.dp),
                tint = if (authState is SeemaAuthState.Authenticated) colors.accent else colors.textSecondary,
            )
        }
    }
}
